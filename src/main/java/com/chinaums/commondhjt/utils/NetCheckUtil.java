/*
 * Keeps a saved choice of which backend URL to call, counts timeouts per day, and probes every
 * candidate URL after repeated timeouts. getTodayTimeOutData reads a Gson-serialized TimeData
 * record from the "urlset" preferences and resets it when the day changes or the stored URL is no
 * longer a candidate. onTimeOut raises the count until it reaches 2; the next timeout calls
 * startCheck, which sends a GET to each URL in parallel. Each answer goes to onCheckedOne, and
 * after the last one it stores the first successful URL with the count reset. The static urls
 * list, the round flags and the result lists are shared, and the synchronized methods guard them.
 */
package com.chinaums.commondhjt.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.google.gson.Gson;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetCheckUtil {

    public static NetCheckUtil getUtil() {
        return util;
    }

    /**
     * Single shared instance; the instance fields below belong to it alone.
     */
    private static NetCheckUtil util = new NetCheckUtil();
    /**
     * Candidate URLs, seeded by the static block; the first entry is the default when nothing
     * better is known.
     */
    private static ArrayList<String> urls = new ArrayList<>();
    /**
     * Set while a probe round is in flight, so that extra timeouts cannot start an overlapping
     * round; cleared when the last answer arrives.
     */
    private boolean isChecking;
    private ArrayList<String> okUrl = new ArrayList<>();//成功的url，用于设置url
    private ArrayList<String> badUrl = new ArrayList<>();

    /**
     * Number of probe answers received in the current round, success or failure; the round ends
     * when it reaches urls.size().
     */
    private int count;

    public String getReleaseUrl() {
        return getTodayTimeOutData().currentUrl.substring(0, getTodayTimeOutData().currentUrl.lastIndexOf("/") + 1);//去掉具体接口
    }

    private TimeData getTodayTimeOutData() {
        String front = ServerParams.getInstance().getSetting("FrontService");
        // A configured FrontService that is not yet a candidate replaces the whole list with that
        // single entry; if it is already listed, the list is left unchanged.
        if (!TextUtils.isEmpty(front) && !urls.contains(front)) {
            urls.clear();
            urls.add(front);
        }
        SharedPreferences data = DHJTManager.getInstance().getContext().getSharedPreferences("urlset", Context.MODE_PRIVATE);
        String json = data.getString("info", null);
        // A yyyyMMdd stamp, so the stored count is reset on the first call of each new day.
        String time = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
        try {
            // On first use, a default record is written and read back, so both paths parse the
            // same stored JSON.
            if (TextUtils.isEmpty(json)) {
                TimeData timeData = new TimeData();
                timeData.count = 0;
                timeData.time = time;
                timeData.currentUrl = urls.get(0);
                saveTodayTimeOutData(timeData);
                json = data.getString("info", null);
            }
            TimeData timeData = new Gson().fromJson(json, TimeData.class);
            // Also resets when the stored URL is no longer a candidate, for example after a
            // configured FrontService has replaced the list.
            if (!time.equals(timeData.time) || !urls.contains(timeData.currentUrl)) {
                timeData.time = time;
                timeData.count = 0;
                timeData.currentUrl = urls.get(0);
                saveTodayTimeOutData(timeData);
            }
            return timeData;
        } catch (Exception e) {
            return null;
        }
    }

    private void saveTodayTimeOutData(TimeData timeData) {
        SharedPreferences data = DHJTManager.getInstance().getContext().getSharedPreferences("urlset", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = data.edit();
        String json = new Gson().toJson(timeData);
        edit.putString("info", json);
        // commit writes synchronously, so the next read in this class sees the new record.
        edit.commit();
    }

    /***
     * 今天超时一次
     */
    public synchronized void onTimeOut() {
        TimeData timeData = getTodayTimeOutData();
        // Trace: the first timeout moves the count from 0 to 1, the second from 1 to 2, and the
        // third starts a check without incrementing; the count returns to 0 only when the round
        // ends.
        if (timeData.count < 2) {
            timeData.count++;
            saveTodayTimeOutData(timeData);
        } else {
            startCheck();
        }
    }

    /***
     * 检测返回的回调
     */
    private synchronized void onCheckedOne(String urlIn, IOException e, Response response) {
        // A transport failure (null response) or a non-2xx status both mark the URL as bad.
        if (response == null || !response.isSuccessful()) {
            badUrl.add(urlIn);
        } else {
            try {
                okUrl.add(urlIn);
            } catch (Exception e1) {
                badUrl.add(urlIn);
            }
        }
        // urls.size() is read when each answer arrives, so every listed URL must answer once
        // before the round closes.
        count++;
        if (count >= urls.size()) {
            isChecking = false;
            TimeData timeData1 = getTodayTimeOutData();
            // okUrl is in arrival order, so the fastest successful URL wins; if none succeeded,
            // the first candidate is stored.
            timeData1.currentUrl = okUrl.size() > 0 ? okUrl.get(0) : urls.get(0);
            timeData1.count = 0;
            saveTodayTimeOutData(timeData1);
        }
    }

    /**
     * Synchronized with onCheckedOne, so clearing the lists and counter cannot interleave with
     * answers still arriving.
     */
    public synchronized void startCheck() {
        if (!isChecking) {
            isChecking = true;
            // 每轮检测重新计数
            count = 0;
            okUrl.clear();
            badUrl.clear();
            // A new pool is created for each round; its tasks only enqueue calls, and OkHttp
            // performs the network work asynchronously.
            ExecutorService executorService = Executors.newCachedThreadPool();
            for (String uu : urls) {//检测多个url
                executorService.submit(new CheckTask(uu, callback));
            }
        }
    }

    private class CheckTask implements Runnable {
        private final String url;
        private final Callback back;

        public CheckTask(String url, Callback back) {
            this.url = url;
            this.back = back;
        }

        @Override
        public void run() {
            // Every task builds its own client with 30-second connect and read timeouts; the
            // probes run in parallel, so a round lasts about as long as the slowest URL.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request build = new Request.Builder().url(url).get().build();
            // The call is created through the instrumentation wrapper; enqueue returns at once and
            // the result arrives through back.
            Call call = OkHttpInstrumentation.newCall3(client, build);
            call.enqueue(back);
        }
    }

    /**
     * One callback is shared by all probes; the URL is taken from the request itself, because the
     * callback carries no other task identity.
     */
    Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            onCheckedOne(call.request().url().toString(), e, null);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            onCheckedOne(call.request().url().toString(), null, response);
            // The body is closed after the result is recorded, to release the connection.
            response.body().close();
        }
    };

    /**
     * Stored as JSON under "info": time is the yyyyMMdd day, count is that day's timeouts,
     * currentUrl is the chosen endpoint.
     */
    private class TimeData {

        public String time;
        public int count;
        public String currentUrl;
    }


    static {
        // Order matters: index 0 is the fallback when no probe succeeds.
        urls.add("https://gateway.example/expy_mobile_agent/FrontService");
        urls.add("https://gateway2.example/expy_mobile_agent/FrontService");
        urls.add("http://gateway.example/expy_mobile_agent/FrontService");
        urls.add("http://gateway.example:4121/expy_mobile_agent/FrontService");
        urls.add("http://203.0.113.10:4121/expy_mobile_agent/FrontService");
        urls.add("http://203.0.113.11:4121/expy_mobile_agent/FrontService");
        urls.add("https://gateway-api.example/expy_mobile_agent/FrontService");
    }
}
