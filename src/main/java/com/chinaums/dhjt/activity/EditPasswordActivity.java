/*
 * Checks the old, new and repeated passwords, passes the old and new values through
 * MD5Tool.encode, and sends both to DHJTManager.editPassword. A reply with code 0 shows a toast,
 * sets result code 100 and closes the screen. Other codes show the server's "msg", and the error
 * callbacks show their message.
 */
package com.chinaums.dhjt.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.chinaums.commondhjt.model.EditpasswordCallback;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.MD5Tool;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.databinding.ActivityEditpasswordBinding;
import com.jaeger.library.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class EditPasswordActivity extends BaseActivity {
    private ActivityEditpasswordBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_editpassword);
        StatusBarUtil.setLightMode(this);
        setTitle("修改密码");
    }

    public void edit(View view) {
        // All three inputs are trimmed, so surrounding spaces are dropped before both the checks
        // and the encoding.
        final String oldPasswordStr = binding.etOld.getText().toString().trim();
        String newPasswordStr = binding.etNew.getText().toString().trim();
        String renewPasswordStr = binding.etRenew.getText().toString().trim();
        // The checks run in order and stop at the first failure: old empty, new empty, repeat
        // empty, then new and repeat differing.
        if (TextUtils.isEmpty(oldPasswordStr)) {
            toast("请输入原密码");
            return;
        }
        if (TextUtils.isEmpty(newPasswordStr)) {
            toast("请输入新密码");
            return;
        }
        if (TextUtils.isEmpty(renewPasswordStr)) {
            toast("请再次输入新密码");
            return;
        }
        if (!newPasswordStr.equals(renewPasswordStr)) {
            toast("两次密码输入不一致");
            return;
        }
        final String oldPassword = MD5Tool.encode(oldPasswordStr);
        final String newPassword = MD5Tool.encode(newPasswordStr);
        DHJTManager.getInstance().editPassword(oldPassword, newPassword, new EditpasswordCallback() {
            @Override
            public void onsuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    if (code == 0) {
                        toast("密码修改成功");
                        // The result code 100 is set before finish so that the launching screen
                        // receives it.
                        setResult(100);
                        finish();
                    } else {
                        toast(object.getString("msg"));
                    }

                } catch (JSONException e) {
                    // A reply that is not valid JSON or lacks "code" only prints the stack trace;
                    // no toast is shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                toast(msg);
            }

            @Override
            public void onNetError() {
                toast("网络连接失败，请检查网络。");
            }
        });

    }
}
