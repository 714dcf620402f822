/*
 * Keeps a queue of per-order signature and IC-remark uploads and sends them to the server in the
 * background, persisting each entry as a JSON file so it survives restarts. Entries arrive as
 * ELE_SIGN_ACTION broadcasts, or are reloaded from the cache's signDataList directory in onCreate.
 * A worker thread sleeps on looperRunnable's monitor until there is both network and a queued
 * entry, then posts each entry to a main-looper Handler that issues the request. Success deletes
 * the entry's file, and failures go through scheduleRetry, which either drops the entry or
 * re-enqueues it after retryDelay. The looperRunnable monitor guards pendingInfos, and notifyAll
 * on it from the receiver, enqueue and onDestroy is what wakes the worker to re-check isLooping,
 * hasNetwork and the queue.
 */
package com.chinaums.mposplugin.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.chinaums.mposplugin.Base64Util;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.EmailRule;
import com.chinaums.mposplugin.ImageStore;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.Md5Util;
import com.chinaums.mposplugin.NetworkUtil;
import com.chinaums.mposplugin.NotEmptyValidator;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.RuleChain;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.UploadEleSignInfo;
import com.chinaums.mposplugin.net.action.ReceiptSignStateUpdateAction;
import com.chinaums.mposplugin.net.action.SendReceiptSignAction;
import com.chinaums.mposplugin.net.action.UploadICRemarksAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started, sticky service that keeps itself running: onDestroy starts a fresh instance, whose
 * onCreate reloads whatever is still on disk.
 */
public class UploadEleSignatureService extends Service {
    protected static final Logger logger = LoggerFactory.getLogger(UploadEleSignatureService.class);

    private LocalBroadcastManager localBroadcastManager;

    /**
     * FIFO of entries waiting to be sent; every read and write in this class happens while holding
     * the looperRunnable monitor.
     */
    private ArrayList<UploadEleSignInfo> pendingInfos = new ArrayList<UploadEleSignInfo>();

    /**
     * Cleared only in onDestroy; the worker re-checks it after every wake-up and returns once it
     * is false.
     */
    private AtomicBoolean isLooping = new AtomicBoolean(false);
    /**
     * Written by onCreate and by the connectivity branch of the receiver; while it is false the
     * worker keeps waiting even when entries are queued.
     */
    private AtomicBoolean hasNetwork = new AtomicBoolean(false);

