/*
 * Logs a user in and prepares the main screen. The account and password go with a fixed site name
 * to UmsUtil.login. A code 0 reply has its profile fields copied into both SharedPreferences and
 * GlobalData, payment flags derived from authList, and a MainPage menu model built from
 * "trans-info"; that model goes to MainActivity as a Parcelable extra. Stored credentials are read
 * in onStart by initData and written into the inputs in onResume. That relies on
 * SharedPrefrenceUtils.settings being assigned in onCreate, which the activity lifecycle runs
 * first. Back needs a second press within two seconds to close the screen.
 */
package com.chinaums.dhjt.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.model.ClientCallback;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.page.FunctionPage;
import com.chinaums.dhjt.model.page.InputView;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.dhjt.model.page.MainPage;
import com.chinaums.dhjt.utils.AgreementUtil;
import com.chinaums.dhjt.utils.CommonUtil;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.SharedPrefrenceUtils;
import com.chinaums.dhjt.utils.UmsUtil;
import com.tencent.bugly.beta.Beta;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    
    EditText shopNameEdt;
    EditText accountEdt;
    EditText passwordEdt;
    Button loginBtn;
    CheckBox rememberPwdChB;
    PackageInfo info;
    /**
     * Set from the checkbox at login and from the stored "remember_pwd" flag at start. It decides
     * what is saved after success and whether onResume refills the inputs.
     */
    private boolean isRememberPwd;
    /**
     * These three hold the submitted values at login and the stored ones after initData. onResume
     * writes them back into the inputs when remembering is on.
     */
    private String account;
    private String password;
    private String shopname;
    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long clickTime;
    private RadioGroup rg_type;
    private Intent intent;
    /**
     * Built only on a successful login, just before startMainActivity reads it.
     */
    private Bundle bundle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setBackgroundDrawable(null);
        initView();
        bindListener();
        // Asks the Bugly Beta SDK for an upgrade check each time the screen is created.
        Beta.checkUpgrade(false, false);
        // Must be assigned before initData in onStart reads the stored flag and credentials.
        SharedPrefrenceUtils.settings= this.getSharedPreferences("com.chinaums", MODE_PRIVATE);
        try {
            // If the package cannot be resolved, only the stack trace is printed and the version
            // label stays as laid out.
            tv_version.setText("当前版本："+this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_GIDS).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    private void startMainActivity() {
        intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void bindListener() {
        
        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the rb_shop choice shows the password row; every other choice hides it.
                if(checkedId == R.id.rb_shop){
                    findViewById(R.id.ll_pass).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.ll_pass).setVisibility(View.GONE);
                }
                
            }
        });
        
        //网点为空时，清空自动填充
        shopNameEdt.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clearing the site field also empties account and password. This fires for
                    // programmatic setText too, including the one in onResume.
                    if(TextUtils.isEmpty(s)) {
                        accountEdt.setText("");
                        passwordEdt.setText("");
                    }
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog is shown first, so every later exit path hides it: empty
                // input, success, network error and failure.
                DHJTApplication.showProgress(LoginActivity.this, "正在查询中","请稍候...");
                // The site name is fixed here instead of read from shopNameEdt. This value is what
                // gets saved and shown again when remembering is on.
                shopname = "nmgyz";
                account = accountEdt.getText().toString().trim();
                password = passwordEdt.getText().toString().trim();
                // Empty account or password only hides the progress dialog, with no message.
                if(TextUtils.isEmpty(account) || password.isEmpty()) {
                    DHJTApplication.hideProgress();
                    return;
                }

                String model = Build.VERSION.RELEASE;
                if(20 <= model.length()){
                    model = model.substring(0,20);
                }

                // Checkbox state is captured at click time, not when the reply arrives.
                if (rememberPwdChB != null && rememberPwdChB.isChecked()) {
                    isRememberPwd = true;
                } else {
                    isRememberPwd = false;
                }

                UmsUtil.getUtil().login(shopname, account, password,new ClientCallback() {
                    
                    @Override
                    public void success(String result) {
                        DHJTApplication.hideProgress();
                        MyLog.d("login", "login callback -- result" + result);
                        try {

                            if(("fail").equals(result)){
                                showDialog(new JSONObject(result).optString("msg"));
                                return;
                            }
                            JSONObject obj = new JSONObject(result);
                            // Code 0 is success; any other code shows the reply's "msg" in a
                            // dialog.
                            if (obj.getInt("code") == 0) {
                                // When remembering is off, stored credentials are overwritten with
                                // empty strings.
                                if (isRememberPwd) {
                                    CommonUtil.saveLoginData(true, shopname, account, password);
                                } else {
                                    CommonUtil.saveLoginData(false, "", "", "");
                                }

                                // 保存登录信息
                                SharedPrefrenceUtils.setStringValue("_name", obj.getString("name"));
                                // getString throws JSONException for a missing key. The catch
                                // below then shows the message and the main screen is not opened,
                                // but values written before the missing key stay saved.
                                SharedPrefrenceUtils.setStringValue("_employeeID", obj.getString("employeeid"));
                                SharedPrefrenceUtils.setStringValue("_mobile", obj.getString("mobile"));
                                SharedPrefrenceUtils.setStringValue("_siteID", obj.getString("siteid"));
                                SharedPrefrenceUtils.setStringValue("_siteName", obj.getString("sitename"));
                                SharedPrefrenceUtils.setStringValue("logisticsName", obj.getString("logisticsName"));
                                SharedPrefrenceUtils.setStringValue("authList", obj.getString("authList"));

                                // The same profile is also kept in GlobalData for the rest of this
                                // process. Only logo, versionUrl and versionName may be absent.
                                GlobalData._isLogined = true;
                                GlobalData._name = obj.getString("name");
                                GlobalData._employeeID = obj.getString("employeeid");
                                GlobalData._mobile = obj.getString("mobile");
                                GlobalData._siteID = obj.getString("siteid");
                                GlobalData._siteName = obj.getString("sitename");
                                GlobalData.logisticsName = obj.getString("logisticsName");
                                GlobalData.authList = obj.getString("authList");
                                GlobalData.logo = obj.optString("logo");
                                // A token ending in ";" found anywhere in authList turns the
                                // matching flag off. For example, "xj;CD;" clears _canPayByCash
                                // and _canPayByCard and leaves _canPayByQR and _canPayByCB true.
                                if(GlobalData.authList.contains("xj;")){
                                    GlobalData._canPayByCash = false;
                                }else{
                                    GlobalData._canPayByCash = true;
                                }
                                if(GlobalData.authList.contains("QR;")){
                                    GlobalData._canPayByQR = false;
                                }else{
                                    GlobalData._canPayByQR = true;
                                }
                                if(GlobalData.authList.contains("CD;")){
                                    GlobalData._canPayByCard = false;
                                }else{
                                    GlobalData._canPayByCard = true;
                                }
                                if(GlobalData.authList.contains("CB;")){
                                    GlobalData._canPayByCB = false;
                                }else{
                                    GlobalData._canPayByCB = true;
                                }
                                GlobalData._versionUrl = obj.optString("versionUrl");
                                GlobalData._versionCode = obj.optString("versionName");
                                // When shopid is present, termid must be present too, or getString
                                // throws and the catch shows the error.
                                if(obj.has("shopid")){//MPOS部分
                                    GlobalData._shopID_for_mpos = obj.getString("shopid");
                                    GlobalData._mobileID_for_mpos = obj.getString("termid");

                                    SharedPrefrenceUtils.setStringValue("_shopID_for_mpos", obj.getString("shopid"));
                                    SharedPrefrenceUtils.setStringValue("_mobileID_for_mpos", obj.getString("termid"));
                                }


                                MainPage mainPage = new MainPage();
                                if(obj.has("logo")){
                                    mainPage.setLogoUrl(obj.getString("logo"));
                                }
                                // Each key of "trans-info" becomes one menu item with that key as
                                // its id. Keys "04", "34" and "44" get specific icons; any other
                                // key keeps whatever icon MainMenuItem starts with.
                                if(obj.has("trans-info")){
                                    JSONObject infoObj = obj.getJSONObject("trans-info");
                                    Iterator<String> it= infoObj.keys();
                                    while (it.hasNext()) {
                                        String key = it.next();
                                        MainMenuItem mainMenuItem = new MainMenuItem();
                                        // A non-object value throws ClassCastException, which the
                                        // generic catch turns into an error dialog.
                                        JSONObject item = (JSONObject) infoObj.get(key);
                                        mainMenuItem.setMenuName(item.getString("lable"));
                                        mainMenuItem.setMenuId(key);
                                        if(key.equals("04")){
                                            mainMenuItem.setMenuIcon(R.drawable.send_a_sign);
                                        }else if(key.equals("34")){
                                            mainMenuItem.setMenuIcon(R.drawable.quick_receipt);
                                        }else if(key.equals("44")){
                                            mainMenuItem.setMenuIcon(R.drawable.more_sign);
                                        }
                                        // The page belongs to the menu item, so the input fields
                                        // added below go straight into its lists.
                                        FunctionPage page = mainMenuItem.getPage();
                                        page.setPageTitle(item.getString("lable"));
                                        // "fields" is required and "extra-fields" optional. Each
                                        // key becomes an InputView whose id is the key and whose
                                        // hint is its "lable".
                                        JSONObject normalFields = item.getJSONObject("fields");
                                        Iterator<String> normalIt = normalFields.keys();
                                        while (normalIt.hasNext()) {
                                            String nString = normalIt.next();
                                            InputView normalEditText = new InputView();
                                            JSONObject eItem = normalFields.getJSONObject(nString);
                                            normalEditText.setViewHint(eItem.getString("lable"));
                                            normalEditText.setViewId(nString);
                                            page.getNormalFields().add(normalEditText);
                                        }

                                        if(item.has("extra-fields")){
                                            JSONObject extraFields = item.getJSONObject("extra-fields");
                                            Iterator<String> extraIt = extraFields.keys();
                                            while (extraIt.hasNext()) {
                                                String nString = extraIt.next();
                                                InputView extraEditText = new InputView();
                                                JSONObject eItem = extraFields.getJSONObject(nString);
                                                extraEditText.setViewHint(eItem.getString("lable"));
                                                extraEditText.setViewId(nString);
                                                page.getExtraFields().add(extraEditText);
                                            }
                                        }
                                        mainPage.getMenuItems().add(mainMenuItem);
                                    }
                                }
                                bundle = new Bundle();
                                // MainActivity receives the model under the key "mainPage".
                                bundle.putParcelable("mainPage",mainPage);
                                startMainActivity();
                                // Finishing here means Back from the main screen does not return
                                // to login.
                                LoginActivity.this.finish();
                            } else {
                                showDialog(obj.getString("msg"));
                            }
                        }catch (Exception e){
                            // Any exception while handling the reply is logged and its message
                            // shown; the progress dialog was already hidden.
                            MyLog.log(e);
                            showDialog(e.getMessage());
                        }
                    }
                    
                    @Override
                    public void onNetError() {
                        DHJTApplication.hideProgress();
                        showNetErrorDialog();
                    }
                    
                    @Override
                    public void fail(String errMsg) {
                        DHJTApplication.hideProgress();
                        try {
                            // The error text may be JSON carrying "msg" or plain text; plain text
                            // is shown as it is.
                            showDialog(new JSONObject(errMsg).optString("msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialog(errMsg);
                        }
                    }
                });
            }
        });
    }

    private void initView() {

        shopNameEdt = (EditText)findViewById(R.id.input_shopname);
        accountEdt = (EditText) findViewById(R.id.input_username);
        passwordEdt = (EditText) findViewById(R.id.input_password);
        loginBtn = (Button) findViewById(R.id.button_login);
        rememberPwdChB = (CheckBox) findViewById(R.id.checkbox_rem_pwd);
        rg_type= (RadioGroup) findViewById(R.id.rg_type);
        // Must be found here, because onCreate writes the version text right after initView.
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_privacy = findViewById(R.id.tv_privacy);
        tv_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.showPage(LoginActivity.this, AgreementUtil.getAgreement(LoginActivity.this, AgreementUtil.TYPE.PRIVACY), "隐私政策");
            }
        });
    }
    
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Runs on every onStart, so stored values are reloaded whenever the screen becomes
        // visible. This replaces whatever an unsuccessful attempt left in the fields.
        initData();

    }

    private TextView tv_version;
    private View tv_privacy;

    @Override
    protected void onResume() {
        super.onResume();
        
        // 根据是否记住密码标志, 设置记住密码的状态
        rememberPwdChB.setChecked(isRememberPwd);
        if (isRememberPwd) {
            accountEdt.setText(account);
            passwordEdt.setText(password);
            // The site field is filled last; its watcher clears account and password if this value
            // is empty.
            shopNameEdt.setText(shopname);
        }
    }
    
    private void initData() {
        // 获取app的版本信息
        info = CommonUtil.getPackageInfo(this);
        // Marks the app as past its first launch every time this screen starts.
        SharedPrefrenceUtils.setBooleanValue("isFirst", false);
        isRememberPwd = SharedPrefrenceUtils.getBooleanValue("remember_pwd");
        account = SharedPrefrenceUtils.getStringValue(GlobalData.LocalDataName_AutoLoginAccount);
        password = SharedPrefrenceUtils.getStringValue(GlobalData.LocalDataName_AutoLoginPassword);
        shopname = SharedPrefrenceUtils.getStringValue(GlobalData.LocalDataName_AutoLoginShopName);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is routed to exit() instead of the default handling.
            exit();//退出系统
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void exit() {
        // E.g. a first press at t shows the hint and stores t. A second press at t+1500 ms
        // finishes the screen, while one at t+2500 ms shows the hint again and restarts the
        // window.
        if ((System.currentTimeMillis() - clickTime) > 2000) {
            Toast.makeText(this, "再按一次后退键退出程序", Toast.LENGTH_SHORT).show();
            clickTime = System.currentTimeMillis();
        } else {
            this.finish();
        }
    }
}
