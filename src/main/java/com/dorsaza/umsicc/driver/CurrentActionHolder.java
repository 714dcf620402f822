/*
 * Keeps one process-wide InstructionAction in a static field and logs each read and write.
 * InstructionAction clears it on success or error, and LandiCommunication sends errors to it while
 * it is set.
 */
package com.dorsaza.umsicc.driver;

import android.util.Log;

public class CurrentActionHolder {
    private static final String logTag = "CurrentAction";

    private static InstructionAction currentAction;

    public static InstructionAction getCurrentAction() {
        Log.d(logTag, currentAction != null
                ? "getmCurrentAction : " + currentAction.getClass().getName()
                : "getmCurrentAction : null");
        return currentAction;
    }

    public static void setCurrentAction(InstructionAction action) {
        Log.d(logTag, action != null
                ? "setmCurrentAction : " + action.getClass().getName()
                : "setmCurrentAction : null");
        currentAction = action;
    }

}