    /**
     * validate() decides whether the value is copied into the upload request at all; an invalid
     * value simply leaves the request field unset.
     */
    RuleChain<String> phoneField = new RuleChain<String>("consumerPhone").add(new PhoneRule()).add(new NotEmptyValidator());
    RuleChain<String> emailField = new RuleChain<String>("consumerEmail").add(new EmailRule()).add(new NotEmptyValidator());

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; callers only start it.
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate() {
        // Steps run in this order so the worker finds the reloaded backlog and the real network
        // state on its first check of the wait condition.
        super.onCreate();

        // make foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.chinaums.mposplugin";
            String channelName = "Channel One";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // 是否在桌面icon右上角展示小圆点
            notificationChannel.setShowBadge(true);
            // 是否允许震动
            notificationChannel.enableVibration(false);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Intent notificationIntent = new Intent(this, UploadEleSignatureService.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification = new Notification.Builder(this, "default")
                    .setContentTitle("您有一条新通知")
                    .setContentText("全民付收银台插件正在运行")
                    .setSmallIcon(R.drawable.umsmpospi_ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setAutoCancel(true)
                    .build();

            // 设置为前台服务，参数1不能为0
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            startForeground(1, notification);
        }

        /*
        * 加载上次没有发送成功的任务
        * */
        loadPendingFromDisk();

        // Seeds the flag before the worker starts; after this only connectivity broadcasts update
        // it.
        hasNetwork.set(NetworkUtil.isConnected(this));
        // Must be true before the thread starts, or its outer loop would exit immediately.
        isLooping.set(true);

        /*
        * 启动工作线程：用于发送摘要数据到服务器
        * */
        new Thread(looperRunnable).start();

        // 注册广播：监听网络状态变化
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered with LocalBroadcastManager for broadcasts sent through that
        // manager in this process, and with the service context for system connectivity changes.
        IntentFilter intentFilter = new IntentFilter("ELE_SIGN_ACTION");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, and onCreate then
        // reloads the persisted entries.
        return START_STICKY;
    }

    // 广播接收者：接收签名图片的路径 && 监听网络状态
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Refreshes the shared flag, then notifies under the monitor (required by
                // notifyAll) so a waiting worker re-evaluates its condition, for example resuming
                // when the network comes back with entries queued.
                boolean hasNetwork = NetworkUtil.isConnected(getBaseContext());
                LogUtil2.log("UploadEleSignatureService::mReceiver;hasNetwork:" + hasNetwork);
                UploadEleSignatureService.this.hasNetwork.set(hasNetwork);
                synchronized (looperRunnable) {
                    // 唤醒looperRunnable
                    looperRunnable.notifyAll();
                }
            } else if ("ELE_SIGN_ACTION".equals(action)) {
                // Types 0 and 2 are queued and written to disk so they get retried; any other type
                // goes straight to updateSignState and is neither persisted nor retried.
                UploadEleSignInfo uploadEleSignInfo = (UploadEleSignInfo) intent.getSerializableExtra("UploadEleSignInfo");
                if (uploadEleSignInfo.type == 0 || uploadEleSignInfo.type == 2) {
                    enqueue(uploadEleSignInfo, true);
                } else {
                    updateSignState(uploadEleSignInfo);
                }
            }
        }
    };

    /*
    * 工作线程：
    * 1.当前没有任务或没有网络时阻塞
    *
    * 一旦有任务，就会唤醒工作线程：
    * 2.获取下一个任务，发送给handler
    * */
    private Runnable looperRunnable = new Runnable() {
        @Override
        public void run() {
            // Outer loop runs once per dispatched entry; the worker does not wait for a request to
            // finish, so a full queue is drained back to back.
            while (isLooping.get()) {
                LogUtil2.log("UploadEleSignatureService::mLooperRunnable:out:mIsLooper:" + isLooping.get());
                synchronized (this) {
                    // The condition is re-tested after every wake-up, so spurious wake-ups or a
                    // notify for an unrelated change just put the thread back to sleep.
                    while (isLooping.get() && (!hasNetwork.get() || pendingInfos.isEmpty())) {
                        // 当前没有任务，阻塞等待有新任务进来时再继续执行
                        LogUtil2.log("UploadEleSignatureService::mLooperRunnable:inner:mIsLooper:" + isLooping.get());
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached after onDestroy's notifyAll; continue re-tests the outer loop, which
                    // is now false, so run() returns.
                    if (!isLooping.get()) {
                        continue;
                    }
                    // Safe because the wait loop only exits with a non-empty queue, and the
                    // monitor is still held here.
                    UploadEleSignInfo uploadEleSignInfo = takeNext();
                    // Hands the entry to the main thread, where the network request and its
                    // callbacks run.
                    Message.obtain(handler, 0, uploadEleSignInfo).sendToTarget();
                }
            }
        }
    };

	/**
	 * Runs on the main looper, so upload methods, retries (posted to this handler) and their
	 * callbacks all execute on one thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			UploadEleSignInfo uploadEleSignInfo = (UploadEleSignInfo) msg.obj;
			// Dispatches on type; entries of any other type are ignored here.
			if (uploadEleSignInfo.type == 0) {
				uploadEleSign(uploadEleSignInfo);
			} else if (uploadEleSignInfo.type == 2) {
				uploadICRemarks(uploadEleSignInfo);
			}

		}

	};

    /* 发送摘要数据到服务器 */
    private void uploadEleSign(final UploadEleSignInfo uploadEleSignInfo) {
        LogUtil2.log("UploadEleSignatureService::uploadEleSign;uploadEleSignInfo:" + new GsonBuilder().disableHtmlEscaping().create().toJson(uploadEleSignInfo));
        // takeNext already deleted this entry's cache file, so returning here drops a disabled
        // entry for good; the same holds for the two missing-picture returns below.
        if (uploadEleSignInfo.isDisable) {
            return;
        }

        if (uploadEleSignInfo.hasSignPic) {
            // 如果hasSignPic字段为true时signFile字段也是不能为空的
            if (uploadEleSignInfo.signFile == null) {
                return;
            }

            File signFile = new File(ImageStore.getImageDir() + uploadEleSignInfo.signFile);
            if (!signFile.exists()) {
                return;
            }
        }

        SendReceiptSignAction.Request request = new SendReceiptSignAction.Request();
        if (uploadEleSignInfo.hasSignPic) { // 非摘要类更新操作
            // Picture case: the stored image is re-encoded as PNG and sent Base64-encoded; if it
            // cannot be loaded, a bundled placeholder image is sent instead.
            uploadEleSignInfo.signData = Base64Util.encode(loadSignImageBytes(uploadEleSignInfo.signFile));
        } else { // 摘要类更新操作
            // Digest case: signData is sent empty and the digest is md5(md5(signData) +
            // verifySignNumber), or null when there is no verify number.
            uploadEleSignInfo.signData = "";
            if (uploadEleSignInfo.verifySignNumber == null) {
                uploadEleSignInfo.signAndRandomNumMD5Data = null;
            } else {
                uploadEleSignInfo.signAndRandomNumMD5Data = Md5Util.md5(Md5Util.md5(uploadEleSignInfo.signData) + uploadEleSignInfo.verifySignNumber);
            }
        }

        request.signAndRandomNumMD5Data = uploadEleSignInfo.signAndRandomNumMD5Data;
        request.orderId = uploadEleSignInfo.orderId;
        request.signData = uploadEleSignInfo.signData;
        request.salesSlip = uploadEleSignInfo.salesSlip;
        request.remarks = uploadEleSignInfo.remarks;
        request.needSendSms = uploadEleSignInfo.needSendSms;
        request.notUpdateSignState = uploadEleSignInfo.notUpdateSignState;
        // The phone number goes into the request only when the phone rule chain accepts it.
        if (phoneField.validate(uploadEleSignInfo.phoneNumber)) {
            MySlf4jLog.error(logger, uploadEleSignInfo.phoneNumber);
            request.phoneNumber = uploadEleSignInfo.phoneNumber;
        }
        if (emailField.validate(uploadEleSignInfo.phoneNumber)) {
            MySlf4jLog.error(logger, uploadEleSignInfo.phoneNumber);
            request.email = uploadEleSignInfo.phoneNumber;
        }
        // The count is bumped and the entry rewritten to disk before sending, so it survives a
        // process kill mid-request and the retry limit in scheduleRetry sees this attempt.
        uploadEleSignInfo.requestCount++;
        saveToCache(uploadEleSignInfo);

        // Start time used only to log the elapsed time in each callback.
        final long startTime = System.currentTimeMillis();
        NetManager.sendRequest(this, request, NetManager.TIMEOUT.NORMAL, SendReceiptSignAction.Response.class, false, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) { /* 上传签名文件：成功 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->上传签名文件：成功。" + PluginUtils.elapsedTimeMessage(startTime));
                // On success both the queue file and the local signature image are removed.
                deleteFromCache(uploadEleSignInfo);

                String signFile = uploadEleSignInfo.signFile;
                if (signFile != null) {
                    File file = new File(ImageStore.getImageDir() + signFile);
                    if (file.exists()) {
                        file.delete();
                    }
                }

            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) { /* 上传签名文件：失败 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->上传签名文件：失败。" + " errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));

                // For these two codes the entry is kept on disk marked disabled and not
                // rescheduled; after the next reload, uploadEleSign drops it at the isDisable
                // check.
                if ("4001".equals(errorCode) || "4002".equals(errorCode)) {
                    // 不再重试，标记为不可用并保存
                    uploadEleSignInfo.isDisable = true;
                    saveToCache(uploadEleSignInfo);
                    return;
                } else {
                    // Every other error code, like a timeout, goes through scheduleRetry's rules.
                    scheduleRetry(uploadEleSignInfo);
                }
            }

            @Override
            public void onTimeout(Context context) { /* 上传签名文件：超时 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->上传签名文件：超时。" + PluginUtils.elapsedTimeMessage(startTime));
                scheduleRetry(uploadEleSignInfo);
            }
        });
    }

    /**
     * Same persist-then-send flow as uploadEleSign, but with only orderId and remarks; every
     * failure and timeout is handed to scheduleRetry, which caps these at three requests.
     */
    private void uploadICRemarks(final UploadEleSignInfo uploadEleSignInfo) {
        LogUtil2.log("UploadEleSignatureService::uploadICRemarks;uploadEleSignInfo:" + new GsonBuilder().disableHtmlEscaping().create().toJson(uploadEleSignInfo));
        UploadICRemarksAction.Request request = new UploadICRemarksAction.Request();
        request.orderId = uploadEleSignInfo.orderId;
        request.remarks = uploadEleSignInfo.remarks;
        uploadEleSignInfo.requestCount++;
        saveToCache(uploadEleSignInfo);

        final long startTime = System.currentTimeMillis();
        NetManager.sendRequest(this, request, NetManager.TIMEOUT.NORMAL, UploadICRemarksAction.Response.class, false, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) { /* 上传IC卡相关字段：成功 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->上传IC卡相关字段：成功。" + PluginUtils.elapsedTimeMessage(startTime));
                deleteFromCache(uploadEleSignInfo);
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) { /* 上传IC卡相关字段：失败 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->上传IC卡相关字段：失败。" + " errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));
                scheduleRetry(uploadEleSignInfo);
            }

            @Override
            public void onTimeout(Context context) { /* 上传IC卡相关字段：超时 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->上传IC卡相关字段：超时。" + PluginUtils.elapsedTimeMessage(startTime));
                scheduleRetry(uploadEleSignInfo);
            }
        });
    }

    // 延时任务：用于将任务延时一段时间再加入队列做发送
    class DelayedUploadTask implements Runnable {
        /**
         * Entry carried until the delay expires; the same object is re-queued, so requestCount
         * keeps accumulating.
         */
        private UploadEleSignInfo uploadEleSignInfo;

        public DelayedUploadTask(UploadEleSignInfo uploadEleSignInfo) {
            this.uploadEleSignInfo = uploadEleSignInfo;
        }

        @Override
        public void run() {
            // false because the entry was already written to disk before its last request and
            // stays there during the delay.
            enqueue(uploadEleSignInfo, false);
        }
    }

    // 延时加入队列
    private void scheduleRetry(UploadEleSignInfo uploadEleSignInfo) {
        // requestCount is incremented before each send, so the first failure sees 1 and is
        // retried, and the third sees 3 and is deleted: three requests in total.
        if (uploadEleSignInfo.type == 2) {
            if (uploadEleSignInfo.requestCount >= 3) {
                // 重试3次时放弃
                deleteFromCache(uploadEleSignInfo);
                return;
            }
        } else if (uploadEleSignInfo.type == 0) {
            // Type 0 entries without a picture are dropped on failure unless transactionType is
            // 13; entries with a picture are retried with no limit.
            if (!uploadEleSignInfo.hasSignPic && uploadEleSignInfo.transactionType != 13) {
                deleteFromCache(uploadEleSignInfo);
                return;
            }
        }

        // The delay is the entry's own retryDelay in milliseconds, measured on the main looper.
        handler.postDelayed(new DelayedUploadTask(uploadEleSignInfo), uploadEleSignInfo.retryDelay);
    }

    // 将orderId和签名状态发送到服务器
    private void updateSignState(final UploadEleSignInfo uploadEleSignInfo) {
        // One-shot request: the state is always sent as "2", outcomes are only logged, and nothing
        // is cached or retried.
        LogUtil2.log("UploadEleSignatureService::sendPaperReceiptSignStateUpdate;uploadEleSignInfo:" + new GsonBuilder().disableHtmlEscaping().create().toJson(uploadEleSignInfo));
        ReceiptSignStateUpdateAction.Request request = new ReceiptSignStateUpdateAction.Request();
        request.orderId = uploadEleSignInfo.orderId;
        request.signState = "2";

        final long startTime = System.currentTimeMillis();
        NetManager.sendRequest(this, request, NetManager.TIMEOUT.NORMAL, SendReceiptSignAction.Response.class, false, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) { /* 修改签名打印状态：成功 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->修改签名打印状态：成功。" + PluginUtils.elapsedTimeMessage(startTime));
            }

            @Override
            public void onFailure(Context context, String errorCode, String errorMsg, BaseResponse response) { /* 修改签名打印状态：失败 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->修改签名打印状态：失败。" + " errorCode=" + errorCode + " errorMsg=" + errorMsg + PluginUtils.elapsedTimeMessage(startTime));
            }

            @Override
            public void onTimeout(Context context) { /* 修改签名打印状态：超时 */
                MySlf4jLog.debug(logger, "上传签名文件服务类->修改签名打印状态：超时。" + PluginUtils.elapsedTimeMessage(startTime));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the flag first, then notify, so the woken worker sees it false and exits instead
        // of waiting again.
        isLooping.set(false);
        synchronized (looperRunnable) {
            looperRunnable.notifyAll();
        }
        // Both registrations made in onCreate are undone.
        localBroadcastManager.unregisterReceiver(receiver);
        unregisterReceiver(receiver);
        // 销毁服务继续后台运行
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later startForegroundService is required to start from the background; the
            // new instance's onCreate satisfies it by calling startForeground.
            startForegroundService(new Intent(this, UploadEleSignatureService.class));
        } else {
            startService(new Intent(this, UploadEleSignatureService.class));
        }
    }

    /**
     * Fills pendingInfos from the files in the sign directory; the listing order of listFiles is
     * not defined, so reloaded entries may not keep their original order.
     */
    private synchronized void loadPendingFromDisk() {
        try {
            File dir = getSignDir(this);
            if (!dir.exists()) {
                return;
            }
            // Only regular files are read; subdirectories are skipped.
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            synchronized (looperRunnable) {
                for (File file : files) {
                    UploadEleSignInfo uploadEleSignInfo = readInfoFile(file);
                    // Files that cannot be read or parsed give null, are skipped, and stay on
                    // disk.
                    if (uploadEleSignInfo != null) {
                        pendingInfos.add(uploadEleSignInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a whole file as UTF-8 and parses it as one JSON object; lines are joined without
     * separators, which fits the single-line JSON that saveToCache writes.
     */
    private static synchronized UploadEleSignInfo readInfoFile(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String json = builder.toString();
            // Returns on success; any exception falls through to the null at the end.
            return new GsonBuilder().disableHtmlEscaping().create().fromJson(json, UploadEleSignInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    // Closing the underlying stream is enough; the reader only wraps it.
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // 将任务加入队列，newLyQueued为true时同时写入缓存
    private void enqueue(UploadEleSignInfo uploadEleSignInfo, boolean newLyQueued) {
        // Adding and notifying under the monitor ensures the worker cannot miss the entry between
        // its isEmpty check and wait().
        synchronized (looperRunnable) {
            pendingInfos.add(uploadEleSignInfo);
            if (newLyQueued) {
                saveToCache(uploadEleSignInfo);
            }
            // 唤醒looperRunnable
            looperRunnable.notifyAll();
        }
    }

    // 获取队列中下一条待发送的任务
    private UploadEleSignInfo takeNext() {
        // Caller must hold the monitor and guarantee a non-empty queue; remove(0) gives FIFO
        // order.
        UploadEleSignInfo uploadEleSignInfo = pendingInfos.remove(0);
        // The file is removed on dispatch; both upload methods write it again just before sending,
        // so it is only absent between dispatch and that save.
        deleteFromCache(uploadEleSignInfo);
        return uploadEleSignInfo;
    }

    private byte[] loadSignImageBytes(String signFile) {
        // Null covers any load failure and triggers the bundled empty-signature image as a
        // fallback.
        Bitmap bitmap = ImageStore.getInstance().loadBitmap(signFile);
        if (bitmap == null) {
            return emptySignImageBytes();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] bytes = output.toByteArray();

        try {
            output.close();
        } catch (IOException e) {
            // ignore
        }
        return bytes;
    }

    private byte[] emptySignImageBytes() {
        // Decodes the bundled placeholder drawable and PNG-encodes it, so the upload always
        // carries some image bytes.
        Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.getAppContext()
                .getResources(), R.drawable.umsmpospi_ecash_voucher_empty_sign);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] bytes = output.toByteArray();

        try {
            output.close();
        } catch (IOException e) {
            // ignore
        }
        return bytes;
    }

    /**
     * Static synchronized, so every read, write and delete of cache files is serialized on the
     * class lock across instances and callers.
     */
    private static synchronized void saveToCache(UploadEleSignInfo uploadEleSignInfo) {
        PrintWriter writer = null;
        try {
            // Type 2 files are named by orderId alone, others by orderId_orderState; for orderId
            // "A1" and orderState "S", a type 0 entry is stored as "A1_S" and a type 2 entry as
            // "A1". A second entry with the same name overwrites the first.
            String fileName = uploadEleSignInfo.type == 2
                    ? uploadEleSignInfo.orderId
                    : uploadEleSignInfo.orderId + "_" + uploadEleSignInfo.orderState;
            File file = new File(getSignDir(MyApplication.getAppContext()), fileName);
            // The directory is created lazily on the first write; getSignDir itself never creates
            // it.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            writer = new PrintWriter(file, "utf-8");
            // Written as one JSON line, which readInfoFile parses back.
            writer.println(new GsonBuilder().disableHtmlEscaping().create().toJson(uploadEleSignInfo));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    private static synchronized void deleteFromCache(UploadEleSignInfo uploadEleSignInfo) {
        try {
            // Must produce the same name as saveToCache, or the file of a sent entry would never
            // be removed.
            String fileName = uploadEleSignInfo.type == 2
                    ? uploadEleSignInfo.orderId
                    : uploadEleSignInfo.orderId + "_" + uploadEleSignInfo.orderState;
            File file = new File(getSignDir(MyApplication.getAppContext()), fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized File getSignDir(Context c) {
        // Lives under the app cache directory, so the platform may clear these files when storage
        // runs low.
        File baseDir = c.getCacheDir(); // app安装的缓存目录
        File signDataListDir = new File(baseDir, "signDataList");
        return signDataListDir;
    }

    public static synchronized String getSignFilePath(String orderId, String orderState) {
        // Looks up by the orderId_orderState name, so type 2 entries, stored under orderId alone,
        // are never found here.
        UploadEleSignInfo uploadEleSignInfo = findInfo(orderId, orderState);
        if (uploadEleSignInfo == null) {
            return null;
        }
        // Returns the stored image name only when the entry has a picture and the file still
        // exists under the image directory; every other case yields null.
        if (uploadEleSignInfo.hasSignPic) {
            // 如果hasSignPic字段为true时signFile字段也是不能为空的
            if (uploadEleSignInfo.signFile == null) {
                return null;
            }
            File signFile = new File(ImageStore.getImageDir() + uploadEleSignInfo.signFile);
            if (!signFile.exists()) {
                return null;
            }
            return uploadEleSignInfo.signFile;
        } else {
            return null;
        }
    }

    public static synchronized UploadEleSignInfo findInfo(String orderId, String orderState) {
        // Returns null when no file exists or when it cannot be parsed.
        File file = new File(getSignDir(MyApplication.getAppContext()), orderId + "_" + orderState);
        if (file.exists()) {
            return readInfoFile(file);
        }
        return null;
    }

}
