/*
 * Home screen of the app. It looks up its views, attaches one shared click listener to three menu
 * grids, and fills an advertising banner from GlobalData.adInfo. It then builds the grids from the
 * semicolon-separated permission codes in GlobalData.authList, merged with the items of the
 * MainPage passed in the launching intent. Each code is sorted into the pay, query or other grid
 * by initMenus, turned into a MainMenuItem by addMenu, and, when tapped, routed by menu id to a
 * feature activity. It also starts update checks, receives EventBus events on the main thread
 * between onCreate and onDestroy, and exits only on a second back press within two seconds.
 */
package com.chinaums.dhjt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.adapter.MenuAdapter;
import com.chinaums.dhjt.beans.EventBean;
import com.chinaums.dhjt.beans.VersionBean;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.dhjt.model.page.MainPage;
import com.chinaums.dhjt.utils.AmountFormat;
import com.chinaums.dhjt.utils.VersionUtil;
import com.chinaums.dhjt.utils.XGBUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.beta.Beta;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*****************************************
 * 功    能：主界面
 *****************************************/
public class MainActivity extends BaseActivity {
    //主页用
    private GridView home_gridView;

    private ImageView activity_homes_logo_iv;
    private Banner banner;

    private GridView query_gridView;

    private GridView other_gridView;

    private View ll_other, ll_pay, ll_query;
    //主页用
    private MenuAdapter homeAdapter;

    private MenuAdapter queryAdapter;

    private MenuAdapter otherAdapter;

    //主页用
    private ArrayList<MainMenuItem> homeMenuItems;

    private ArrayList<MainMenuItem> otherMenuItems;

    private ArrayList<MainMenuItem> queryMenuItems;

    private MainPage mainPage;

    private boolean jumpThisVersion;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press always shows the toast.
     */
    private long clickTime;
    private String displayStr = "";
    /**
     * The single cancel item built by addMenu; it serves as the guard against adding cancel twice,
     * and initMenus later moves it to the end of the home list.
     */
    private MainMenuItem returnItem;
    /**
     * Set once the statistics item is added, so codes 97 and 99 together still yield only one
     * item.
     */
    private boolean addedTJ;


        /**
         * Permission codes as they appear in GlobalData.authList. initMenus joins them with ';' to
         * pick a grid, and addMenu maps each to a menu id that is not always the code itself (97
         * and 99 become tj; 06, 36 and 46 become cx).
         */
        private final String QueryOrder = "04";//派件签收
        private final String QuickQuery = "34";//快速签收
    private final String MergeOrder = "44";// 合单签收
    private final String Problem = "05";// 问题件
    private final String Task = "rw";// 任务
    private final String Statistics1 = "97";// 统计
    private final String Statistics2 = "99";// 统计
    private final String Cancel06 = "06";// 消费撤销
    private final String Cancel36 = "36";// 消费撤销
    private final String Cancel46 = "46";// 消费撤销
    private final String Banlance = "ye";// 余额查询
    private final String Reprint = "rp";// 重打签购单
    private final String Represen = "92";// 代付
    private final String EditPass = "28";// 修改用户密码

