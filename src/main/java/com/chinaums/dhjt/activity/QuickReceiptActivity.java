/*
 * Quick sign-off entry screen. The FunctionPage extra describes the normal and extra fields, and
 * FunctionPageHelper builds them inside activity_content. On Next, the item id from the first
 * normal field and the amount are checked and placed in GlobalData, the extra fields are sent as
 * ContentValues, and SignForQuickActivity opens.
 */
package com.chinaums.dhjt.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.page.FunctionPage;
import com.chinaums.dhjt.model.page.InputView;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.dhjt.service.FunctionPageHelper;

import org.apache.commons.collections4.CollectionUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * 快速签收：输入运单号和收款金额(不查询运单)，转到快速签收页
 */
public class QuickReceiptActivity extends BaseActivity implements View.OnClickListener {

	private FunctionPageHelper pageHelper;
	private List<InputView> normalFields;
	private List<InputView> extraFields;
	private EditText moneyEdt;
	/**
	 * Passed through unchanged to SignForQuickActivity.
	 */
	private String Tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_receipt);
		Tag = getIntent().getStringExtra("Tag");
		// Written to shared GlobalData, and defaults to true when the extra is missing.
		GlobalData.isPre = getIntent().getBooleanExtra("isPre", true);
		FunctionPage functionPage = (FunctionPage) getIntent().getExtras().get("functionPage");
		normalFields = functionPage.getNormalFields();
		extraFields = functionPage.getExtraFields();
		// Adds a default itemid field when the page defines none, so normalFields.get(0) below
		// always exists. This changes the list taken from functionPage.
		if (CollectionUtils.isEmpty(normalFields)) {
			InputView defaultInputView = new InputView();
			defaultInputView.setViewHint(getResources().getString(R.string.input_item_id));
			defaultInputView.setViewId("itemid");
			normalFields.add(defaultInputView);
		}
		pageHelper = new FunctionPageHelper(this, (LinearLayout) findViewById(R.id.activity_content),
				R.layout.layout_single_pay, R.id.edt_itemid, R.id.btn_search);
		pageHelper.addViews(normalFields, extraFields);
		moneyEdt = (EditText) findViewById(R.id.input_money);
		MainMenuItem menuItem = getIntent().getParcelableExtra("item");
		setTitle(menuItem.getMenuName());
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_next_step).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_back) {
			finish();
			return;
		}
		// Copies the current text into every field, normal and extra, before anything is
		// validated.
		for (InputView field : CollectionUtils.union(normalFields, extraFields)) {
			field.setViewValue(getFieldText(field));
		}
		// The first normal field is always treated as the item id.
		String itemId = normalFields.get(0).getViewValue();
		if (TextUtils.isEmpty(itemId)) {
			GlobalData.showHintDialog(this, "请输入单号");
			return;
		} else if (itemId.length() > 30) {
			GlobalData.showHintDialog(this, "单号不能超过30位");
			return;
		}
		BigDecimal money;
		try {
			// Empty or non-numeric input throws NumberFormatException. Any number that parses is
			// accepted, including zero or a negative value.
			money = new BigDecimal(moneyEdt.getText().toString());
		} catch (NumberFormatException e) {
			GlobalData.showHintDialog(this, "请输入收款金额");
			return;
		}
		ContentValues customValues = new ContentValues();
		// Only extra fields go into customValues, keyed by viewId.
		for (InputView field : extraFields) {
			customValues.put(field.getViewId(), field.getViewValue());
		}
		// The next screen reads the order from these shared GlobalData fields. The message is
		// cleared so nothing is left over from an earlier order.
		GlobalData._currentItemID = itemId;
		GlobalData._currentMoney = money;
		GlobalData._currentMessage = null;
		GlobalData._currentSignForType = GlobalData.SIGNFORTYPE_QUICK;
		Intent intent = new Intent(this, SignForQuickActivity.class);
		intent.putExtra("Tag", Tag);
		intent.putExtra("customValues", customValues);
		startActivity(intent);
	}

	private String getFieldText(InputView field) {
		// Finds the field's EditText by its viewId and removes all whitespace: "12 34\n" becomes
		// "1234".
		return ((EditText) pageHelper.getView(R.id.edt_itemid, field.getViewId())).getText().toString().replaceAll("\\s", "");
	}
}
