/*
 * Shows delivery tasks on a Baidu map next to a list that gives each task's distance from the
 * device. A tab row picks the all, finished or unfinished task list from GlobalData, and setData
 * rebuilds the list rows for it. Task addresses are sent to a geocoding service one at a time:
 * each GeoCallBackListener response stores the task's coordinates, drops a marker, updates that
 * row and then posts the next task. geoRequestId is raised on every setData, so responses from a
 * chain started for an earlier list are dropped. Location fixes land in static longitude/latitude,
 * where 0/0 means no fix yet, and resetData recomputes the distances.
 */
package com.chinaums.dhjt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;
import com.chinaums.dhjt.model.business.TaskData;
import com.chinaums.commondhjt.utils.MyLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TaskListMapActivity extends BaseActivity {
	private TextView titleTv;
	View backBtn;
	MapView mapView = null;
	BaiduMap map = null;
	LocationClient locationClient = null;
	BDLocationListener myListener = new MyLocationListener();
	BDLocation mLocation = null;
	boolean firstLocation = true;
	/**
	 * Static, so every instance shares the last fix; both fields stay 0 until the first location
	 * arrives, and that 0/0 pair is read everywhere as not yet located.
	 */
	static double longitude;
	static double latitude;
	/**
	 * Earth radius in kilometres, so getDistance returns kilometres.
	 */
	static final double EARTH_R = 6371.229;
	SimpleAdapter adapter;
	/**
	 * Backing rows for the SimpleAdapter, each keyed by "order_id", "distance" and "address";
	 * setData rebuilds them, and the geocode callbacks and resetData edit them in place before
	 * notifying the adapter.
	 */
	ArrayList<HashMap<String, String>> _data = new ArrayList<HashMap<String, String>>();
	// 我的运单相关控件
	TextView taskAllTv;
	TextView taskFinished;
	TextView taskUnfinished;
	LinearLayout taskAllLine;
	LinearLayout taskFinishedLine;
	LinearLayout taskUnfinishedLine;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This client is replaced by the one made in initMyLocation, so the client started and
		// stopped in onResume/onPause is that later one.
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(myListener);
		this.setContentView(R.layout.activity_task_list_map);
		getWindow().setBackgroundDrawable(null);
		mapView = (MapView) this.findViewById(R.id.bmapView);
		map = mapView.getMap();

		BaiduMap.OnMapClickListener listener = new BaiduMap.OnMapClickListener() {
			/**
			 * 地图单击事件回调函数
			 * 
			 * @param point
			 *            点击的地理坐标
			 */
			public void onMapClick(LatLng point) {
				// A tap on empty map space toggles the task list between shown and gone, so the
				// map can be seen in full.
				if (listView.getVisibility() == View.VISIBLE) {
					listView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.VISIBLE);
				}

			}

			/**
			 * 地图内 Poi 单击事件回调函数
			 * 
			 * @param poi
			 *            点击的 poi 信息
			 */
			public boolean onMapPoiClick(MapPoi poi) {
				// Returning true marks the POI tap as handled, so it does nothing more.
				return true;
			}
		};
		map.setOnMapClickListener(listener);
		findAndInitViews();
	}

	private GeoCallBackListener allListener;
	private GeoCallBackListener finishedListener;
	private GeoCallBackListener unFinishedListener;
	/**
	 * Raised on each setData call; currentOnly compares against it to tell current responses from
	 * stale ones.
	 */
	private int geoRequestId;

	/**
	 * Wraps a callback so it only runs if no setData call has happened since the wrap. Example:
	 * the All chain wraps with id 1; the user taps Finished, setData makes it 2, so the pending
	 * All response is dropped and that chain stops.
	 */
	private HttpAsyncConnection.CallbackListener currentOnly(
			final HttpAsyncConnection.CallbackListener listener) {
		final int requestId = geoRequestId;
		return new HttpAsyncConnection.CallbackListener() {
			@Override
			public void callBack(String response) {
				if (requestId == geoRequestId) {
					listener.callBack(response);
				}
			}
		};
	}

	/**
	 * Rebuilds _data for the given list and starts geocoding at its first task; the callback then
	 * walks the rest of the list in order. Callers must notifyDataSetChanged afterwards, since
	 * this method does not.
	 */
	void setData(ArrayList<TaskData> list, HttpAsyncConnection.CallbackListener callbackListener) {
		try {
			_data.clear();
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				TaskData task = list.get(i);
				map.put("order_id", task.getOrderno());
				// With no device fix the row shows a locating text; with a fix but no task
				// coordinates yet it shows a waiting text; only with both does it show a distance
				// such as "0.963公里".
				if (longitude == 0 && latitude == 0) {
					map.put("distance", "定位中...");
				} else {
					if (task.getLongitude() == 0 && task.getLatitude() == 0) {
						map.put("distance", "运单位置获取中...");
					} else {
						map.put("distance",
								new DecimalFormat("0.000").format(getDistance(
										longitude, latitude,
										task.getLongitude(), task.getLatitude()))
										+ "公里");
					}
				}

				map.put("address", list.get(i).getAddress());
				_data.add(map);
			}
			// 只从第一条运单开始请求，后续由回调依次请求
			++geoRequestId;
			if (list.size() > 0) {
				ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
				parms.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
				parms.add(new BasicNameValuePair("src.mid",
						GlobalData._shopID_for_mpos));
				parms.add(new BasicNameValuePair("src.wid", list.get(0)
						.getOrderno()));
				parms.add(new BasicNameValuePair("src.systemName", "bd09"));
				parms.add(new BasicNameValuePair("src.address", list.get(0)
						.getAddress()));
				// Only the first task is posted here; callBack posts index 1, 2 and onward after
				// each response.
				new com.chinaums.dhjt.api.net.HttpAsyncConnection()
						.post(GlobalData.GEOURLBASE,
								parms, currentOnly(callbackListener));
			}
		} catch (Exception ex) {
			// Any exception is logged and swallowed, which can leave _data partly rebuilt.
			MyLog.log(ex);
		}
	}

	/**
	 * 初始化定位相关
	 */
	private void initMyLocation() {
		locationClient = new LocationClient(this);
		myListener = new MyLocationListener();
		locationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Asks for GPS and bd09ll coordinates, with a new fix every 1000 ms while the client runs.
		option.setScanSpan(1000);
		locationClient.setLocOption(option);
	}

	/**
	 * 显示当前位置
	 */
	private void showMyLocation() {
		try {
			// Skipped until the first fix has set the static coordinates.
			if (longitude != 0 || latitude != 0) {
				// 开启定位图层
				map.setMyLocationEnabled(true);
				// 构造定位数据
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(mLocation.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(100).latitude(mLocation.getLatitude())
						.longitude(mLocation.getLongitude()).build();
				// 设置定位数据
				map.setMyLocationData(locData);
				BitmapDescriptor currentMarker = BitmapDescriptorFactory
						.fromResource(R.drawable.navi_map_gps_locked);
				MyLocationConfiguration config = new MyLocationConfiguration(
						MyLocationConfiguration.LocationMode.NORMAL, true,
						currentMarker);
				map.setMyLocationConfigeration(config);
				// The camera moves to the device at zoom 18 only on the first fix, so later fixes
				// don't pull the map away from where the user panned.
				if (firstLocation) {
					LatLng ll = new LatLng(latitude, longitude);
					MapStatusUpdate u = MapStatusUpdateFactory
							.newMapStatus(new MapStatus.Builder().target(ll)
									.zoom(18).build());
					map.setMapStatus(u);
					firstLocation = false;
				}
			}
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	private void findAndInitViews() {
		backBtn = findViewById(R.id.button_back);
		titleTv = (TextView) findViewById(R.id.page_title);
		taskAllTv = (TextView) findViewById(R.id.task_all);
		taskFinished = (TextView) findViewById(R.id.task_finished);
		taskUnfinished = (TextView) findViewById(R.id.task_unfinished);
		taskAllLine = (LinearLayout) findViewById(R.id.task_all_line);
		taskFinishedLine = (LinearLayout) findViewById(R.id.task_finished_line);
		taskUnfinishedLine = (LinearLayout) findViewById(R.id.task_unfinished_line);
		listView = (ListView) findViewById(R.id.listview);
		titleTv.setText(R.string.task_map);
		taskAllTv.setText("全部");
		taskFinished.setText("已完成");
		taskUnfinished.setText("未完成");
		allListener = new GeoCallBackListener(GlobalData._taskData_all, 0);
		finishedListener = new GeoCallBackListener(
				GlobalData._taskData_finished, 0);
		unFinishedListener = new GeoCallBackListener(
				GlobalData._taskData_unfinished, 0);
		// Called before the adapter exists; that is fine because the adapter reads _data when it
		// is attached.
		setData(GlobalData._taskData_all, allListener);

		// Only order number and distance are bound to list views; the stored address is used only
		// for geocoding.
		adapter = new SimpleAdapter(this, _data, R.layout.list_item_taskmap,
				new String[] { "order_id", "distance" }, new int[] {
						R.id.item_id, R.id.distance });
		listView.setAdapter(adapter);
		// Location updates start in onResume, after this setup.
		map.setMyLocationEnabled(true);
		initMyLocation();
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		taskAllTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Tapping the tab that is already active does nothing, so the running geocode
					// chain is not restarted.
					if (taskAllLine.isShown()) {

					} else {
						taskAllLine.setVisibility(View.VISIBLE);
						taskFinishedLine.setVisibility(View.GONE);
						taskUnfinishedLine.setVisibility(View.GONE);
						taskAllTv.setTextColor(getResources().getColor(
								R.color.yellow_100));
						taskFinished.setTextColor(getResources().getColor(
								R.color.text_600));
						taskUnfinished.setTextColor(getResources().getColor(
								R.color.text_600));
						// The shared listener is rewound to 0 because setData starts again at the
						// list's first task.
						allListener.setIndex(0);
						setData(GlobalData._taskData_all, allListener);
						adapter.notifyDataSetChanged();
						// Markers for tasks that already have coordinates are redrawn at once; the
						// rest appear as geocode responses come in.
						addInfosOverlay(GlobalData._taskData_all);
					}
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		// 刷新数据，重新设置颜色
		taskFinished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (taskFinishedLine.isShown()) {

					} else {
						taskAllLine.setVisibility(View.GONE);
						taskFinishedLine.setVisibility(View.VISIBLE);
						taskUnfinishedLine.setVisibility(View.GONE);
						taskAllTv.setTextColor(getResources().getColor(
								R.color.text_600));
						taskFinished.setTextColor(getResources().getColor(
								R.color.yellow_100));
						taskUnfinished.setTextColor(getResources().getColor(
								R.color.text_600));
						// Same steps as the All tab, applied to the finished list.
						finishedListener.setIndex(0);
						setData(GlobalData._taskData_finished, finishedListener);
						adapter.notifyDataSetChanged();
						addInfosOverlay(GlobalData._taskData_finished);
					}
				} catch (Exception ex) {
					MyLog.log(ex);
				}

			}
		});

		// 刷新数据，重新设置颜色
		taskUnfinished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (taskUnfinishedLine.isShown()) {

					} else {
						taskAllLine.setVisibility(View.GONE);
						taskFinishedLine.setVisibility(View.GONE);
						taskUnfinishedLine.setVisibility(View.VISIBLE);
						taskAllTv.setTextColor(getResources().getColor(
								R.color.text_600));
						taskFinished.setTextColor(getResources().getColor(
								R.color.text_600));
						taskUnfinished.setTextColor(getResources().getColor(
								R.color.yellow_100));
						// Same steps as the All tab, applied to the unfinished list.
						unFinishedListener.setIndex(0);
						setData(GlobalData._taskData_unfinished,
								unFinishedListener);
						adapter.notifyDataSetChanged();
						addInfosOverlay(GlobalData._taskData_unfinished);
					}
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the client made in initMyLocation is started and stopped here.
		locationClient.start();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationClient.stop();
		mapView.onPause();
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation _location) {
			// A null fix is ignored, so the last known coordinates stay in place.
			if (_location == null)
				return;
			longitude = _location.getLongitude();
			latitude = _location.getLatitude();
			mLocation = _location;
			MyLog.d("定位成功", "longt=" + longitude + ",lat=" + latitude);
			// Recomputes every row's distance with the new fix and updates the location overlay.
			resetData();
		}
	}

	/**
	 * Handles one geocode response for list[index], then posts the request for list[index + 1], so
	 * requests for one list never overlap.
	 */
	public class GeoCallBackListener implements HttpAsyncConnection.CallbackListener {
		private List<TaskData> list;
		private int index;

		public void setIndex(int index) {
			this.index = index;
		}

		public GeoCallBackListener(List<TaskData> list, int index) {
			this.list = list;
			this.index = index;
		}

		@Override
		public void callBack(String response) {
			HashMap<String, String> item = null;
			try {

				// The row is found by order number, not by position, so the lookup still works if
				// _data rows and list entries are not aligned.
				String orderNo = list.get(index).getOrderno();
				for (int i = 0; i < _data.size(); i++) {
					HashMap<String, String> mapItem = _data.get(i);
					if (mapItem != null) {
						if (orderNo.equals((String) mapItem.get("order_id"))) {
							item = mapItem;
							break;
						}
					}
				}
				MyLog.d("geoCallback", response);
				JSONObject json = new JSONObject(response);
				String latitude = json.getString("latitude");
				String longitude = json.getString("longitude");
				// The service may send empty strings when it can't resolve an address; then
				// nothing is stored and the row shows a failure text instead.
				if (!"".equals(latitude) && !"".equals(longitude)) {
					for (int i = 0; i < list.size(); i++) {
						TaskData task = list.get(i);
						// Only the first task with this order number that still has latitude 0
						// gets the coordinates and a marker, so a task already located is not
						// marked twice.
						if (task.getLatitude() == 0
								&& task.getOrderno().equals(orderNo)) {
							task.setLatitude(Double.parseDouble(latitude));
							task.setLongitude(Double.parseDouble(longitude));
							MyLog.d("geoCallback", "orderNo=" + orderNo
									+ ",latitude=" + task.getLatitude()
									+ ",longitude=" + task.getLongitude());
							BitmapDescriptor bdA = BitmapDescriptorFactory
									.fromResource(R.drawable.address);
							LatLng point = new LatLng(task.getLatitude(), task
									.getLongitude());
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("info", task);
							MarkerOptions option = new MarkerOptions()
									.position(point).icon(bdA).zIndex(5);
							Marker mMarkerA = (Marker) (map.addOverlay(option));
							mMarkerA.setExtraInfo(mBundle);
							break;
						}
					}
				}
				if (item != null) {
					if (!"".equals(latitude) && !"".equals(longitude)) {
						if (TaskListMapActivity.longitude == 0
								&& TaskListMapActivity.latitude == 0) {
							item.put("distance", "定位中...");
						} else {
							double distance = getDistance(
									TaskListMapActivity.longitude,
									TaskListMapActivity.latitude,
									Double.parseDouble(longitude),
									Double.parseDouble(latitude));
							item.put("distance", new DecimalFormat("0.000")
									.format(distance) + "公里");
							MyLog.d("geoCallback", "distance=" + distance + "公里");
						}
					} else {
						item.put("distance", "运单位置获取失败");
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				// A bad or unparsable response marks the row with an error text, but the chain
				// still goes on to the next task below.
				if (item != null) {
					item.put("distance", "运单位置获取错误");
				}

				MyLog.log(ex);
			}
			// Reached on success and on failure, so one bad address does not stop the tasks after
			// it.
			++index;
			if (index < list.size()) {
				ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
				parms.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
				parms.add(new BasicNameValuePair("src.mid",
						GlobalData._shopID_for_mpos));
				parms.add(new BasicNameValuePair("src.wid", list.get(index)
						.getOrderno()));
				parms.add(new BasicNameValuePair("src.systemName", "bd09"));
				parms.add(new BasicNameValuePair("src.address", list.get(index)
						.getAddress()));
				new com.chinaums.dhjt.api.net.HttpAsyncConnection()
						.post(GlobalData.GEOURLBASE,
								parms, currentOnly(new GeoCallBackListener(list, index)));
			}
		}
	}

	/**
	 * Called on every location fix: redraws the device marker, then refreshes distances for rows
	 * whose task in the all list has both coordinates nonzero. The adapter is notified only if at
	 * least one row changed.
	 */
	private void resetData() {
		showMyLocation();
		boolean update = false;
		for (int i = 0; i < _data.size(); i++) {
			HashMap<String, String> item = _data.get(i);
			for (int j = 0; j < GlobalData._taskData_all.size(); j++) {
				TaskData task = GlobalData._taskData_all.get(j);
				if (task.getOrderno() == item.get("order_id")) {
					if (task.getLatitude() != 0 && task.getLongitude() != 0) {
						update = true;
						double distance = getDistance(task.getLongitude(),
								task.getLatitude(), longitude, latitude);
						item.put("distance", new DecimalFormat("0.000")
								.format(distance) + "公里");
					}
					break;
				}
			}
		}
		if (update) {
			adapter.notifyDataSetChanged();
		}
	}

	// 平面近似计算两点间距离，单位公里
	public static double getDistance(double lng1, double lat1, double lng2,
			double lat2) {
		// Flat-plane approximation: the east-west distance is scaled by the cosine of the mean
		// latitude, then combined with the north-south distance by Pythagoras. Example: 0.01° of
		// longitude at latitude 30° gives 0.01 × π × 6371.229 / 180 × cos 30° ≈ 1.112 × 0.866 ≈
		// 0.963 km.
		return Math.hypot((lng2 - lng1) * Math.PI * EARTH_R
				* Math.cos((lat1 + lat2) / 2.0 * Math.PI / 180.0) / 180.0,
				(lat2 - lat1) * Math.PI * EARTH_R / 180.0);
	}

	public void addInfosOverlay(List<TaskData> list) {
		// Clears every overlay, including markers added earlier by geocode callbacks, before
		// drawing the chosen list.
		map.clear();
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.address);
		LatLng latLng = null;
		MarkerOptions option;
		Marker marker;
		for (TaskData itemData : list) {
			// Tasks still at 0/0 have not been geocoded and get no marker.
			if (itemData.getLatitude() == 0 && itemData.getLongitude() == 0) {
				continue;
			}
			latLng = new LatLng(itemData.getLatitude(),
					itemData.getLongitude());
			option = new MarkerOptions().position(latLng).icon(bitmap).zIndex(5);
			marker = (Marker) map.addOverlay(option);
			Bundle bundle = new Bundle();
			// Each marker carries its TaskData under "info", so whoever handles a marker tap can
			// recover the task.
			bundle.putSerializable("info", itemData);
			marker.setExtraInfo(bundle);
		}
		// The camera pans to the last marker placed and keeps the current zoom; with no located
		// tasks it stays put.
		if (latLng != null) {
			MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLng(latLng);
			map.setMapStatus(u2);
		}
	}
}
