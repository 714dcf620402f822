/*
 * Logging facade whose level methods all route to uploadLog, which posts each message as a form to
 * the LogUrl setting through OkHttp and retries on failure. Nothing is sent when that setting is
 * empty, and the level character does not change what is uploaded. File helpers build one file
 * name per day from the date pattern, can append lines to that file, and can delete the file from
 * SDCARD_LOG_FILE_SAVE_DAYS days back.
 */
package com.chinaums.commondhjt.utils;

import android.annotation.SuppressLint;
import android.os.Build;

import com.chinaums.commondhjt.model.ServerParams;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressLint("SimpleDateFormat")
@SuppressWarnings("all")
public class MyLog {
    private static char LOG_TYPE = 'v';// 输出日志的类型，v代表输出所有信息,w则只输出警告...
    private static Boolean LOG_WRITE_TO_FILE = false;// 日志文件总开关
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 0;// sd卡中日志文件的最多保存天数
    private static String LOGFILENAME = "MyLog";// 本类输出的日志文件名称
    @SuppressLint("SdCardPath")
    private static String LOG_PATH_SDCARD_DIR = "/sdcard/";// 日志文件在sdcard中的路径
    private static SimpleDateFormat LogSdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");// 日志的输出格式
    /**
     * Day-only pattern, so each calendar day maps to a single file named LOGFILENAME plus the
     * formatted day plus ".txt".
     */
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd");// 日志文件格式

    public static void w(String tag, String msg) {
        log(tag, msg, 'w');
    }

    public static void e(String tag, String msg) {
        log(tag, msg, 'e');
    }

    public static void d(String tag, String msg) {
        log(tag, msg, 'd');
    }

    public static void i(String tag, String msg) {
        log(tag, msg, 'i');
    }

    public static void v(String tag, String msg) {
        log(tag, msg, 'v');
    }

    /**
     * Each stack frame is uploaded as its own 'e' message with a null tag, followed by the
     * exception message, so one exception produces one HTTP request per line; any exception raised
     * here is swallowed.
     */
    public static void log(Exception e) {
        try {
            StackTraceElement[] stacks = e.getStackTrace();
            for (StackTraceElement stack : stacks) {
                String st = stack.toString();
                log(null, st, 'e');
            }
            log(null, e.getMessage(), 'e');
        } catch (Exception e1) {
        }
    }

    /**
     * The level is ignored; every call starts a fresh upload with retry count 0.
     */
    private static void log(String tag, String msg, char level) {
        uploadLog(tag, msg, 0);
    }

    /**
     * Opens the day's file in append mode, creating it if missing, and writes one line of time,
     * level, tag and text separated by spaces; errors are only printed.
     */
    private static void writeLogtoFile(String mylogtype, String tag, String text) {// 新建或打开日志文件
        try {
            Date nowtime = new Date();
            String needWriteFiel = logfile.format(nowtime);
            String needWriteMessage = LogSdf.format(nowtime) + " " + mylogtype
                    + " " + tag + " " + text;
            File file = new File(LOG_PATH_SDCARD_DIR + LOGFILENAME
                    + needWriteFiel + ".txt");
            FileWriter filerWriter = new FileWriter(file, true);
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
            bufWriter.close();
            filerWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除指定天数前的文件
     */
    public static void delFile() {
        // With SDCARD_LOG_FILE_SAVE_DAYS at 0, getDateBefore returns today, so this targets the
        // current day's file; only that single day's file is checked, and older ones stay.
        String needDelFiel = logfile.format(getDateBefore());
        File file = new File(LOG_PATH_SDCARD_DIR, LOGFILENAME + needDelFiel + ".txt");
        if (file.exists()) {
            file.delete();
        }
    }

    // 上传日志到服务器，失败时最多重试10次
    private static void uploadLog(String tag, String msg, final int count) {
        String url = ServerParams.getInstance().getSetting("LogUrl");
        // Returns without any network activity when LogUrl is null or empty.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        Request.Builder builder = new Request.Builder();
        builder.url(url);

        FormBody.Builder params = new FormBody.Builder();
        // A null tag or msg is sent as an empty string.
        params.add("tag", tag == null ? "" : tag);
        params.add("msg", msg == null ? "" : msg);
        // Concatenating with "" turns any field type, including null, into text.
        params.add("user", ""+ServerParams.getInstance()._employeeID);
        params.add("shop", ""+ServerParams.getInstance()._shopID_for_mpos);
        params.add("mobile", ""+ServerParams.getInstance()._mobileID_for_mpos);
        params.add("device", android.os.Build.DEVICE+"-"+android.os.Build.MODEL);
        params.add("isDebug","false");

        // Timestamp is taken at send time, so each retry carries its own time rather than the
        // original one.
        params.add("time", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(System.currentTimeMillis()));
        params.add("plugin_version", "4.3.8");

        builder.post(params.build());

        OkHttpInstrumentation.newCall3(client, builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // count starts at 0, so retries run for counts 0 through 9: at most 10 retries, 11
                // attempts in total, each one rebuilding the request.
                if (count < 10) {
                    uploadLog(tag, msg, (count + 1));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //post请求回应 上传log不需要解析回包
                response.body().close();
            }

        });

    }

    /*
     * 得到现在时间前的几天日期，用来得到需要删除的日志文件名
     */
    private static Date getDateBefore() {
        Date nowtime = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nowtime);
        // Calendar is lenient by default, so a day below 1 rolls back into the previous month,
        // e.g. day 2 minus 3 gives the second-to-last day of the prior month.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }
}
