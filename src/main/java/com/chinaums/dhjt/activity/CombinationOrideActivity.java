/*
 * Lets the user collect several order numbers, typed, scanned or passed in, and query each one
 * through DHJTManager, keeping the accepted orders in parallel lists, a list-view table and a
 * running total held in GlobalData. Each add goes through getEditText, which rejects duplicate,
 * empty and over-30-character ids, and then quaryAndAdd, whose success callback appends the order
 * and raises the total. Once at least two orders are collected, the query button hands the
 * OrderInfo list to CombinationOrderDetailActivity. A RESULT_OK reply, or destroying the screen,
 * runs btnClear to reset the lists and the shared totals.
 */
package com.chinaums.dhjt.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.OrderInfo;
import com.chinaums.dhjt.model.page.FunctionPage;
import com.chinaums.dhjt.model.page.InputView;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.dhjt.service.FunctionPageHelper;
import org.apache.commons.collections4.CollectionUtils;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.utils.StateCheck;
import com.chinaums.dhjt.utils.UtilAndroid;
import com.chinaums.dhjt.utils.activity.CaptureActivity;
import com.chinaums.dhjt.view.textview.ClearEditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多单收款
 */
public class CombinationOrideActivity extends BaseActivity implements
        TextView.OnEditorActionListener, View.OnClickListener {
    protected static final String TAG = CombinationOrideActivity.class
            .getSimpleName();
    private LinearLayout contentLayout;
    private FunctionPageHelper pageHelper;
    private View backBtn, scanBtn, addBtn;
    private Button queryBtn;
    private TextView totalMoneyTxt, titleTv;
    private EditText itemIdEdt;
    private FunctionPage functionPage;
    private String itemId;
    /**
     * After initDefaultFields, normalFields always has at least one entry; fields is their union
     * with extraFields and is what gets hinted, read and sent with each query.
     */
    private List<InputView> normalFields, extraFields, fields;
    private ListView listView;
    /**
     * Holds one OrderInfo per accepted order, with its id, formatted amount and raw query reply;
     * it is the only order data passed to the detail screen.
     */
    private ArrayList<OrderInfo> list;
    /**
     * Accepted order ids in the order they were added; query() requires at least two of them
     * before moving on.
     */
    ArrayList<String> itemIdList = new ArrayList<>();
    /**
     * Per-order amount (money plus carriage), kept index-aligned with itemIdList.
     */
    ArrayList<BigDecimal> itemMoneyList = new ArrayList<>();
    /**
     * Snapshot of itemIdList, taken in next().
     */
    ArrayList<String> margeItems = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * Input of the last field on the page; its search key triggers the same add as the button.
     */
    private ClearEditText lastEdt;
    StringBuilder orderBuilder = new StringBuilder();
    /**
     * Accepted ids, each followed by a comma, for example "A1,B2,"; getEditText prefixes a comma
     * and searches for ",id," so that only whole ids match.
     */
    private StringBuilder heDanSB;
    private Intent intent;
    protected String receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combination_oride);
        getWindow().setBackgroundDrawable(null);
        initView();
        bindListener();
        heDanSB = new StringBuilder();
        list = new ArrayList<>();
        // The adapter is bound to mapList, which is initialised at its declaration and so already
        // exists here; each row reads the "order_id" and "money" keys.
        adapter = new SimpleAdapter(this, mapList, R.layout.list_item_signfor,
                new String[]{"order_id", "money"}, new int[]{R.id.order_id,
                R.id.money});
        listView.setAdapter(adapter);
        intent = new Intent(CombinationOrideActivity.this,
                CombinationOrderDetailActivity.class);
        intent.putExtra("Tag", getIntent().getStringExtra("Tag"));
        // The launching intent must carry a FunctionPage under "functionPage"; its field lists
        // decide which inputs the page shows.
        functionPage = (FunctionPage) getIntent().getExtras().get("functionPage");
        extraFields = functionPage.getExtraFields();
        normalFields = functionPage.getNormalFields();
        // Must run before the union and addViews so that a default id field exists when the page
        // is built and when normalFields.get(0) is read later.
        initDefaultFields();
        pageHelper = new FunctionPageHelper(CombinationOrideActivity.this, contentLayout, R.layout.layout_single_pay, R.id.edt_itemid, R.id.btn_search);
        fields = (List<InputView>) CollectionUtils.union(normalFields, extraFields);
        pageHelper.addViews(normalFields, extraFields);
        // Runs after addViews because it looks up the views that call created.
        initLoadView();
    }

    private void initDefaultFields() {
        // With no normal fields, a single "itemid" input is added, so the first normal field is
        // always the order-id input.
        if (CollectionUtils.isEmpty(normalFields)) {
            InputView view = new InputView();
            view.setViewHint(getResources().getString(R.string.input_item_id));
            view.setViewId("itemid");
            normalFields.add(view);
        }
    }

    private void initLoadView() {
        // The add button sits on the last row: the last extra field if there are any, otherwise
        // the last normal field.
        List<InputView> temList = CollectionUtils.isNotEmpty(extraFields) ? extraFields : normalFields;
        String lastId = temList.get(temList.size() - 1).getViewId();
        // Looked up under R.id.btn_search, so its clicks land in the btn_search case of onClick
        // and run getEditText.
        addBtn = getAddedButton(lastId);
        addBtn.setVisibility(View.VISIBLE);
        addBtn.setOnClickListener(this);

        // The first normal field is treated as the order-id input everywhere else, including scan
        // results, setItemId and the duplicate check.
        itemIdEdt = getAddedEditText(normalFields.get(0).getViewId());
        lastEdt = getAddedEditText(lastId);
        // The search key on the last input goes to onEditorAction, which clicks the add button.
        lastEdt.setOnEditorActionListener(this);
        lastEdt.setBackground(getResources().getDrawable(R.drawable.shape_input));

        // Every field gets a hint made from a fixed prefix and its own hint text.
        for (InputView view : fields) {
            ClearEditText editText = getAddedEditText(view.getViewId());
            editText.setHint("请输入您要查询的" + view.getViewHint());
        }
    }

    public View getAddedButton(String id) {
        return pageHelper.getView(R.id.btn_search, id);
    }

    /**
     * 获取 edt
     */
    private ClearEditText getAddedEditText(String viewId) {
        return (ClearEditText) pageHelper.getView(R.id.edt_itemid, viewId);
    }

    private void bindListener() {
        backBtn.setOnClickListener(this);
        queryBtn.setOnClickListener(this);
        scanBtn.setOnClickListener(this);
    }

    private void initView() {
        GlobalData.isPre = true;
        String tag = getIntent().getStringExtra("Tag");
        // Defaults to true when the launching intent has no "isPre" extra.
        GlobalData.isPre = getIntent().getBooleanExtra("isPre", true);
        backBtn = findViewById(R.id.button_back);
        titleTv = (TextView) findViewById(R.id.page_title);
        totalMoneyTxt = (TextView) findViewById(R.id.total_money);
        listView = (ListView) findViewById(R.id.items);
        queryBtn = (Button) findViewById(R.id.button_query);
        scanBtn = findViewById(R.id.button_scan);
        // The launching intent must carry a "Tag" extra, because it is compared here without a
        // null check.
        if (tag.equals("Amazon")) {
            titleTv.setText("多笔收款");
            // the item id field is only created later in initLoadView
            if (itemIdEdt != null) {
                itemIdEdt.setHint("请输入单号");
            }
        }
        contentLayout = (LinearLayout) findViewById(R.id.activity_content);
        scanBtn.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                btnClear();
                break;
            case R.id.btn_search:
                getEditText();
                break;
            case R.id.button_back:
                finish();
                break;
            case R.id.button_query:
                query();
                break;
            case R.id.button_scan:
                startCameraActivity();
                break;
        }
    }

    private void startCameraActivity() {
        Intent scanIntent = new Intent(CombinationOrideActivity.this, CaptureActivity.class);
        startActivity(scanIntent);
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; on a grant the scanner opens, otherwise a toast is
        // shown.
        if (1 == requestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent scanIntent = new Intent(CombinationOrideActivity.this, CaptureActivity.class);
                startActivity(scanIntent);
            } else {
                Toast.makeText(this, "permission defined", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GlobalData._needReturn) {
            GlobalData._needReturn = false;
        }
        // Scanner results arrive through GlobalData._scanResult; it is cleared before the click so
        // the same scan is added only once.
        if (!TextUtils.isEmpty(GlobalData._scanResult)) {
            itemIdEdt.setText(GlobalData._scanResult);
            GlobalData._scanResult = "";
            addBtn.performClick();
        }

        titleTv.setText(R.string.synthesis_ordio);
        MainMenuItem currentFragmentItem = getIntent().getParcelableExtra("item");
        // The title always ends up as the menu name from the "item" extra, replacing the string
        // set just above; that extra must be present.
        titleTv.setText(currentFragmentItem.getMenuName());
    }

    private void query() {
        // An empty list gets the enter-or-scan prompt and a single id gets the at-least-two
        // message; in both cases focus returns to the id field.
        if (itemIdList.isEmpty()) {
            GlobalData.showHintDialog(this, "请输入或扫描单号");
            itemIdEdt.requestFocus();
            return;
        }
        if (itemIdList.size() < 2) {
            GlobalData.showHintDialog(this, "合并需要至少2个单号");
            itemIdEdt.requestFocus();
            return;
        }
        next();
    }

    ArrayList<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

    private void next() {
        // The ids are joined with commas in orderBuilder: ["A1","B2"] gives "A1,B2," and the final
        // deleteCharAt leaves "A1,B2"; query() guarantees at least two ids, so the trailing comma
        // always exists.
        margeItems.clear();
        margeItems.addAll(itemIdList);
        orderBuilder.setLength(0);
        orderBuilder.delete(0, orderBuilder.length());
        for (int i = 0; i < margeItems.size(); i++) {
            orderBuilder.append(margeItems.get(i) + ",");
        }
        orderBuilder.deleteCharAt(orderBuilder.length() - 1);
        Intent intent = new Intent(CombinationOrideActivity.this, CombinationOrderDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("orderInfoList", list);
        intent.putExtras(bundle);
        // Request code 100 is matched in onActivityResult, where RESULT_OK clears the collected
        // orders.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and results are ignored, so a cancelled detail screen keeps the
        // collected orders.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                btnClear();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing here resets the GlobalData merge totals to zero, so a later screen does not see
        // this screen's sum.
        btnClear();
    }

    private void getEditText() {
        // The first field is trimmed and stripped of every carriage return and line feed before
        // any check.
        itemId = getAddedEditText(normalFields.get(0).getViewId()).getText().toString().trim()
                .replaceAll("\r", "").replaceAll("\n", "");
        // Every field's raw text is copied into its InputView so that quaryAndAdd can send it.
        for (InputView view : fields) {
            view.setViewValue(getAddedEditText(view.getViewId()).getText().toString());
        }
        // The duplicate check comes first: with heDanSB "A1,B2,", the id "B2" gives ",A1,B2,",
        // which contains ",B2," and is rejected, while "1" does not match.
        if (("," + heDanSB.toString()).contains("," + itemId + ",")) {
            Toast.makeText(this, "该单号已被查询并加入！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(itemId)) {
            GlobalData.showHintDialog(this, "请输入或扫描单号");
            itemIdEdt.requestFocus();
            return;
        }
        // Ids longer than 30 characters are refused without a query.
        if (itemId.length() > 30) {
            GlobalData.showHintDialog(this, "单号不能超过30位");
            return;
        }
        quaryAndAdd();
    }

    /**
     * 查询
     */
    private void quaryAndAdd() {
        DHJTApplication.showProgress(this, "正在查询并合单", "请稍候...");
        List<NameValuePair> params = GlobalData.createParams("query");
        params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
        params.add(new BasicNameValuePair("osType", "03"));

        ContentValues contentValues = new ContentValues();
        // Each field's value goes into ContentValues keyed by its view id; that map is what
        // DHJTManager.query receives.
        for (InputView view : fields) {
            contentValues.put(view.getViewId(), view.getViewValue());
            params.add(new BasicNameValuePair(view.getViewId(), view.getViewValue()));
        }

        MyLog.d(TAG, "query and add params : " + params.toString());
        DHJTManager.getInstance().query(contentValues, new QueryCallBack() {
            @Override
            public void onSuccess(String result) {
                try {
                    DHJTApplication.hideProgress();
                    MyLog.d(TAG, "queryCallback result : " + result);
                    JSONObject object = new JSONObject(result);
                    // Only code 0 adds the order; any other code shows the reply's "msg", and a
                    // reply that is not JSON or lacks a key lands in the catch, which shows the
                    // exception message.
                    if (object.getInt("code") == 0) {
                        // The id is recorded as added before the StateCheck gate, so an id that
                        // gate rejects is still reported as already added until btnClear runs.
                        heDanSB.append(itemId + ",");
                        if (!StateCheck.stateMergeSuccess(CombinationOrideActivity.this, object)) {
                            return;
                        }

                        GlobalData._currentItemID = itemIdEdt.getText().toString();

                        BigDecimal mergeMoney = new BigDecimal(0);
                        BigDecimal mergeCarriage = new BigDecimal(0);
                        String mPayMoney;

                        // An empty "money" counts as 0 and an empty "carriage" adds nothing: money
                        // "12.5" with carriage "3" gives 15.5, shown as "15.50".
                        if (TextUtils.isEmpty(object.getString("money"))) {
                            mPayMoney = "0";
                        } else {
                            mPayMoney = object.getString("money");
                        }
                        BigDecimal gid = new BigDecimal(mPayMoney);
                        if (!TextUtils.isEmpty(object.getString("carriage"))) {
                            mergeCarriage = new BigDecimal(object.getString("carriage"));
                        }
                        BigDecimal money = gid.add(mergeCarriage);

                        // The id, its amount, its table row and its OrderInfo are appended
                        // together, which keeps the four lists aligned.
                        itemIdList.add(GlobalData._currentItemID);
                        itemMoneyList.add(money);

                        Map<String, Object> map = new HashMap<>();
                        map.put("order_id", GlobalData._currentItemID);
                        map.put("money", new DecimalFormat("0.00").format(gid.add(mergeCarriage)));
                        OrderInfo orderInfo = new OrderInfo();
                        orderInfo.itemid = itemIdEdt.getText().toString();
                        orderInfo.money = new DecimalFormat("0.00").format(gid.add(mergeCarriage)).toString();
                        orderInfo.billdata = result;
                        list.add(orderInfo);
                        // The first order of a batch resets the shared total and the message
                        // array, so the sum starts at zero.
                        if (mapList.isEmpty()) {
                            GlobalData._mergeMoney = new BigDecimal(0);
                            GlobalData._mergeMessages = new JSONArray();
                        }
                        mapList.add(map);
                        adapter.notifyDataSetChanged();
                        // The running total is also copied into _currentMoney; with orders of
                        // 15.50 and 4.50, the label shows "20.00".
                        GlobalData._mergeMoney = GlobalData._mergeMoney.add(gid.add(mergeCarriage));
                        GlobalData._currentMoney = GlobalData._mergeMoney;
                        totalMoneyTxt.setText(new DecimalFormat("0.00").format(GlobalData._mergeMoney));
                    } else {
                        MyLog.d(TAG, "queryCallback : 查询失败");
                        GlobalData.showHintDialog(CombinationOrideActivity.this, object.getString("msg"));
                    }
                } catch (Exception e) {
                    MyLog.log(e);
                    GlobalData.showHintDialog(CombinationOrideActivity.this, "查询失败:" + e.getMessage());
                }
            }

            @Override
            public void onFail(String error) {
                GlobalData.showHintDialog(CombinationOrideActivity.this, error);
            }

            @Override
            public void onNetError() {
                GlobalData.showHintDialog(CombinationOrideActivity.this, "网络请求失败");
            }
        });

    }

    private void btnClear() {
        // Resets every list, the table, the duplicate record and the shared totals, leaving the
        // label at "0.00"; margeItems and orderBuilder are left as they are.
        heDanSB.setLength(0);
        heDanSB.delete(0, heDanSB.length());
        itemIdList.clear();
        itemMoneyList.clear();
        mapList.clear();
        adapter.notifyDataSetChanged();
        GlobalData._mergeMoney = new BigDecimal(0);
        GlobalData._mergeMessages = new JSONArray();
        totalMoneyTxt.setText(new DecimalFormat("0.00").format(GlobalData._mergeMoney));
        list.clear();
    }

    @Override
    protected void setItemId(String itemIdStr) {
        // Fills the id field and runs the same add path as a manual entry.
        itemIdEdt.setText(itemIdStr);
        addBtn.performClick();

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed: it adds the order and closes the keyboard, while
        // other actions return false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            addBtn.performClick();
            UtilAndroid.closeKeyBox(this);
            return true;
        }
        return false;
    }

}
