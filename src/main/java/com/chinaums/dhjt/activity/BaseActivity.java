/*
 * Base activity for every screen. It brackets the lifecycle callbacks with ActivityMonitor
 * records, named by the concrete subclass, and offers shared UI helpers. These cover the title
 * bar, progress and hint dialogs, the privacy consent dialog, the version check and a root check.
 * Subclasses call these helpers after setContentView, because several of them look up views such
 * as page_title and button_scan in the subclass layout.
 */
package com.chinaums.dhjt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.VersionBean;
import com.chinaums.dhjt.utils.XGBUtil;
import com.jaeger.library.StatusBarUtil;
import com.welvilio.activity2.ActivityMonitor;

import java.io.File;

/**
 * 所有页面的基类
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Set to this in onCreate, so it is null until then.
     */
    protected Context context;

    // 性能监控：页面生命周期的起止由此报给ActivityMonitor(代替构建期插桩)
    private final ActivityMonitor monitor = ActivityMonitor.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getClass gives the concrete subclass, so each screen is recorded under its own name.
        // Subclasses do their own work after super.onCreate, so that work falls outside the
        // create/createEnd pair.
        monitor.recordCreate(getClass().getName());
        super.onCreate(savedInstanceState);
        context = this;
        monitor.recordCreateEnd(getClass().getName());
    }

    @Override
    protected void onStart() {
        monitor.recordStart(getClass().getName());
        super.onStart();
        monitor.recordStartEnd(getClass().getName());
    }

    @Override
    protected void onRestart() {
        monitor.recordRestart(getClass().getName());
        // Only the start of a restart is recorded; there is no matching end record.
        super.onRestart();
    }

    @Override
    protected void onResume() {
        monitor.recordResume(getClass().getName());
        super.onResume();
        monitor.recordResumeEnd(getClass().getName());
    }

    @Override
    protected void onPause() {
        monitor.recordPause(getClass().getName());
        super.onPause();
        monitor.recordPauseEnd(getClass().getName());
    }

    @Override
    protected void onStop() {
        monitor.recordStop(getClass().getName());
        super.onStop();
        monitor.recordStopEnd(getClass().getName());
    }

    @Override
    public void finish() {
        // Recorded before super.finish, so it is logged even when finish is triggered from a
        // dialog button.
        monitor.recordFinish(getClass().getName());
        super.finish();
    }

    /**
     * 设备是否已ROOT(存在su程序)
     */
    public boolean checkRoot() {
        // Returns true on the first su path that exists, and false only if none of them exists.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su",
                "/vendor/bin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 隐私政策提示：同意后执行onAgree，不同意则退出
     */
    public void showUpdatePrivateDialog(String title, String content, final Runnable onAgree) {
        // The dialog cannot be cancelled, so the user has to pick a button: agree runs onAgree,
        // and refuse finishes this activity.
        new AlertDialog.Builder(this).setTitle(title).setMessage(content).setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAgree.run();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    public void showDialog(String msg) {
        GlobalData.showHintDialog(this, msg);
    }

    public void showNetErrorDialog() {
        showDialog("网络连接失败，请检查网络。");
    }

    public void checkVersion(String keyID, String keyStr, XGBUtil.NewVersionListener listener) {
        // Compares against the installed version name; the result arrives through the listener.
        XGBUtil.checkVersion(keyID, keyStr, GlobalData.getVersionName(this), listener);
    }

    public void showUploadDialog(VersionBean versionBean) {
        // The button has no listener, so it only closes the dialog and starts no download.
        new AlertDialog.Builder(this).setTitle("版本更新")
                .setMessage("发现新版本：" + versionBean.newVersion)
                .setPositiveButton("确定", null).show();
    }

    /**
     * 扫码得到的单号，由需要的页面覆写
     */
    protected void setItemId(String itemId) {
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void setStatusTextLight() {
        StatusBarUtil.setLightMode(this);
    }

    /**
     * Because String is more specific than CharSequence, calls with a String pick this overload.
     * It writes to the layout's page_title view, not the window title, and needs that view to
     * exist.
     */
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.page_title)).setText(title);
    }

    public void setRightImg(int resId) {
        // Needs a button_scan view in the layout; the icon is hidden until this call sets it
        // visible.
        ImageView scan = (ImageView) findViewById(R.id.button_scan);
        scan.setImageResource(resId);
        scan.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        // Goes through the application-wide dialog, so it replaces any progress dialog that
        // another screen left showing.
        DHJTApplication.showProgress(this, "", "请稍候...");
    }

    public void hiddenProgress() {
        DHJTApplication.hideProgress();
    }

    public void back(View view) {
        // Public with a View parameter so layouts can bind it as an onClick handler.
        finish();
    }
}
