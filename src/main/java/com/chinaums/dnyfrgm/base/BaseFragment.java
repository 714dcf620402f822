/*
 * The activity reference is set in onAttach and the arguments in onCreate, so neither is usable
 * before those callbacks. Whenever a page becomes visible, on resume while not hidden or when it
 * is unhidden, showPage tells the host the current page by its tag and sets the title from
 * getTitle. Confirm dialogs go through the host, while loading, prompt, toast and requests go
 * straight to DialogUtils and NetManager.
 */
package com.chinaums.dnyfrgm.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.NetworkCallback;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;

/**
 * 插件页面基类：页面参数、页面切换、结果返回、对话框与网络请求都经由宿主 UmsMposActivity
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    protected Bundle arguments;

    /** 页面 id：宿主以它作为 Fragment 的 tag */
    protected String getPageName() {
        return getTag();
    }

    protected UmsMposActivity getHostActivity() {
        // The hosting activity must be a UmsMposActivity; any other activity fails this cast with
        // ClassCastException.
        return (UmsMposActivity) activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never null afterwards; pages opened without arguments get an empty Bundle.
        arguments = getArguments() != null ? getArguments() : new Bundle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses build their views in initView, which runs once the fragment's view exists.
        initView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page added while hidden skips this and is applied later through onHiddenChanged.
        if (!isHidden()) {
            showPage();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showPage();
        }
    }

    private void showPage() {
        // The host is told which page is current before the title is changed.
        getHostActivity().applyPage(getPageName());
        setTitle(getTitle());
    }

    protected void initView(View view) {
    }

    protected String getTitle() {
        return "";
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These hooks return false, and isBackEnabled true, unless a page overrides them.
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onTitleClose() {
        return false;
    }

    public boolean isBackEnabled() {
        return true;
    }

    protected void setTitle(String title) {
        activity.setTitle(title);
    }

    protected void updateTitleBar(boolean hideBack, String pageName) {
        getHostActivity().setBackVisible(!hideBack);
    }

    protected void switchPage(String pageId, Bundle bundle, PageSwitcherConst.AnimType animType) {
        switchPage(pageId, bundle, animType, false);
    }

    protected void switchPage(String pageId, Bundle bundle, PageSwitcherConst.AnimType animType, boolean closeCurrent) {
        // Switching, going back and returning results are all carried out by the host activity.
        getHostActivity().switchPage(pageId, bundle, closeCurrent);
    }

    /**
     * 下一页的参数：本页参数加上按给定交易类型设好的交易信息
     */
    protected Bundle buildTransactionBundle(Bundle args, TransactionInfo info, int transactionType) {
        // Copies the caller's arguments into a new Bundle, but sets transactionType on the passed
        // info itself, so the caller's object changes too.
        Bundle bundle = new Bundle(args);
        info.transactionType = transactionType;
        bundle.putParcelable("TransactionInfo", info);
        return bundle;
    }

    protected void goBack() {
        getHostActivity().goBack();
    }

    protected void finishWithResult(Bundle result) {
        getHostActivity().returnResult(result);
    }

    protected void sendRequest(BaseRequest request, NetManager.TIMEOUT timeout, Class<? extends BaseResponse> responseClass,
                               boolean showLoading, NetworkCallback callback) {
        NetManager.sendRequest(activity, request, timeout, responseClass, showLoading, callback);
    }

    protected void showLoading(String message, boolean cancelable, String pageName) {
        DialogUtils.showLoading(activity, message, cancelable);
    }

    protected void showMessage(String message, String pageName) {
        DialogUtils.showPrompt(activity, message, null);
    }

    protected void showToast(String message, String pageName) {
        DialogUtils.showToast(activity, message);
    }

    protected void showConfirmDialog(String message, String confirmLabel, String cancelLabel,
                                     Runnable confirmCallback, Runnable cancelCallback, String pageName) {
        getHostActivity().showConfirmDialog(message, confirmLabel, cancelLabel, confirmCallback, cancelCallback, pageName);
    }
}
