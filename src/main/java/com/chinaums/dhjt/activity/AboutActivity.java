/*
 * Shows the about page: the title, the app version and a description taken from the first line of
 * the about.txt asset with a fixed sentence appended. If the asset cannot be read, the built-in
 * _text is kept. The back button closes the page.
 */
package com.chinaums.dhjt.activity;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.utils.AgreementUtil;
import com.chinaums.dhjt.utils.UtilAndroid;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends BaseActivity {
	View backBtn;
	TextView aboutTv;
	private TextView titleTv;
	private TextView versionTv;
	private String _text = "　　启明支付有限公司（QMP）是中国银联旗下，从事银行卡受理市场建设和提供综合支付服务的机构。成立于2002年12月，总部设在上海，在全国除台湾以外的所有省级行政区设立机构。根据全球权威市场研究家机构尼尔森发布的《2013年度亚太地区收单机构排名表》，启明支付以全卡种交易金额7769.3亿美元（约合4.8万亿元人民币）位列榜首，成为国内唯一一家连续两年跻身该榜单且均名列前茅的收单机构。" +
			"\n\n　　云帆收银为启明支付有限公司的移动支付产品。";
	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		wv=(WebView) this.findViewById(R.id.wv);

		loadContent();
		getWindow().setBackgroundDrawable(null);
		// initView must come before bindListener, otherwise backBtn is still null when the
		// listener is attached.
		initView();

		bindListener();

	}

	/**
	 * Enables JavaScript, fixes text zoom at 100 percent and loads the privacy agreement address
	 * from AgreementUtil into the WebView.
	 */
	private void init() {
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		// 设置字体平常适中
		ws.setTextZoom(100);
		// 加载隐私协议
		String agreement = AgreementUtil.getAgreement(context,AgreementUtil.TYPE.PRIVACY);

		wv.loadUrl(agreement);
	}

	private void loadContent() {
		AssetManager am = getAssets();
		InputStream inputStream = null;
		try {
			inputStream = am.open("about.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			// Only the first line is used; for an empty file readLine returns null, and string
			// concatenation turns it into the text "null" followed by the suffix.
			String line = reader.readLine();
			_text = line;
			_text += "\n\n　　云帆收银为启明支付有限公司的移动支付产品。";
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void bindListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});

	}

	private void initView() {
		backBtn = findViewById(R.id.button_back);
		aboutTv = (TextView) findViewById(R.id.textview_about);
		titleTv = (TextView) findViewById(R.id.page_title);
		versionTv = (TextView) findViewById(R.id.button_quit);
	}

	@Override
	protected void onResume() {
		super.onResume();

		titleTv.setText(R.string.about_app);

		versionTv.setText("版本:" + UtilAndroid.getAppVersionName(this));

		// The text is set again on every resume; the null check covers a layout without
		// textview_about.
		if (aboutTv != null)
			aboutTv.setText(this._text);
	}
}
