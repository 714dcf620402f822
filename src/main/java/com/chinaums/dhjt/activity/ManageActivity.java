/*
 * The "My" screen, which leads to password change and the about page. The password entry is shown
 * only when the user's permission list holds code 28. After a successful password change, it
 * restarts the app at login in a fresh task.
 */
package com.chinaums.dhjt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;

import java.util.Arrays;

/**
 * 我的：修改密码、关于
 */
public class ManageActivity extends BaseActivity {

    /**
     * Request code that ties EditPasswordActivity's result back to onActivityResult.
     */
    private static final int EDIT_PASSWORD = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        setStatusTextLight();
        setTitle("我的");
        // 修改密码需有权限码 28
        if (GlobalData.authList == null || !Arrays.asList(GlobalData.authList.split(";")).contains("28")) {
            // The list is split on ";" and whole tokens are compared: "3;28" keeps the entry, but
            // "3;280" hides it.
            findViewById(R.id.tv_edit_password).setVisibility(View.GONE);
        }
    }

    public void click(View v) {
        if (v.getId() == R.id.tv_edit_password) {
            startActivityForResult(new Intent(this, EditPasswordActivity.class), EDIT_PASSWORD);
        } else if (v.getId() == R.id.tv_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 密码已修改(EditPasswordActivity 返回 100)，须用新密码重新登录
        if (requestCode == EDIT_PASSWORD && resultCode == 100) {
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back cannot
            // return to a screen from the old session.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
