// Stand-in for the Baidu location SDK: answers the first start() and each request with the system's last known fix
// (GPS or network), or with TypeCriteriaException when there is none, on the main thread.
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private LocationClientOption option;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context, LocationClientOption option) {
        this.context = context;
        this.option = option;
    }

    public LocationClient(Context context) {
        this(context, new LocationClientOption());
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /** Starts the client and locates once; a client that is already started stays as it is. */
    public void start() {
        if (!started) {
            started = true;
            // Locates only once per start, whatever the option's scanSpan; the Baidu SDK keeps
            // reporting every scanSpan milliseconds when that is at least 1000.
            requestLocation();
        }
    }

    public void stop() {
        started = false;
    }

    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
        return 0;
    }

    @SuppressLint("MissingPermission")
    private BDLocation locate() {
        BDLocation result = new BDLocation();
        result.setLocType(BDLocation.TypeCriteriaException);
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location fix = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            int type = BDLocation.TypeGpsLocation;
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = BDLocation.TypeNetWorkLocation;
            }
            if (fix != null) {
                result.setLocType(type);
                // The time is the fix's epoch milliseconds as text, unlike the Baidu SDK, which
                // gives a formatted date and time.
                result.setTime(String.valueOf(fix.getTime()));
                result.setLatitude(fix.getLatitude());
                result.setLongitude(fix.getLongitude());
                result.setAltitude(fix.getAltitude());
                result.setRadius(fix.getAccuracy());
                result.setSpeed(fix.getSpeed());
            }
        } catch (Exception e) {
            result.setLocType(BDLocation.TypeCriteriaException);
        }
        return result;
    }
}
