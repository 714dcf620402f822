/*
 * Shows the device's live position on a map together with the distance to the address of the
 * current waybill. Location fixes arrive in MyLocationListener, which stores the device
 * coordinates in static fields and calls resetData. In parallel, initDesLocation geocodes the
 * address from GlobalData._currentMessage and, on success, stores the destination coordinates and
 * also calls resetData. resetData waits until both positions are known, then shows the distance in
 * kilometres. The first time, it also schedules showDes, which drops a marker and an info window
 * on the destination. A destination of (0, 0) serves as the "not yet known" state.
 */
package com.chinaums.dhjt.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.TaskData;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;

public class ItemMapActivity extends BaseActivity {
    
    /**
     * Earth radius in kilometres as getDistance uses it, so distances come out in kilometres and
     * are labelled 公里.
     */
    static final double EARTH_R = 6371.229;
    private static final String TAG = "ItemMapActivity";

    MapView mMapView = null;
    BaiduMap mBaiduMap = null;
    LocationClient mLocClient = null;
    /**
     * Static device coordinates, written on every fix. Being static, they are shared by all
     * instances and outlive the activity.
     */
    static double longitude, latitude;
    /**
     * Static destination coordinates. Both being 0 is the "geocode not yet succeeded" state that
     * resetData checks.
     */
    static double longitudeItem, latitudeItem;
    BDLocationListener myListener = new MyLocationListener();
    
    
    /**
     * Cleared by the first fix. It gates the one-time camera move here and, in resetData, the
     * delayed showDes, so the destination marker never appears before the device has been located.
     */
    boolean isFirstLoc = true;// 是否首次定位
    BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked);
    private MyLocationConfiguration.LocationMode mCurrentMode;
    boolean firstLocation = true;
    View backBtn;
    TextView distanceTv;
    private TextView titleTv;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_map);
        getWindow().setBackgroundDrawable(null);
        mMapView = (MapView) findViewById(R.id.bmapView);
        
        initMyLocation();
        
        // distanceTv is assigned here, and resetData writes to it from both the location and the
        // geocode callbacks.
        initView();
        
        initDesLocation();
        
    }

    private void initMyLocation() {
        
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Enables the my-location layer that setMyLocationData draws into.
        mBaiduMap.setMyLocationEnabled(true);
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
        // Requests a fix every 1000 ms, so the listener and resetData run about once per second
        // while the client is started.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        // NORMAL mode leaves the camera alone; the listener itself centres the map once, on the
        // first fix.
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
    }

    private void initView() {
        backBtn = findViewById(R.id.button_back);
        distanceTv = (TextView) findViewById(R.id.distance);
        titleTv = (TextView) findViewById(R.id.page_title);
        titleTv.setText(R.string.item_map);
        distanceTv.setText("定位中...");
        backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ItemMapActivity.this.finish();
            }
        });
    }
    
    
    
    @Override
    protected void onStart() {
        super.onStart();    
        
    }

    /**
     * Converts a coordinate given in the GPS system into the map SDK's coordinate system through
     * CoordinateConverter.
     */
    protected LatLng convertPosition(LatLng _latLng) {
        
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(_latLng);
        LatLng desLatlng = converter.convert();
        return desLatlng;
    }

    /**
     * Destination position from a successful geocode. showDes uses it for the marker, the info
     * window and the camera target.
     */
    private LatLng latLng;
    private void initDesLocation() {
        // Resets the static values, which may still hold coordinates from an earlier instance, so
        // resetData waits for this geocode.
        latitudeItem = 0d;
        longitudeItem = 0d;
        GeoCoder geocoder = GeoCoder.newInstance();
        try {
            // If "address" is missing, JSONException skips the geocode entirely. The destination
            // then stays at 0 and the label keeps its waiting text.
            String desAddr = GlobalData._currentMessage.getString("address");
            geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

                @Override
                public void onGetGeoCodeResult(GeoCodeResult result) {

                    // The destination stays at 0 after a failure. Later fixes therefore take
                    // resetData's early return, which keeps this error text because it no longer
                    // equals the initial text.
                    if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                        // 检索失败
                        // result.error返回查询错误码。SearchResult.ERRORNO.NO_ERROR 检索结果正常返回
                        ToastUtils.showShort(ItemMapActivity.this, "运单位置获取失败");
                        distanceTv.setText("运单位置获取错误");
                        return;
                    } else {
                        latLng = result.getLocation();
                        latitudeItem = latLng.latitude;
                        longitudeItem = latLng.longitude;
                        // Recomputes the distance now instead of waiting for the next location
                        // fix.
                        ItemMapActivity.this.resetData();
                    }
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

                }
            });
            // The result arrives asynchronously in the listener set above.
            geocoder.geocode(new GeoCodeOption().city("").address(desAddr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Stops the client before the map view is torn down. Fixes that still arrive are dropped
        // through the listener's mMapView null check.
        mLocClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
    }

    

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }
    
    
    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || mMapView == null)
                return;
            // map view 销毁后不在处理新接收的位置
            
            MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                    
                    // 此处设置方向信息
                .direction(100).latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
            
            mBaiduMap.setMyLocationData(locData);
            // Only the first fix animates the camera to the device at zoom 18; later fixes just
            // move the position dot.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
            
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            MyLog.d("ItemMapActivity", "定位成功:" + "longt=" + longitude + ",lat=" + latitude);
            // Runs on every fix. While the destination is unknown, this only adjusts the waiting
            // text.
            resetData();
        }
    }
    
    private void resetData() {
        
        // On the first call with an unknown destination, the initial text becomes "fetching
        // waybill position". An error text written by the geocode callback is left untouched
        // because it does not match.
        if (latitudeItem == 0d && longitudeItem == 0d) {
            if("定位中...".equals(distanceTv.getText().toString())) {
                
                distanceTv.setText("运单位置获取中...");
            }
            return;
        }
            
        
        // Arguments go longitude first, matching getDistance's parameter order.
        final double distance = getDistance(longitude, latitude, longitudeItem, latitudeItem);
        // Scheduled once per activity, and only after a fix. If the geocode finishes first, the
        // next fix reaches this point instead. showDes gets the distance computed here, 2000 ms
        // later.
        if(isFirstShow && !isFirstLoc) {
            isFirstShow = false;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showDes(distance);
                }
            }, 2000);
        }
        // Three decimals, e.g. 1.23456 becomes "1.235公里". The info window in showDes uses one
        // decimal instead.
        distanceTv.setText(new DecimalFormat("0.000").format(distance) + "公里");
        MyLog.d("geoCallback", "distance=" + distance + "公里");
    }
    
    /**
     * Cleared in resetData when showDes is scheduled, so the marker is added only once.
     */
    private boolean isFirstShow = true;
    private void showDes(double distance) {
        
        MyLog.d(TAG, "showDes isFirstShow:" + isFirstShow);
        MyLocationConfiguration.LocationMode currentMode = MyLocationConfiguration.LocationMode.NORMAL;
        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.address);
        MarkerOptions option = new MarkerOptions().position(latLng).icon(bd).zIndex(5);
        mBaiduMap.addOverlay(option);
        //interface for infowindow
        View inflate = View.inflate(this, R.layout.tag, null);
        // If the address is missing, the address view keeps its layout text while the distance is
        // still filled in.
        try {
            ((TextView) inflate.findViewById(R.id.tv_address)).setText(GlobalData._currentMessage.getString("address"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TextView) inflate.findViewById(R.id.tv_distance)).setText(new DecimalFormat("#.#").format(distance) + "km");
        
        // Shows the inflated view at the destination with a y offset of 150.
        InfoWindow infoWindow  = new InfoWindow(inflate, latLng,  150);
        mBaiduMap.showInfoWindow(infoWindow);
        // 将该点作为地图中心点
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latLng).zoom(18.0f).build());
        // Jumps without animation to the destination at zoom 18, replacing the position set on the
        // first fix.
        mBaiduMap.setMapStatus(update);
    }

    /**
     * Flat approximation: each degree difference is turned into kilometres with π·R/180 per
     * degree, the longitude term is scaled by the cosine of the mean latitude, and Math.hypot
     * combines the two. For example, one degree of longitude at the equator gives 1 × π × 6371.229
     * / 180 ≈ 111.2 km.
     */
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        
        double diffLon = (lon2 - lon1) * Math.PI * EARTH_R * Math.cos(((lat1 + lat2) / 2 * Math.PI / 180)) / 180; // 经度差值
        double diffLat = (lat2 - lat1) * Math.PI * EARTH_R / 180; // 纬度差值
        
        return Math.hypot(diffLon, diffLat);
    }

  //添加信息点
    public void addInfosOverlay(List<TaskData> infos) {
        // Removes every overlay, including any marker and info window added by showDes.
        mBaiduMap.clear();
        
        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.address);
        LatLng latLng = null;
        TaskData info = null;
        //取出集合中的地址信息
        for (int i = 0; i < infos.size(); i++) {
            // Each marker carries its TaskData under "info" in its extra-info Bundle, so code
            // handling marker taps can read it back.
            info = infos.get(i);
            // 位置
            latLng = new LatLng(info.getLatitude(), info.getLongitude());
            // 设置marker
            MarkerOptions option = new MarkerOptions().position(latLng).icon(bd).zIndex(5);
            Marker marker = (Marker) mBaiduMap.addOverlay(option);
            Bundle arg0 = new Bundle();
            arg0.putSerializable("info", info);
            marker.setExtraInfo(arg0);
        }
        
        
        //将地图移到到最后一个经纬度位置
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
        // latLng is the last item's position. With an empty list no marker is added and latLng is
        // still null here.
        mBaiduMap.setMapStatus(u);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
}
