/*
 * Shows one problem item and lets the user report it with a chosen problem type and a memo. The
 * ProblemHistroy arrives as the "problemItemHis" Intent extra. onCreate keeps the extras bundle,
 * and onStart loads the type list into the picker and reads the item out of the bundle, so
 * problemItemHis is null until onStart. onResume then colours the status text and sets up the
 * upload button from the item's status. The picker popup writes the selected code into
 * problemItemHis.type.code, and the upload button checks that code before uploadProblem sends the
 * item.
 */
package com.chinaums.dhjt.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.database.ProblemHistroyDao;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.service.ProblemManager;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.view.PickerView;

import java.util.ArrayList;

public class ProblemItemDetailActivity extends BaseActivity {
    private static final String TAG = ProblemItemDetailActivity.class
            .getSimpleName();

    private TextView titleTv;
    private TextView itemIdTv;
    /**
     * itemTypeSpinner is a plain TextView that opens the picker popup; the chosen type is shown as
     * its hint, not its text.
     */
    private TextView itemTypeSpinner, statusTv;
    private EditText memoEditTv;
    private Button uploadButton;
    private View iv_selector;
    private PickerView pickerView;
    private PopupWindow popupWindow;


    View backButton;

    /**
     * Holds the extras saved in onCreate, which initData reads again on each onStart.
     */
    private Bundle bundle;

    private ProblemHistroy problemItemHis;

    private static final int RESULTCODE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_item_detail);
        getWindow().setBackgroundDrawable(null);

        initView();
        bindListener();
        initPopup();
        bundle = getIntent().getExtras();

    }

    private void initPopup() {
        View menuView = getLayoutInflater().inflate(R.layout.popu_problem_item_detail, null);
        popupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pickerView = (PickerView) menuView.findViewById(R.id.popu_problem_item_detail_pickview);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000); // 半透明
        popupWindow.setBackgroundDrawable(dw);
        pickerView.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(ProblemType type) {
                itemTypeSpinner.setHint(type.info);
                // Stores the code of the picker's current selection; the upload check and the next
                // popup opening both rely on it.
                problemItemHis.type.code = pickerView.getSelected().code;
            }
        });
    }

    private void bindListener() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            // 手动上传问题件
            @Override
            public void onClick(View arg0) {
                // PAYED items are refused outright. Otherwise a type code must have been picked
                // before the memo is copied in and the upload starts.
                if (problemItemHis.status == ProblemHistroyDao.Status.PAYED) {
                    showDialog("此单已签收，不可报送问题件。");
                } else if (TextUtils.isEmpty(problemItemHis.type.code)) {
                    GlobalData.showHintDialog(
                            ProblemItemDetailActivity.this, "请选择问题件类型");
                } else {
                    problemItemHis.memo = memoEditTv.getText().toString();
                    uploadItem();
                }
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.showAtLocation(uploadButton, Gravity.BOTTOM, 0, 0); //设置layout在PopupWindow中显示的位置
                // With no code yet, performSelect is called on the picker; otherwise the earlier
                // choice is restored with setSelected.
                if(TextUtils.isEmpty(problemItemHis.type.code)){
                    pickerView.performSelect();
                }else{
                    pickerView.setSelected(problemItemHis.type.code);
                }
            }
        };
        itemTypeSpinner.setOnClickListener(listener);
        iv_selector.setOnClickListener(listener);
    }

    protected void uploadItem() {
        MyLog.d(TAG, "uploadItem begin");
        DHJTApplication.showProgress(ProblemItemDetailActivity.this, "正在报送中", "请稍候...");
        DHJTManager.getInstance().uploadProblem(problemItemHis,
                new ProblemManager.CallBack() {

                    @Override
                    public void onFail(String erroMsg) {
                        DHJTApplication.hideProgress();
                        GlobalData.showHintDialog(
                                ProblemItemDetailActivity.this, erroMsg);
                    }

                    @Override
                    public void success(String msg) {
                        // Success hides the progress, shows a toast and closes the screen. onFail
                        // keeps the screen open and shows the message in a dialog.
                        DHJTApplication.hideProgress();

                        Toast.makeText(ProblemItemDetailActivity.this,
                                "问题件报送成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    private void initView() {
        uploadButton = (Button) findViewById(R.id.problem_item_detail_bt_upload);
        titleTv = (TextView) findViewById(R.id.page_title);
        itemIdTv = (TextView) findViewById(R.id.problem_item_detail_num_tv);
        statusTv = (TextView) findViewById(R.id.problem_item_detail_status_tv);

        backButton = findViewById(R.id.button_back);
        memoEditTv = (EditText) findViewById(R.id.problem_item_detail_edt_memo);
        itemTypeSpinner = (TextView) findViewById(R.id.problem_item_detail_sp_type);
        iv_selector = findViewById(R.id.iv_selector);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initTypeAdapter();
        initData();
    }

    private void initTypeAdapter() {
        ArrayList<ProblemType> typeList = DHJTManager.getInstance()
                .getAllProblemType();


        // For types "01" and "02", appends a suffix to info, changing the returned objects in
        // place before they reach the picker; other types keep their text. Each type field must be
        // non-null, since equals is called on it.
        for (int i = 0; i < typeList.size(); i++) {
            if (typeList.get(i).type.equals("01")) {
                ProblemType type = typeList.get(i);
                type.info += "--问题件";
            } else if (typeList.get(i).type.equals("02")) {
                ProblemType type = typeList.get(i);
                type.info += "--滞留件";
            }
        }

        pickerView.setData(typeList);
    }

    private void initData() {
        problemItemHis = (ProblemHistroy) bundle.get("problemItemHis");
    }

    @Override
    protected void onResume() {
        super.onResume();

        itemIdTv.setText(problemItemHis.itemid);
        titleTv.setText(R.string.problem_detail_title);

//      可报送 -> 绿色 ; 已报送 -> 黄色 ; 不可报送 -> ;红色;

        statusTv.setTextColor(Color.GREEN);
        // Starts from the reportable (green) state and overrides it only for PAYED or SENDED.
        statusTv.setText("未报送");
        if (problemItemHis.status == ProblemHistroyDao.Status.PAYED) {
            statusTv.setTextColor(Color.RED);
            statusTv.setText("不可报送");
            uploadButton.setBackgroundColor(0xFF8C8C8C);
            uploadButton.setText("不可报送");
            // With the listener removed, a PAYED item cannot reach uploadItem at all, on top of
            // the check in the click handler.
            uploadButton.setOnClickListener(null);
        } else if (problemItemHis.status == ProblemHistroyDao.Status.SENDED) {
            statusTv.setTextColor(getResources().getColor(R.color.yellow));
            statusTv.setText("已报送");
            // SENDED items stay uploadable; only the labels and colour change.
            uploadButton.setText("重新报送");
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the popup so it is not still open over a stopped activity.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void finishReturn() {
        finish();
    }
}
