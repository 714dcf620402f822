/*
 * Runs each backend request as an AsyncTask: the request is serialized, encoded with a fresh
 * random nonce, exchanged over the shared TcpTransporter, decoded with the same nonce and
 * dispatched to a NetworkCallback by result type. A single instance holds the transporter that
 * initialize creates, so initialize must run before any request. A location fix is requested when
 * five minutes have passed since the last attempt or when the request needs a location it lacks.
 * In the latter case the task waits and is started by the location listener instead of directly.
 * Optional loading dialogs track send and receive progress.
 */
package com.chinaums.mposplugin.app;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.LocationHolder;
import com.chinaums.mposplugin.LocationReceiver;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.MessageCodec;
import com.chinaums.mposplugin.NetworkCallback;
import com.chinaums.mposplugin.PacketDecoder;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.PluginModule;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.net.NoSessionException;
import com.chinaums.mposplugin.net.SystemException;
import com.chinaums.mposplugin.net.TcpTransporter;
import com.chinaums.mposplugin.net.TimeoutException;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.NeedLocation;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.net.UnknownHostException;
import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装网络调用
 *
 */
public class NetManager implements PluginModule {
    private static final Logger LOG = LoggerFactory.getLogger(NetManager.class);
    private static NetManager instance;

    /**
     * Each value is passed unchanged to TcpTransporter.exchange, e.g. NORMAL hands it 30000.
     */
    public enum TIMEOUT {
        FAST(10000),
        NORMAL(30000),
        SLOW(60000),
        VERY_SLOW(90000);

        private TIMEOUT(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }
    /**
     * Created lazily on the first locate and reused after that; only its listener is replaced each
     * time.
     */
    private LocationReceiver locationHelper;
    /**
     * The newest listener. Each new one wraps the previous one, so a pending fix or failure still
     * reaches the old listener once.
     */
    private LocationReceiver.LocationCallback locationListener;
    /**
     * Replaced, not reused, each time initialize runs. A request uses whichever transporter is
     * current when its attempt runs.
     */
    private TcpTransporter transporter;

    private NetManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized NetManager getInstance() {
        if (instance == null) {
            instance = new NetManager();
        }
        return instance;
    }

    @Override
    public void initialize(Context context) {
        this.transporter = new TcpTransporter();
    }

    @Override
    public void initialize(final Context context, String goodPhone) {
        this.transporter = new TcpTransporter();
    }

    /**
     * 带参与回调的网络请求方法。 <br/>注意：带回调的网络请求，用于同用户界面数据进行沟通，响应报文将以泛型指定类型封装;
     * 每一请求必须指定回调方法，否则不应该使用网络模块;
     */
    public static void sendRequest(Context context, BaseRequest request, TIMEOUT timeout, Class<? extends BaseResponse> runtimeClazz, NetworkCallback callback) {
        // Shows the loading dialog and is not silent.
        getInstance().doRequest(context, request, timeout, runtimeClazz, true, false, callback);
    }

    public static void sendRequest(Context context, BaseRequest request, TIMEOUT timeout, Class<? extends BaseResponse> runtimeClazz, boolean showDialog, NetworkCallback callback) {
        getInstance().doRequest(context, request, timeout, runtimeClazz, showDialog, false, callback);
    }

    public static void sendRequest(Context context, BaseRequest request, TIMEOUT timeout, Class<? extends BaseResponse> runtimeClazz, boolean showDialog, boolean slient, NetworkCallback callback) {
        getInstance().doRequest(context, request, timeout, runtimeClazz, showDialog, slient, callback);
    }

