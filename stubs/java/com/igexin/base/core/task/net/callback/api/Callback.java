// Stand-in for the Getui push SDK's network callback: what a connection reports to its owner.
package com.igexin.base.core.task.net.callback.api;

import com.igexin.base.core.task.Task;
import com.igexin.net.callback.PushMessage;

public interface Callback {

    void onMessage(PushMessage message);

    void onInterruptSuccess(Task task);

    void onError(Exception exception);
}
