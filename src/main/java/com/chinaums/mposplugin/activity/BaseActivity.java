/*
 * Base activity that ends the process when MyApplication reports it is not ready. It keeps
 * mStateSaved so that back presses and key events are swallowed after onSaveInstanceState or
 * onStop, until onStart or onResume clears the flag. Dialog helpers pass prompts to DialogUtils.
 */
package com.chinaums.mposplugin.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.app.MyApplication;

public abstract class BaseActivity extends Activity {
    private boolean mStateSaved;

    @Override
    protected void onCreate(Bundle bundle) {
        // Runs before super.onCreate, so an app that is not ready finishes and exits before any
        // setup.
        doCrashDetection();
        super.onCreate(bundle);
        mStateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Below Honeycomb the flag is not set here; only onStop sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mStateSaved = true;
        }
    }

    protected void doCrashDetection() {
        if (!MyApplication.isReady()) {
            finish();
            MyApplication.exitProcess(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStateSaved = false;
    }

    @Override
    protected void onResume() {
        doCrashDetection();
        super.onResume();
        mStateSaved = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStateSaved = true;
    }

    @Override
    public void onBackPressed() {
        // While state is saved, back presses are dropped rather than running the default
        // navigation.
        if (!mStateSaved) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!mStateSaved) {
            return super.onKeyDown(keyCode, event);
        } else {
            // Returning true reports the key as consumed, so default handling is skipped.
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void setHelpImage(int resId) {
    }

    protected void showDialog(String content, Runnable task) {
        DialogUtils.showPrompt(this, content, task);
    }

    protected void showDialog(int content, Runnable task) {
        DialogUtils.showPrompt(this, content, task);
    }

    protected void showMsgAndFinish(String content) {
        DialogUtils.showPrompt(this, content, new Runnable() {

            @Override
            public void run() {
                finish();
            }
        });
    }

    protected void showMsgAndFinish(int content) {
        // Turns the resource id into a string first, then follows the String overload.
        showMsgAndFinish(MyApplication.getAppString(content));
    }
}