    /**
     * 带参与回调的网络请求方法。 <br/>注意：带回调的网络请求，用于同用户界面数据进行沟通，响应报文将以泛型指定类型封装;
     * 每一请求必须指定回调方法，否则不应该使用网络模块;
     */
    private void doRequest(final Context context, final BaseRequest request,
                           final TIMEOUT timeout,
                           final Class<? extends BaseResponse> responseRuntimeClazz,
                           final boolean showDialog, final boolean isSilent, final NetworkCallback callback) {
        // 检查请求数据是否合法
        if (!request.validate() && !isSilent) {
            // Reached only for non-silent requests. A silent request that fails validation goes on
            // to be sent.
            DialogUtils.showToast(context, R.string.umsmpospi_netRequestError);
            return;
        }

        // 随机串，用于报文的编码与解码
        final String nonce = RandomStringUtils.random(16, 32, 127, false, false, null, new SecureRandom());

        // Message ids: [0] is shown before and while sending, [2] while receiving and [1] for any
        // other progress phase. Fewer than three ids means no progress updates.
        final int[] messageIds = request.getRequestingMsg();
        // 创建新的任务用于网络接入
        final AsyncTask<Void, TcpTransporter.ProgressEvent, Object> task = new AsyncTask<Void, TcpTransporter.ProgressEvent, Object>() {
            @Override
            protected void onPreExecute() {
                try {
                    if (showDialog && !isSilent) {
                        DialogUtils.showLoading(context, messageIds[0], false);
                    }
                } catch (Exception e) {
                    MySlf4jLog.error(LOG, e);
                }
            }

            @Override
            protected Object doInBackground(Void... params) {
                // Errors are returned, not thrown, so onPostExecute can choose the callback by the
                // result's type.
                try {
                    return this.exchangeWithServer();
                } catch (UnknownHostException e) {
                    // An unresolved host switches the front host to a first fixed fallback and
                    // retries once. If that retry fails and the config still holds that fallback,
                    // a second fixed fallback is tried. Otherwise the retry's error is returned.
                    ConfigManager.setFrontHost("203.0.113.10");
                    try {
                        return this.exchangeWithServer();
                    } catch (Exception e2) {
                        if (ConfigManager.getConfig("front.host").equals("203.0.113.10")) {
                            try {
                                ConfigManager.setFrontHost("203.0.113.20");
                                return this.exchangeWithServer();
                            } catch (Exception e3) {
                                MySlf4jLog.exception(LOG, "详细信息见下。" + e3.getLocalizedMessage());
                                return e3;
                            }
                        } else {
                            MySlf4jLog.exception(LOG, "详细信息见下。" + e2.getLocalizedMessage());
                            return e2;
                        }
                    }
                } catch (Exception e) {
                    MySlf4jLog.exception(LOG, "详细信息见下。" + e.getLocalizedMessage());
                    return e;
                }
            }

            // Runs on the worker thread for each attempt, so risk info is rebuilt from the current
            // session sequence on every retry. The same nonce encodes the request and decodes the
            // reply.
            private BaseResponse exchangeWithServer() throws Exception {
                TcpTransporter.ProgressListener listener = new TcpTransporter.ProgressListener() {
                    @Override
                    public void onProgress(TcpTransporter.ProgressEvent progress) {
                        // Forwards transporter progress to onProgressUpdate on the UI thread.
                        publishProgress(progress);
                    }
                };

                /*
                 * 风控信息
                 */
                request.riskInfo = request.buildRiskInfo(SessionStore.getSessionSeq());

                byte[] reqPacket = encodeRequest(request, nonce);
                byte[] respPacket = transporter.exchange(reqPacket, timeout.getValue(), listener);
                return decodeResponse(respPacket, responseRuntimeClazz, nonce);
            }

            @Override
            protected void onProgressUpdate(TcpTransporter.ProgressEvent... progresses) {
                this.reportProgress(progresses);
            }

            // 按收发方向更新加载提示
            protected void reportProgress(TcpTransporter.ProgressEvent... progresses) {
                // Silent requests get no updates, and only the latest event of a batch is used.
                if (!isSilent) {
                    if (messageIds.length < 3) {
                        return;
                    }
                    TcpTransporter.ProgressEvent progress = progresses[progresses.length - 1];
                    String percent = progress.percent + "%";
                    if (progress.direction == TcpTransporter.Direction.SENDING) {
                        DialogUtils.updateLoading(context, messageIds[0], "");
                    } else if (progress.direction == TcpTransporter.Direction.RECEIVING) {
                        DialogUtils.updateLoading(context, messageIds[2], "");
                    } else {
                        DialogUtils.updateLoading(context, messageIds[1], "");
                    }
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Any exception while dispatching is logged and then kills the process through
                // exitProcess with resetState false.
                try {
                    if (showDialog && !isSilent) {
                        DialogUtils.dismissLoading();
                    }

                    if (result != null) {
                        if (result instanceof BaseResponse) {
                            final BaseResponse response = (BaseResponse) result;
                            // 处理内层错误
                            boolean resultWrong = false;
                            try {
                                // If hasError itself throws, onFailure gets a null code, the
                                // exception message and the response, and nothing else runs.
                                resultWrong = response.hasError();
                            } catch (final Exception e) {
                                MySlf4jLog.error(LOG, e);
                                LogUtil2.error("应答报文异常: ", e);
                                // Activity contexts receive the callback through runOnUiThread;
                                // other contexts are called directly on this thread.
                                if (context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailure(context, null, e.getLocalizedMessage(), response);
                                        }
                                    });
                                } else {
                                    callback.onFailure(context, null, e.getLocalizedMessage(), response);
                                }
                                return;
                            }
                            if (resultWrong) {
                                MySlf4jLog.debug(LOG, "debug erromsg{ [code=" + response.getErrorCode() + "][msg=" + response.getErrorMsg() + "] }");
                                if (context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailure(context, response.getErrorCode(), response.getErrorMsg(), response);
                                        }
                                    });
                                } else {
                                    callback.onFailure(context, response.getErrorCode(), response.getErrorMsg(), response);
                                }
                            } else {
                                if (context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(context, response);
                                        }
                                    });
                                } else {
                                    callback.onSuccess(context, response);
                                }
                            }
                        } else if (result instanceof TimeoutException) {
                            // Timeouts go to onTimeout, not onFailure.
                            final TimeoutException e = (TimeoutException) result;
                            MySlf4jLog.error(LOG, e);
                            LogUtil2.error("应答超时: ", e);
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onTimeout(context);
                                    }
                                });
                            } else {
                                callback.onTimeout(context);
                            }
                        } else if (result instanceof SystemException) {
                            // System errors pass their own error code and message, with no
                            // response.
                            final SystemException e = (SystemException) result;
                            MySlf4jLog.error(LOG, e);
                            LogUtil2.error("系统错误: ", e);
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(context, e.getErrorCode(), e.getMessage(), null);
                                    }
                                });
                            } else {
                                callback.onFailure(context, e.getErrorCode(), e.getMessage(), null);
                            }

                        } else if (result instanceof NoSessionException) {
                            // Session loss never reaches the callback. The session is cleared
                            // after the user confirms the prompt when the context is an Activity,
                            // and at once otherwise.
                            final NoSessionException e = (NoSessionException) result;
                            MySlf4jLog.error(LOG, e);
                            LogUtil2.error("会话超时: ", e);
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 弹出提示框，确认后清除会话
                                        DialogUtils.showPrompt(context, e.getLocalizedMessage(), new Runnable() {
                                            @Override
                                            public void run() {
                                                SessionStore.clearSession(context);
                                            }
                                        });
                                    }
                                });
                            } else {
                                SessionStore.clearSession(context);
                            }
                        } else {
                            // Any other result ends in onFailure with the empty-response text.
                            // This includes the empty decoded reply that decodeResponse throws
                            // for.
                            if (result instanceof Exception) {
                                final Exception e = (Exception) result;
                                MySlf4jLog.error(LOG, e);
                            } else {
                                MySlf4jLog.error(LOG, new Exception("网络数据错误a"));
                            }
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(context, null, MyApplication.getAppString(R.string.umsmpospi_empty_response), null);
                                    }
                                });
                            } else {
                                callback.onFailure(context, null, MyApplication.getAppString(R.string.umsmpospi_empty_response), null);
                            }
                        }
                    } else {
                        // A null result gets the communication-error text instead of the
                        // empty-response one.
                        LogUtil2.warn("没有应答数据");
                        final Exception e = new Exception("返回结果为空,通讯错误");
                        MySlf4jLog.error(LOG, e);
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(context, null,
                                            context.getResources().getString(R.string.umsmpospi_comunicationEorror),
                                            null);
                                }
                            });
                        } else {
                            callback.onFailure(context, null,
                                    context.getResources().getString(R.string.umsmpospi_comunicationEorror),
                                    null);
                        }
                    }


                } catch (Exception e) {
                    MySlf4jLog.error(LOG, e);
                    MyApplication.exitProcess(0, false);
                }
            }
        };


        // A request is held back only if it implements NeedLocation and has an empty
        // sourceLocation.
        boolean needToLocate = (request.sourceLocation.isEmpty() && request instanceof NeedLocation);
        // 300_000 ms is five minutes since the last attempt. lastLocateTime starts at -1, so the
        // first request always locates, and a failed locate sets it back to -1.
        if (System.currentTimeMillis() - lastLocateTime >= 300_000L || needToLocate) {
            // Stamped before the fix arrives, so another request within five minutes starts no
            // second locate unless it needs a location itself.
            lastLocateTime = System.currentTimeMillis();
            if (locationHelper == null) {
                locationHelper = new LocationReceiver();
            }
            final boolean reallyNeedToLocate = needToLocate;
            // Captured so the new listener can pass the next event on to the one it replaces.
            final LocationReceiver.LocationCallback previousListener = locationListener;
            locationListener = new LocationReceiver.LocationCallback() {
                private LocationReceiver.LocationCallback previous = previousListener;
                private boolean abandoned;

                @Override
                public void onLocated() {
                    // Forwards one event to the replaced listener and then drops it, so the chain
                    // does not keep growing.
                    if (previous != null) {
                        previous.onLocated();
                        previous = null;
                    }
                    // An empty location is filled from the current fix. The task is started here
                    // only when the request was held back, and only by the first fix: this listener
                    // stays registered, and calling execute twice on one AsyncTask throws.
                    lastLocateTime = System.currentTimeMillis();
                    if (request.sourceLocation.isEmpty()) {
                        request.sourceLocation = LocationHolder.getLocationString();
                    }
                    if(reallyNeedToLocate && !abandoned && task.getStatus() == AsyncTask.Status.PENDING) {
                        task.execute();
                    }
                }

                @Override
                public void onLocateFailed() {
                    if (previous != null) {
                        previous.onLocateFailed();
                        previous = null;
                    }
                    MySlf4jLog.error(LOG, "定位失败请重试！");
                    // -1 forces a fresh locate attempt on the next request. A held-back request is
                    // reported to its caller as a failure and its loading dialog closed.
                    lastLocateTime = -1;
                    // The dialog is closed on every failure, including for a request that was not
                    // held back.
                    DialogUtils.dismissLoading();
                    if (reallyNeedToLocate && !abandoned && task.getStatus() == AsyncTask.Status.PENDING) {
                        abandoned = true;
                        callback.onFailure(context, null, "定位失败请重试！", null);
                    }
                }
            };
            // The listener is set before the client starts, so it is in place when a fix arrives.
            locationHelper.setListener(locationListener);
            LocationHolder.getInstance().getLocationClient().start();
            LocationHolder.getInstance().requestLocation(locationHelper);
        }
        // A request that need not wait starts at once, alongside any locate just begun.
        if (!needToLocate) {
            task.execute();
        }
    }

    /**
     * Serializes the request to JSON, logs it with the found phone number masked, and encodes the
     * UTF-8 bytes with the function code and nonce. An empty object "{}" is sent as an empty
     * payload.
     */
    private byte[] encodeRequest(BaseRequest request, String nonce) throws Exception {
        String jsonData = request.toJsonString();
        // 日志中不记录真实手机号
        String phone = new PhoneRule().find(jsonData, 1);
        if (!TextUtils.isEmpty(phone)) {
            LogUtil2.debug("请求报文: " + jsonData.replace(phone, PluginUtils.maskPhoneNumber(phone)));
        } else {
            LogUtil2.debug("请求报文: " + jsonData);
        }
        byte[] encodedData = MessageCodec.encode(
                    "{}".equals(jsonData) ? new byte[0] : jsonData.getBytes("UTF-8"),
                request.getFunctionCode(), nonce);
        return encodedData;
    }

    /**
     * Decodes with the request's nonce. A null or empty payload throws with the empty-response
     * text, which doInBackground returns so that onPostExecute's generic failure branch handles
     * it.
     */
    private <T extends BaseResponse> T decodeResponse(byte[] encodedData, Class<T> runtimeClass, String nonce) throws Exception {
        byte[] jsonData = PacketDecoder.decode(encodedData, nonce);
        if (jsonData == null || jsonData.length == 0) {
            if (jsonData == null) {
                MySlf4jLog.debug(LOG, "functionCode=" + UmsMposActivity.functionCode + " jsonData == null");
            } else {
                MySlf4jLog.debug(LOG, "functionCode=" + UmsMposActivity.functionCode + " jsonData.length == 0");
            }
            throw new Exception(MyApplication.getAppString(R.string.umsmpospi_empty_response));
        }
        // Trimmed before parsing to drop surrounding whitespace.
        String responseJsonString = new String(jsonData, "UTF-8").trim();

        LogUtil2.debug("应答报文: {}", new Object[]{responseJsonString});
        return BaseResponse.fromJsonString(responseJsonString, runtimeClass);
    }

    /**
     * Shared by all requests. -1 means no locate yet or the last one failed, which forces a locate
     * on the next request.
     */
    private long lastLocateTime = -1L;

    /**
     * Frees nothing; the transporter stays in place.
     */
    @Override
    public void release() {
    }
}