    /**
     * 初始化布局
     *
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homes);

        Beta.checkUpgrade(false, false);
        // findViews must run first, because bindListener, initBar and initMenus all dereference
        // the view fields it fills.
        findViews();
        bindListener();
        initBar();
        initMenus();
        // Registered once here; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // Update check with a listener: a new version opens showUploadDialog, and errors are
        // ignored.
        checkVersion("蒙邮App", "YOUR_APP_SECRET", new XGBUtil.NewVersionListener() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onNewVersion(VersionBean versionBean) {
                showUploadDialog(versionBean);
            }
        });
        VersionUtil.getVersionInfo(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so the view changes below are allowed; event types other than
     * 1, 2 and 3 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInit(EventBean eventBean) {
        if(eventBean.type == 1){
            // Binds the push alias to the logged-in employee id, so that pushes can target this
            // user.
            PushManager.getInstance().bindAlias(getApplicationContext(), GlobalData._employeeID);
        }else if(eventBean.type == 2){
            ImageView myButton = findViewById(R.id.activity_main_my);
            // Tints the my button with a partly transparent white.
            myButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#88ffffff")));
        }else if(eventBean.type == 3){
            AmountFormat amountFormat = new AmountFormat();
            // Passes the amount carried by the event to AmountFormat.play with the application
            // context.
            amountFormat.play(getApplication(),eventBean.num);
        }
    }

    // 获取主页控件
    private void findViews() {
        home_gridView = (GridView) findViewById(R.id.home_gridView);
        query_gridView = (GridView) findViewById(R.id.query_gridView);
        other_gridView = (GridView) findViewById(R.id.other_gridView);
        activity_homes_logo_iv = (ImageView) findViewById(R.id.activity_homes_logo_iv);
        ll_other = findViewById(R.id.ll_other);
        banner = findViewById(R.id.banner);
        ll_pay = findViewById(R.id.ll_pay);
        ll_query = findViewById(R.id.ll_query);
    }

    /**
     * Handles the my button and the company name or logo; the last two open a dialog showing the
     * merchant label, site name, site id, user name, employee id and role label from GlobalData.
     */
    public void click(View v) {
        if (v.getId() == R.id.activity_main_my) {
            startActivity(new Intent(this, ManageActivity.class));
        } else if (v.getId() == R.id.physicsCompanyName
                || v.getId() == R.id.activity_homes_logo_iv) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            // The title feature must be requested before show(), which creates the dialog's window
            // layout.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            Window window = dialog.getWindow();
            // The content is set after show(), so it replaces the layout AlertDialog installed
            // there with dialog_home.
            window.setContentView(R.layout.dialog_home);
            TextView text0 = window.findViewById(R.id.text0);
            text0.setText("物流商户");
            TextView text1 = window.findViewById(R.id.text1);
            text1.setText(GlobalData._siteName);
            TextView text2 = window.findViewById(R.id.text2);
            text2.setText(GlobalData._siteID);
            TextView text3 = window.findViewById(R.id.text3);
            text3.setText(GlobalData._name);
            TextView text4 = window.findViewById(R.id.text4);
            text4.setText(GlobalData._employeeID);
            TextView text5 = window.findViewById(R.id.text5);
            text5.setText("员工");
        }
    }

    private void initBar() {
        // With no ad data the banner is left unconfigured and never started.
        if (GlobalData.adInfo == null) {
            return;
        }
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {

                // 每项为包含图片地址(img)和跳转链接(link)的Map
                Map<String, String> objectMap = (Map<String, String>) path;

                // Each banner entry is a map parsed in initBar below; either key may be absent,
                // which leaves img or link null.
                final String img = objectMap.get("img");
                final String link = objectMap.get("link");
                Picasso.with(context).load(img).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Entries without a link show the image but do nothing when tapped.
                        if (!TextUtils.isEmpty(link)) {
                            showWebViewDialog(link);
                        }
                    }
                });
            }
        });
        banner.setBannerAnimation(Transformer.ZoomOutSlide);
        // Slides advance every 5000 ms.
        banner.setDelayTime(5000);
        Gson gson = new Gson();
        // adInfo's string form must be a JSON array of objects with string values, for example
        // [{"img": ..., "link": ...}]; each object becomes one slide.
        List<Map<String, String>> o = gson.fromJson(GlobalData.adInfo.toString(), new TypeToken<List<Map<String, String>>>() {
        }.getType());
        banner.setImages(o);
        // start() comes after setImages so the banner has its entries when it begins.
        banner.start();
    }

    private void showWebViewDialog(String link) {
        // Opens the link in WebViewActivity with an empty third argument.
        WebViewActivity.showPage(this,link,"");
    }

    // 初始化首页信息
    private void initMenus() {
        Intent intent = getIntent();
        // Items from this MainPage override the default names in addMenu; addMenu reads it for
        // codes 04, 34 and 44.
        mainPage = intent.getParcelableExtra("mainPage");
        homeMenuItems = new ArrayList<>();
        queryMenuItems = new ArrayList<>();
        otherMenuItems = new ArrayList<>();
        // Without permissions the user is sent to login and this screen closes; returning here
        // leaves every grid without an adapter.
        if(GlobalData.authList == null){
            startActivity(new Intent(this,LoginActivity.class));
            finish();
            return;
        }
        if(!TextUtils.isEmpty(GlobalData.logo)){
            // The bundled login logo is shown while the logo loads and if it fails.
            Picasso.with(this).load(GlobalData.logo).error(R.drawable.login_logo).placeholder(R.drawable.login_logo).fit().into(activity_homes_logo_iv);
        }
        TextView textView = findViewById(R.id.physicsCompanyName);
        textView.setText(GlobalData.logisticsName);
        // Example: "04;97;99;06" gives four codes. The two statistics codes collapse into one tj
        // item, and 06 becomes cx.
        String[] s = GlobalData.authList.split(";");

        for (String menu : s) {

            // Membership is tested with a substring search of the code in the semicolon-joined
            // group string, so "04" matches the first group. A code in no group, such as 28, is
            // dropped.
            if ((QueryOrder + ";" + QuickQuery + ";" + MergeOrder + ";" + Cancel06 + ";" + Cancel36 + ";" + Cancel46 + ";").contains(menu)){
                // The pay and query sections are only ever made visible here, never hidden, so
                // they keep their layout visibility when empty.
                ll_pay.setVisibility(View.VISIBLE);
                addMenu(menu, homeMenuItems);
            }else if((Statistics1 + ";" + Statistics2 + ";" + Problem + ";" + Banlance+ ";" + Reprint+";").contains(menu)){
                ll_query.setVisibility(View.VISIBLE);
                addMenu(menu, queryMenuItems);
            }else if((Task + ";" + Represen +";").contains(menu)){
                // The other section has no toggle here; its visibility is set after the loop from
                // the list size.
                addMenu(menu, otherMenuItems);
            }
        }

        homeAdapter = new MenuAdapter(this, homeMenuItems);
        queryAdapter = new MenuAdapter(this,queryMenuItems);
        otherAdapter = new MenuAdapter(this, otherMenuItems);
        // Each grid gets its own adapter over the list built above.
        home_gridView.setAdapter(homeAdapter);
        query_gridView.setAdapter(queryAdapter);
        other_gridView.setAdapter(otherAdapter);
        homeAdapter.notifyDataSetChanged();
        queryAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
        if(otherMenuItems != null && otherMenuItems.size() > 0){
            ll_other.setVisibility(View.VISIBLE);
        }else {
            ll_other.setVisibility(View.GONE);
        }

        // Moves the cancel item to the end of the home list. With codes "06;04" the list goes from
        // [cx, 04] to [04, cx].
        if(returnItem != null){
            homeMenuItems.remove(returnItem);
            homeMenuItems.add(returnItem);
        }
    }

    /**
     * Builds the menu item for one permission code and appends it to menuItems. The 04 branch also
     * writes straight into queryMenuItems, whatever list is passed in.
     */
    private void addMenu(String menu,ArrayList<MainMenuItem> menuItems) {
        // For the three sign-in codes, a probe item carrying only the code is built first.
        if (QueryOrder.equals(menu) || QuickQuery.equals(menu)||MergeOrder.equals(menu)) {
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.problem);
            mainMenuItem.setMenuId(menu);
            if (QueryOrder.equals(menu)) {
                // contains and indexOf match through MainMenuItem.equals; on a match, MainPage's
                // own item, with its name, icon and page, replaces the probe.
                if (mainPage.getMenuItems().contains(mainMenuItem)) {
                    MainMenuItem item = mainPage.getMenuItems().get(mainPage.getMenuItems().indexOf(
                            mainMenuItem));
                    mainMenuItem = item;
                    // A matched 04 also adds a waybill-query item to the query grid that shares
                    // the sign-in item's page. ItemOnClick opens it in the same activity with the
                    // query flag set.
                    MainMenuItem mainMenuItemYDCX = new MainMenuItem();
                    mainMenuItemYDCX.setMenuIcon(R.drawable.query_ico);
                    mainMenuItemYDCX.setMenuName("运单查询");
                    mainMenuItemYDCX.setMenuId("ydcx");
                    mainMenuItemYDCX.setPage(mainMenuItem.getPage());
                    queryMenuItems.add(mainMenuItemYDCX);
                } else {
                    // With no MainPage match, the probe keeps the problem icon and gets a default
                    // name and no page.
                    mainMenuItem.setMenuName("派件签收");
                }
            } else if (QuickQuery.equals(menu)) {
                if (mainPage.getMenuItems().contains(mainMenuItem)) {
                    MainMenuItem item = mainPage.getMenuItems().get(mainPage.getMenuItems().indexOf(
                            mainMenuItem));
                    mainMenuItem = item;
                } else {
                    mainMenuItem.setMenuName("快速签收");

                }
            } else {
                if (mainPage.getMenuItems().contains(mainMenuItem)) {
                    MainMenuItem item = mainPage.getMenuItems().get(mainPage.getMenuItems().indexOf(
                            mainMenuItem));
                    mainMenuItem = item;

                } else {
                    mainMenuItem.setMenuName("合单签收");

                }
            }
            // The id is stamped again so the item from MainPage carries the permission code that
            // ItemOnClick compares against.
            mainMenuItem.setMenuId(menu);
            menuItems.add(mainMenuItem);
        } else if (Problem.equals(menu)) {
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.problem);
            mainMenuItem.setMenuName("问题件");
            mainMenuItem.setMenuId("05");
            menuItems.add(mainMenuItem);
        } else if (Task.equals(menu)) {
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.task);
            mainMenuItem.setMenuName("任务");
            mainMenuItem.setMenuId("rw");
            menuItems.add(mainMenuItem);
        } else if(Statistics1.equals(menu) || Statistics2.equals(menu)) {
            // Statistics is added once, no matter how many of 97 and 99 appear.
            if(addedTJ){
                return;
            }
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.statistics);
            mainMenuItem.setMenuName("统计");
            mainMenuItem.setMenuId("tj");
            menuItems.add(mainMenuItem);
            addedTJ = true;
        } else if (Cancel06.equals(menu)||Cancel36.equals(menu)||Cancel46.equals(menu)){
            // 06, 36 and 46 collapse into a single cancel item; later codes in the group return
            // early.
            if(returnItem != null){
                return;
            }
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.revoke);
            mainMenuItem.setMenuName("消费撤销");
            mainMenuItem.setMenuId("cx");
            menuItems.add(mainMenuItem);
            returnItem = mainMenuItem;
        }else if(Banlance.equals(menu)){
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.query_blance);
            mainMenuItem.setMenuName("余额查询");
            mainMenuItem.setMenuId("ye");
            menuItems.add(mainMenuItem);
        }else if(Reprint.equals(menu)){
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.reprint);
            mainMenuItem.setMenuName("重打签购单");
            mainMenuItem.setMenuId("rp");
            menuItems.add(mainMenuItem);
        }else if(Represen.equals(menu)){
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.reprint);
            mainMenuItem.setMenuName("代付");
            mainMenuItem.setMenuId("df");
            menuItems.add(mainMenuItem);
        }else if(EditPass.equals(menu)){
            MainMenuItem mainMenuItem = new MainMenuItem();
            mainMenuItem.setMenuIcon(R.drawable.reprint);
            mainMenuItem.setMenuName("修改密码");
            mainMenuItem.setMenuId("xg");
            menuItems.add(mainMenuItem);
        }
    }

    // 菜单项的点击事件
    private void bindListener() {
        // A single listener instance serves all three grids, since dispatch depends only on the
        // tapped item's menu id.
        ItemOnClick click = new ItemOnClick();
        home_gridView.setOnItemClickListener(
                click
        );
        query_gridView.setOnItemClickListener(
                click
        );
        other_gridView.setOnItemClickListener(
                click
        );
    }

    /**
     * Opens the activity for a tapped menu item, chosen by menu id. An id with no branch, such as
     * xg, does nothing. The intent and bundle fields are rebuilt on every click.
     */
    private class ItemOnClick implements AdapterView.OnItemClickListener {
        private Intent intent;
        private Bundle bundle;

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            // The item comes from the adapter of whichever grid was tapped.
            MainMenuItem menuItem = (MainMenuItem) arg0.getItemAtPosition(position);
            String menuItemId = menuItem.getMenuId();
            bundle = new Bundle();
            // Only the three sign-in flows attach this bundle; the item's page may be null when no
            // MainPage entry matched.
            bundle.putParcelable("functionPage", menuItem.getPage());
            bundle.putParcelable("item", menuItem);
            if (menuItemId.equals(QueryOrder) || menuItemId.equals("ydcx")) {// 派件签收
                intent = new Intent(MainActivity.this, SendASignActivity.class);
                intent.putExtra("Tag", "logistics");
                intent.putExtra("isPre", true);
                // The query flag is true only for the waybill-query item, which shares
                // SendASignActivity with code 04.
                intent.putExtra("query","ydcx".equals(menuItemId));
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (menuItemId.equals(QuickQuery)) { // 快速签收
                intent = new Intent(MainActivity.this, QuickReceiptActivity.class);
                intent.putExtra("Tag", "logistics");
                intent.putExtra("isPre", true);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (menuItemId.equals(MergeOrder)) {// 合单签收
                intent = new Intent(MainActivity.this, CombinationOrideActivity.class);
                intent.putExtra("Tag", "logistics");
                intent.putExtra("isPre", true);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (menuItemId.equals("cx")) {//消费撤销
                intent = new Intent(MainActivity.this, PayCancelActivity.class);
                startActivity(intent);
            } else if (menuItemId.equals("05")) {// 问题件
                intent = new Intent(MainActivity.this, ProblemItemActivity.class);
                startActivity(intent);
            } else if (menuItemId.equals("rw")) {
                intent = new Intent(MainActivity.this, TaskActivity.class);
                startActivity(intent);
            } else if (menuItemId.equals("tj")) {//统计
                intent = new Intent(MainActivity.this, StatTodayActivity.class);
                startActivity(intent);
            } else if (menuItemId.equals("rp")) {// 打印签购单
                intent = new Intent(MainActivity.this, RePrintActivity.class);
                startActivity(intent);
            }else if (menuItemId.equals(Banlance)) {//余额查询
                intent = new Intent(MainActivity.this, BalanceQueryActivity.class);
                startActivity(intent);
            }else if (menuItemId.equals("df")) {// 代付
                intent = new Intent(MainActivity.this, PrepareActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only on a second press within 2000 ms. A press at 10000 ms shows the toast and
        // stores 10000; a press at 11500 ms differs by 1500 and finishes, while one at 12500 ms
        // shows the toast again.
        if (System.currentTimeMillis() - clickTime > 2000) {
            Toast.makeText(this, "再按一次后退键退出程序", Toast.LENGTH_SHORT)
                    .show();
            clickTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }


}
