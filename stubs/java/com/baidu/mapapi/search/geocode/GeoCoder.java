// Stand-in for the Baidu search SDK's geocoder: asks the address-to-coordinates service that the app's
// settings name (assets/app.properties "GeoUrl") and reports the result on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONObject;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(final GeoCodeOption option) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final GeoCodeResult result = new GeoCodeResult();
                try {
                    // City and address are joined with no separator into one query, not sent as
                    // separate fields as the Baidu SDK sends them.
                    JSONObject json = new JSONObject(post(option.city + option.address));
                    String latitude = json.optString("latitude");
                    String longitude = json.optString("longitude");
                    if (latitude.isEmpty() || longitude.isEmpty()) {
                        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                    } else {
                        result.location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                    }
                } catch (Exception e) {
                    result.error = SearchResult.ERRORNO.NETWORK_ERROR;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGetGeoCodeResult(result);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    private static String post(String address) throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        Properties settings = new Properties();
        InputStream in = app.getAssets().open("app.properties");
        settings.load(in);
        in.close();
        // Asks the service named by GeoUrl in the app's assets instead of the Baidu geocoding
        // service; a missing asset or key is caught and reported as NETWORK_ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.getProperty("GeoUrl")).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("src.systemName=bd09&src.address=" + URLEncoder.encode(address, "UTF-8")).getBytes("UTF-8"));
        out.close();
        InputStream body = connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = body.read(buffer)) != -1) {
            text.write(buffer, 0, n);
        }
        body.close();
        return text.toString("UTF-8");
    }
}
