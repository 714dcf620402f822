/*
 * Receives Baidu location results, keeps the latest usable fix, and notifies an optional callback
 * and the shared LocationHolder when one arrives. Only GPS and network fixes count as usable; a
 * null result or any other type replaces the stored location with an empty BDLocation, so
 * getLocation never returns null.
 */
package com.chinaums.mposplugin;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class LocationReceiver implements BDLocationListener {

    private LocationCallback listener;
    private BDLocation location = new BDLocation();

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // A null result resets the location but does not notify the listener, unlike the
        // unusable-type case below.
        if (bdLocation == null) {
            location = new BDLocation();
            return;
        }

        int type = bdLocation.getLocType();

        if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation) {
            if (listener != null) {
                listener.onLocateFailed();
            }
            location = new BDLocation();
            return;
        }

        this.location = bdLocation;

        // Builds a multi-line summary for the log; GPS fixes add speed and satellite count, and
        // network fixes add the address.
        LogUtil2.info("收到定位通知:");
        StringBuffer sb = new StringBuffer(256);
        sb.append("time : ");
        sb.append(bdLocation.getTime());
        sb.append("\nerror code : ");
        sb.append(bdLocation.getLocType());
        sb.append("\nlatitude : ");
        sb.append(bdLocation.getLatitude());
        sb.append("\nlontitude : ");
        sb.append(bdLocation.getLongitude());
        sb.append("\nradius : ");
        sb.append(bdLocation.getRadius());
        if (bdLocation.getLocType() == BDLocation.TypeGpsLocation) {
            sb.append("\nspeed : ");
            sb.append(bdLocation.getSpeed());
            sb.append("\nsatellite : ");
            sb.append(bdLocation.getSatelliteNumber());
        } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
            sb.append("\naddr : ");
            sb.append(bdLocation.getAddrStr());
        }
        LogUtil2.info(sb.toString());

        // The listener is told first, then LocationHolder gets the location and address updates,
        // always in that order.
        if (listener != null) {
            listener.onLocated();
        }
        LocationHolder.getInstance().onLocationUpdated();
        LocationHolder.getInstance().onAddressUpdated();
    }

    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    public LocationCallback getListener() {
        return listener;
    }

    public interface LocationCallback {
        void onLocated();

        void onLocateFailed();
    }

    public BDLocation getLocation() {
        return location;
    }
}
