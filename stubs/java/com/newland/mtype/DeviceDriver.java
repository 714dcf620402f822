// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): opens a connection to a reader.
package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.event.DeviceEventListener;

public interface DeviceDriver {

    Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> listener);
}
