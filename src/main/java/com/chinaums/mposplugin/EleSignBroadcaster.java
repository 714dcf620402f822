/*
 * A process-wide singleton that wraps an UploadEleSignInfo in an Intent with action
 * ELE_SIGN_ACTION, under the extra key UploadEleSignInfo, and sends it through
 * LocalBroadcastManager. Only receivers registered in the same app for that action get it.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.chinaums.mposplugin.model.UploadEleSignInfo;

public class EleSignBroadcaster {
    private static final EleSignBroadcaster instance = new EleSignBroadcaster();
    public static EleSignBroadcaster getInstance(){
        return instance;
    }
    private EleSignBroadcaster(){

    }

    private LocalBroadcastManager broadcastManager;


    /**
     * 以本地广播发送电子签名上传信息
     */
    public void sendEleSignInfo(Context context, UploadEleSignInfo info){
        // The manager is looked up from the given context on every call, so the field only keeps
        // the latest one.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        Intent intent = new Intent("ELE_SIGN_ACTION");
        intent.putExtra("UploadEleSignInfo", info);
        //发送广播
        broadcastManager.sendBroadcast(intent);
    }

}
