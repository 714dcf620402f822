/*
 * Keeps one process-wide location source that pairs a Baidu LocationClient with Android
 * LocationManager updates. initialize() rebuilds the Baidu client from a fresh option set,
 * registers the current LocationReceiver, starts it and asks for a fix, then requests system
 * updates from GPS or the network provider whether or not that worked. The system listener writes
 * six-decimal strings into the longitude, latitude and altitude fields. The static text getters
 * read those strings whenever the receiver's latest latitude is near zero. requestLocation(),
 * replaceLocationListener(), stopLocationClient() and unregisterLocationListener() all need
 * locationClient to exist already.
 */
package com.chinaums.mposplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single holder of location state: a Baidu LocationClient, plus system LocationManager updates
 * used as a fallback.
 */
public class LocationHolder implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LocationHolder.class);
    private static LocationHolder instance;

    private LocationHolder() {}

    /**
     * Creates the holder lazily on first call; synchronized keeps two threads from each building
     * their own instance.
     */
    public static synchronized LocationHolder getInstance() {

        if (instance == null) {
            instance = new LocationHolder();
        }
        return instance;
    }

    /**
     * Set by requestSystemLocationUpdates() and cleared by release(), so a second release() finds
     * it null and does nothing.
     */
    private LocationManager locationManager;
    /**
     * Set only by initialize(); getLocationClient() and requestSystemLocationUpdates() read it, so
     * they depend on initialize() having run.
     */
    private Context context;

    /**
     * A client created here has no listener registered.
     */
    public LocationClient getLocationClient() {
        if (locationClient == null) {
            locationClient = new LocationClient(context, createClientOption());
        }
        return locationClient;
    }

    /**
     * Replaced on every initialize(); the previous client is stopped first.
     */
    private LocationClient locationClient = null;
    private static LocationClientOption clientOption = new LocationClientOption();
    /**
     * The receiver whose getLocation() feeds hasValidLocation(), the text getters and
     * getAddress(); replaceLocationListener() swaps it.
     */
    private LocationReceiver locationListener = new LocationReceiver();
    /**
     * Fallback strings written only by systemLocationListener; they stay null until a system fix
     * arrives, and the getters turn null into "".
     */
    private String longitude;
    private String latitude;
    private String altitude;
    /**
     * Shared by the text getters and the system listener, so both produce the same six-decimal
     * form.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.000000");

    @Override
    public void initialize(Context context) {
        this.context = context;
        // Unregistering and stopping the old client first keeps a repeated initialize() from
        // leaving two clients delivering to the same receiver.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
        locationClient = new LocationClient(context, createClientOption());
        locationClient.registerLocationListener(locationListener);
        try {
            // start() must come before requestLocation(); an exception from either is caught
            // below.
            locationClient.start();
            locationClient.requestLocation();
        } catch (Exception e) {

            // Start failures are reported to the current listener's onLocateFailed().
            cancelLocationRequest();

            e.printStackTrace();
            MySlf4jLog.error(logger, "定位过程中出现错误" + e.getMessage());
        }
        // System updates are requested even when the Baidu client failed, so fallback values can
        // still arrive.
        requestSystemLocationUpdates();
    }

    @Override
    public void initialize(Context context, String tag) {
        // The tag is not used; the steps match initialize(Context) exactly.
        this.context = context;
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
        locationClient = new LocationClient(context, createClientOption());
        locationClient.registerLocationListener(locationListener);
        try {
            locationClient.start();
            locationClient.requestLocation();
        } catch (Exception e) {

            cancelLocationRequest();

            e.printStackTrace();
            MySlf4jLog.error(logger, "定位过程中出现错误" + e.getMessage());
        }
        requestSystemLocationUpdates();
    }

    private void cancelLocationRequest() {

        // Reports failure to the receiver's callback; when no callback is set the failure is only
        // logged by the caller.
        LocationReceiver.LocationCallback listener = locationListener.getListener();
        if (listener != null) {
            listener.onLocateFailed();
        }
    }

    private LocationClientOption createClientOption() {

        // A new option object is built for each client, with GPS on, high-accuracy mode and
        // address lookup, so getAddress() can return text.
        LocationClientOption clientOption = new LocationClientOption();
        clientOption.setOpenGps(true);
        // Baidu results are bd09ll; getLocationString() tags system fallback values as wgs84.
        clientOption.setCoorType("bd09ll");
        clientOption.setProdName("mposplugin");
        clientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        clientOption.setIsNeedAddress(true);
        return clientOption;
    }

    @Override
    public void release() {
        // Only system updates are removed here; the Baidu client keeps running until
        // stopLocationClient().
        if (this.systemLocationListener != null) {
            // Both checks guard repeated calls: once locationManager is nulled, later calls skip
            // removeUpdates().
            if (this.locationManager != null) {
                this.locationManager.removeUpdates(this.systemLocationListener);
                this.locationManager = null;
            }
        }
    }

    /**
     * A latitude within 0.001 of zero counts as no fix. onLocated() must not return null.
     */
    private boolean hasValidLocation() {
        // Example: a latitude of 0.0005 fails this test, so the getters fall back to the system
        // strings.
        if (Math.abs(locationListener.getLocation().getLatitude()) < 0.001) {
            return false;
        }
        return true;
    }

    public static String getLongitudeText() {

        // Example: a receiver longitude of 121.5 yields "121.500000"; with no valid fix and no
        // system update yet, the null field yields "".
        String longitude = "";
        if (getInstance().hasValidLocation()) {
            longitude = getInstance().decimalFormat.format(getInstance().locationListener.getLocation().getLongitude());
        } else {
            longitude = getInstance().longitude;
        }
        // Empty values, and values equal to 1 formatted as "1.000000", are returned as "".
        if (StringUtils.isEmpty(longitude) || getInstance().decimalFormat.format(1).equals(longitude)) {
            longitude = "";
        }
        return longitude;
    }

    public static String getLatitudeText() {

        String latitude = "";
        if (getInstance().hasValidLocation()) {
            latitude = getInstance().decimalFormat.format(getInstance().locationListener.getLocation().getLatitude());
        } else {
            latitude = getInstance().latitude;
        }
        if (StringUtils.isEmpty(latitude) || getInstance().decimalFormat.format(1).equals(latitude)) {
            latitude = "";
        }
        return latitude;
    }

    public static String getAltitudeText() {

        // Unlike longitude and latitude, an altitude of "1.000000" is kept; only null, empty or
        // blank text becomes "".
        String altitude = "";
        if (getInstance().hasValidLocation()) {
            altitude = getInstance().decimalFormat.format(getInstance().locationListener.getLocation().getAltitude());
        } else {
            altitude = getInstance().altitude;
        }
        if (StringUtils.isEmpty(altitude) || StringUtils.isBlank(altitude)) {
            altitude = "";
        }
        return altitude;
    }

    /**
     * The format is "lon,lat,alt,type". The fallback returns "" unless both longitude and latitude
     * are present.
     */
    public static String getLocationString() {

        // Example result with a Baidu fix: "121.500000,31.200000,4.000000,bd09ll"; altitude may be
        // "" and still appear as an empty field.
        if (getInstance().hasValidLocation()) {
            return getLongitudeText() + "," + getLatitudeText() + "," + getAltitudeText() + ",bd09ll";
        } else {
            if (StringUtils.isBlank(getLongitudeText()) || StringUtils.isBlank(getLatitudeText())) {
                return "";
            }
            return getLongitudeText() + "," + getLatitudeText() + "," + getAltitudeText() + ",wgs84";
        }
    }

    public static String getAddress() {

        // The address comes only from the Baidu receiver's location; the system fallback never
        // supplies one.
        return getInstance().locationListener.getLocation().getAddrStr();
    }

    public void onLocationUpdated() {
        MySlf4jLog.debug(logger, "位置已更新：" + getLocationString());
    }

    public void onAddressUpdated() {
        MySlf4jLog.debug(logger, "地址已更新：" + getAddress());
    }

    /**
     * Runs on Android's location callbacks and only fills the three fallback fields; Baidu results
     * never pass through it.
     */
    private LocationListener systemLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // A null location is ignored, so the last fallback values stay in place.
            if (location != null) {
                // The "0.000000" pattern gives six decimals: 121.5 becomes "121.500000".
                latitude = decimalFormat.format(location.getLatitude());
                longitude = decimalFormat.format(location.getLongitude());
                altitude = decimalFormat.format(location.getAltitude());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @SuppressLint("MissingPermission")
    private void requestSystemLocationUpdates() {
        try {
            // Needs context from initialize(); GPS wins when present and enabled, otherwise
            // network, otherwise no system updates are requested.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS is preferred. The network provider is used only when GPS is absent or disabled,
            // and 0 ms / 0 m asks for every update.
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) 0, 0f, systemLocationListener);
            } else if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long) 0, 0f, systemLocationListener);
            }
        } catch (Exception e) {
            // Any exception, for example a SecurityException when location permission is missing,
            // is logged as a warning and leaves the system fallback off.
            LogUtil2.warn(e.getLocalizedMessage());
        }
    }

    /**
     * locationClient must exist already, through initialize() or getLocationClient().
     */
    public void requestLocation(LocationReceiver newLocationListener) {

        replaceLocationListener(newLocationListener);
        try {
            // Asks the existing client for a new fix; the result goes to the listener that was
            // just registered.
            locationClient.requestLocation();
        } catch (Exception e) {

            cancelLocationRequest();

            e.printStackTrace();
            MySlf4jLog.error(logger, "定位过程中出现错误" + e.getMessage());
        }
    }

    public void replaceLocationListener(LocationReceiver newLocationListener) {

        // The old listener is unregistered first so the client never reports to both listeners.
        unregisterLocationListener();
        locationListener = newLocationListener;
        locationClient.registerLocationListener(locationListener);
    }

    public void stopLocationClient() {

        // Stops the Baidu client but leaves the current listener registered; system updates
        // continue until release().
        locationClient.stop();
    }

    public void unregisterLocationListener() {

        // Only unregisters; locationListener keeps its reference, so replaceLocationListener()
        // overwrites it right after.
        if (locationListener != null) {
            locationClient.unRegisterLocationListener(locationListener);
        }
    }
}
