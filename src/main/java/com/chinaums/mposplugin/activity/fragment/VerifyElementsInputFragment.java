/*
 * Collects the verification values the merchant requires (name, ID number, phone), checks them,
 * and moves on to the card swipe page. onActivityCreated sizes the button row and builds one input
 * row for each element whose isVaild is "1", except acctNo. It then attaches a shared TextWatcher
 * that enables the confirm button only while every required field is non-empty. onClick stores the
 * entered texts in merchantInfo.verifyElementsMap, validates each one with a regex or PluginUtils,
 * and switches to page_swipe_card. Back and the title close both go through cancelVerify, which
 * finishes with a cancel result. Rows are found again by their tag, which is the element name, so
 * the rows must exist before the listeners are attached.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.VerifyElements;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.dhjt.view.textview.ClearEditText;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 验证要素输入页面
 */

public class VerifyElementsInputFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the generated rows. Each ClearEditText in it is tagged with its element name, which is
     * how the watcher and onClick find it.
     */
    private LinearLayout elementContainer;
    private Button confirmButton;
    private TextWatcher textWatcher;
    private LinearLayout buttonContainer;
    private MerchantInfo merchantInfo;
    private TransactionInfo transactionInfo;
    /**
     * Debounce flag for the confirm button: a click clears it, and a Timer sets it again 1500 ms
     * later on the timer's own thread.
     */
    private boolean clickEnabled = true;

    /**
     * The three per-field flags start true, so the confirm button's state only changes after the
     * first text edit; inputValid is the AND of all three.
     */
    private boolean inputValid = false;
    private boolean acctNameValid = true;
    private boolean certNoValid = true;
    private boolean phoneValid = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_elements_input, container, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key cancels the whole verification instead of popping a page, and returning
            // true consumes the event.
            cancelVerify();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //title左边的叉号
    @Override
    public boolean onTitleClose() {
        cancelVerify();
        return true;
    }

    @Override
    protected String getTitle() {
        return MyApplication.getAppString(R.string.umsmpospi_authentication);
    }

    @Override
    protected void initView(View view) {
        confirmButton = ((Button) view.findViewById(R.id.confirm));
        buttonContainer = (LinearLayout) view.findViewById(R.id.btn_container);
        elementContainer = (LinearLayout) view.findViewById(R.id.container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects a TransactionInfo under "TransactionInfo" in the arguments; onClick forwards it
        // unchanged to the swipe page.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        adjustButtonHeight();
        // initElementViews must run before the listeners below, because it loads merchantInfo from
        // SessionStore and creates the tagged fields they look up.
        initElementViews(transactionInfo);
        confirmButton.setOnClickListener(this);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-checks every valid element, not just the edited field, so the
                // result never depends on which field changed. Only emptiness is tested here; the
                // format checks wait for onClick.
                for (VerifyElements element : merchantInfo.verifyElementsList) {
                    if ("1".equals(element.isVaild)) {
                        ClearEditText clearEditText = (ClearEditText) elementContainer.findViewWithTag(element.name);
                        if ("acctName".equals(element.name)) {
                            if (clearEditText.getText().toString().length() > 0)
                                acctNameValid = true;
                            else
                                acctNameValid = false;
                        }
                        if ("certNo".equals(element.name)) {
                            if (clearEditText.getText().toString().length() > 0)
                                certNoValid = true;
                            else
                                certNoValid = false;
                        }
                        if ("phone".equals(element.name)) {
                            if (clearEditText.getText().toString().length() > 0)
                                phoneValid = true;
                            else
                                phoneValid = false;
                        }
                    }
                    LogUtil2.debug("textWatcher =" + element.value);
                    LogUtil2.debug("textWatcher1 =" + acctNameValid + certNoValid + phoneValid);
                }
                // Example: name filled, ID empty and phone filled give true && false && true, so
                // the button is disabled.
                inputValid = (acctNameValid && certNoValid && phoneValid) ? true : false;
                if (inputValid) {
                    confirmButton.setEnabled(true);

                } else {
                    confirmButton.setEnabled(false);
                }

            }
        };
        // The same filter as in initElementViews (isVaild "1" and not acctNo) picks the fields to
        // watch, so every watched tag has a row.
        for (VerifyElements element : merchantInfo.verifyElementsList) {
            if ("1".equals(element.isVaild) && !"acctNo".equals(element.name)) {
                ClearEditText clearEditText = (ClearEditText) elementContainer.findViewWithTag(element.name);
                clearEditText.addTextChangedListener(textWatcher);
            }
        }
    }

    private void initElementViews(TransactionInfo info) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Row height is a share of the screen height: 9.23% in landscape and 6.83% in portrait.
        // For example, a 1080 px tall landscape screen gives (int)99.684 = 99 px, and a 1920 px
        // portrait screen gives 131 px.
        if (ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) { // 若为横屏。
            layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.0923);
        } else {
            layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.0683);
        }

        // merchantInfo is assigned here, and the watcher and onClick read it afterwards.
        merchantInfo = SessionStore.getMerchantInfo();

        List<VerifyElements> elementsList = merchantInfo.verifyElementsList;
        // Collections.sort reorders the session's list in place using VerifyElements' natural
        // order, so rows are laid out, and later iterated, in that order.
        Collections.sort(elementsList);


        for (VerifyElements elements : elementsList) {
            if ("1".equals(elements.isVaild) && !"acctNo".equals(elements.name)) {
                LogUtil2.debug("name =" + elements.value);
                // acctNo never gets an input row, even when it is marked valid.
                addElementItem(elementContainer, elements, layoutParams);
            }
        }
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * 调整按钮高度占比。
     */
    private void adjustButtonHeight() {
        // The confirm button's container uses the same height rule as the input rows.
        ViewGroup.LayoutParams params = buttonContainer.getLayoutParams();
        if (ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) { // 若为横屏。
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0923);
        } else {
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0683);
        }
        buttonContainer.setLayoutParams(params);
    }

    /**
     * 取消刷卡
     */
    public void cancelVerify() {

        // A new TransactionInfo with transactionType 2 replaces the current one; only its type and
        // resultDesc feed the result bundle and the response JSON.
        transactionInfo = new TransactionInfo();
        transactionInfo.transactionType = 2;
        transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard);
        Bundle result = TransactionResultBundles.createResultBundle(transactionInfo);
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        String resultJson = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null,
                Const.MAIN.BUSNESS_ERROR.getCode(),
                Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(),
                MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
        // The response JSON carries BUSNESS_ERROR with CANCEL_BACK and the revoke-swipe text, and
        // it is added to the bundle from createResultBundle before finishing.
        result.putString("ums_response", resultJson);
        finishWithResult(result);

    }

    private void addElementItem(LinearLayout parent, VerifyElements element, ViewGroup.LayoutParams layoutParams) {
        // The item layout must put the label at child 0 and the ClearEditText at child 2; any
        // other arrangement would make these casts fail.
        LinearLayout item = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.umsmpospi_elements_input_item, null);
        TextView textView = (TextView) item.getChildAt(0);
        ClearEditText clearEditText = (ClearEditText) item.getChildAt(2);
        // The tag links this field to its element name for later findViewWithTag lookups.
        clearEditText.setTag(element.name);
        if ("certNo".equals(element.name)) {
            textView.setText("身份证号");
            clearEditText.setHint(R.string.umsmpospi_authentication_id_hint);
            clearEditText.setLines(1);
            clearEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
            // The length is capped at 18, the longest form isValidCertNo accepts.
            clearEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        }
        if ("phone".equals(element.name)) {
            textView.setText("手机号");
            clearEditText.setHint(R.string.umsmpospi_phone_hint);
            clearEditText.setLines(1);
            clearEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            // Phone input is capped at 11 characters; the format check is left to
            // PluginUtils.isValidPhoneNumber.
            clearEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        }
        if ("acctName".equals(element.name)) {
            textView.setText("姓名");
            clearEditText.setHint(R.string.umsmpospi_acctName_hint);
            clearEditText.setLines(1);
            // Names get no length filter here; instead, isValidName limits each part to 30
            // characters.
            clearEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        }
        // Pads and phones use different dimension resources, applied in pixels to both the label
        // and the field.
        if (AppConfig.isPad) {
            float textSize = MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_pad_nomal_size);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            clearEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            float textSize = MyApplication.getAppContext().getResources().getDimension(R.dimen.umsmpospi_normal_text_size);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            clearEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        item.setLayoutParams(layoutParams);

        parent.addView(item);

        // An empty TextView 15 px tall spaces the rows apart.
        TextView divider = new TextView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 15);
        divider.setLayoutParams(params);
        parent.addView(divider);
    }

    @Override
    public void onClick(View v) {
        // Taps within 1500 ms of an accepted tap are ignored, and that includes taps after a
        // failed validation.
        if (!clickEnabled)
            return;
        clickEnabled = false;
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        };
        timer.schedule(timerTask, 1500);

        for (VerifyElements element : merchantInfo.verifyElementsList) {
            if ("1".equals(element.isVaild) && !"acctNo".equals(element.name)) {
                ClearEditText clearEditText = (ClearEditText) elementContainer.findViewWithTag(element.name);
                // Each value is stored in verifyElementsMap before it is checked, so a failing
                // field and those before it are still saved. The loop stops at the first invalid
                // field and shows only that field's prompt.
                merchantInfo.verifyElementsMap.put(element.name, clearEditText.getText().toString());
                if ("acctName".equals(element.name)) {
                    if (!isValidName(clearEditText.getText().toString())) {
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_acctName_prompt), getPageName());
                        return;
                    }
                }
                if ("certNo".equals(element.name)) {
                    if (!isValidCertNo(clearEditText.getText().toString())) {
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_authentication_id_prompt), getPageName());
                        return;
                    }
                }
                if ("phone".equals(element.name)) {
                    if (!isValidPhone(clearEditText.getText().toString())) {
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_phone_prompt), getPageName());
                        return;
                    }
                }
            }
        }

        // This is reached only when every shown field passes; the unchanged TransactionInfo is put
        // back into the arguments for the swipe page.
        arguments.putParcelable("TransactionInfo", transactionInfo);
        switchPage("page_swipe_card", arguments, PageSwitcherConst.AnimType.NONE);
    }

    private boolean isValidName(String name) {
        // Accepts two to thirty Han characters (U+4E00 to U+9FA5), optionally followed by groups
        // of a middle dot and one to thirty more. A three-character Han name matches, while Latin
        // letters or a single character do not.
        String reg = "[\u4e00-\u9fa5]{2,30}(?:·[\u4e00-\u9fa5]{1,30})*";
        return Pattern.matches(reg, name);
    }

    private boolean isValidPhone(String phone) {
        return PluginUtils.isValidPhoneNumber(phone);
    }

    private boolean isValidCertNo(String certNo) {
        // Accepts 15 digits, 18 digits, or 17 digits ending in X or x. matches() requires the
        // whole string to fit, so 16 digits fail.
        String reg = "\\d{15}|\\d{18}|\\d{17}(X|x)";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(certNo);
        return matcher.matches();
    }

}
