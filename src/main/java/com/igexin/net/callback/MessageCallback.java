/*
 * Forwards network callback events to its owning HexUtils: messages go to HexUtils.access$32800
 * unless PushState reports blocked, interrupt success becomes an empty handler message keyed by
 * the enum ordinal, and errors are logged before owner.handleError.
 */
package com.igexin.net.callback;

import com.igexin.base.core.log.Logger;
import com.igexin.base.core.task.Task;
import com.igexin.base.core.task.net.callback.api.Callback;
import com.igexin.push.util.PushState;

class MessageCallback implements Callback {
    final HexUtils owner;

    MessageCallback(HexUtils hexUtils) {
        owner = hexUtils;
    }

    @Override
    public void onMessage(PushMessage message) {
        if(!PushState.isBlocked()) {
            HexUtils.access$32800(owner, message);
        }
    }

    @Override
    public void onInterruptSuccess(Task task) {
        owner.handler.sendEmptyMessage(EventType.INTERRUPT_SUCCESS.ordinal());
    }

    @Override
    public void onError(Exception exception) {
        Logger.log("GS-M|w ex = " + exception.toString());
        owner.handleError();
    }
}
