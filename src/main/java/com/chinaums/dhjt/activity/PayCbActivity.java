/*
 * Shows a payment QR code for one item and waits for the payment to complete. The intent's "data"
 * bundle supplies the QR content, item id and amount. A Timer polls DHJTManager.queryPayResult
 * every 3 seconds while the screen is resumed and is cancelled in onPause. On success, either the
 * poll or the manual query opens PayCbResultActivity with the result string and item id, then
 * finishes. share() renders the QR code with the amount and instructions into a JPEG and sends it
 * through an ACTION_SEND intent.
 */
package com.chinaums.dhjt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.commondhjt.model.QueryCallBack;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.QRCodeUtil;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.databinding.ActivityPaycbBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class PayCbActivity extends BaseActivity{

    private ActivityPaycbBinding bd;
    private ImageView iv_qrcode;
    private TextView tv_shopname,tv_itemid,tv_money;
    /**
     * Bundle from the intent extra "data". It must carry "qrcode", "itemid" and "money"; setData
     * and drawShareImage read them with no fallback.
     */
    private Bundle data;
    private Timer timer;

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paycb);
        // The data-binding call inflates the layout again and replaces the content view. The
        // findViewById lookups below therefore resolve against the views created by the binding.
        this.bd = DataBindingUtil.setContentView(this, R.layout.activity_paycb);
        iv_qrcode = findViewById(R.id.iv_qrcode);
        tv_shopname = findViewById(R.id.tv_shopname);
        tv_itemid = findViewById(R.id.tv_itemid);
        tv_money = findViewById(R.id.tv_money);
        data = getIntent().getBundleExtra("data");
        setData();
        //设置标题
        ((TextView)findViewById(R.id.page_title)).setText("收款码");
        //返回
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not visible. Clearing the reference lets onResume
        // start a fresh timer.
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new poll is started only when no timer exists yet. onPause cancels the timer and clears
        // the reference.
        if (timer == null) {
            beginCheck();
        }
    }

    /**
     * Delay 0 and period 3000 ms, so the first query runs immediately and then every 3 seconds
     * until the timer is cancelled.
     */
    private void beginCheck(){
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Queries by the item id shown in tv_itemid, which setData filled from the bundle.
                // Failures and network errors are ignored, so the next tick simply retries.
                DHJTManager.getInstance().queryPayResult(tv_itemid.getText().toString(), data, new QueryCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        // Stops further ticks once payment is confirmed. The reference is left for
                        // onPause to clear when finish() pauses the activity.
                        if (timer != null) {
                            timer.cancel();
                        }
                        Intent it = new Intent(context,PayCbResultActivity.class);
                        it.putExtra("data",data);
                        // The callback parameter named data shadows the Bundle field, so the field
                        // is reached through PayCbActivity.this.
                        it.putExtra("itemid",PayCbActivity.this.data.getString("itemid"));
                        startActivity(it);
                        finish();
                    }

                    @Override
                    public void onFail(String msg) {

                    }

                    @Override
                    public void onNetError() {

                    }
                });
            }
        },0,3000);
    }

    public void share(View view){
        // Requires the QR bitmap that setData stored as the ImageView tag. A copy is made so the
        // shared image does not touch the displayed one.
        Bitmap bitmap = Bitmap.createBitmap((Bitmap)iv_qrcode.getTag());
        try {
            // If composing fails, the plain QR copy is shared instead.
            bitmap = drawShareImage(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The name uses the current millisecond time. delete() removes any same-named leftover
        // before the JPEG is written at quality 100.
        File imgFile = new File(getExternalCacheDir(),System.currentTimeMillis()+".jpg");
        imgFile.delete();
        try {
            FileOutputStream out = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,getPackageName()+".fileProvider", imgFile));
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));
        }

        startActivity(shareIntent);
    }

    private Bitmap drawShareImage(Bitmap mQrBm) {
        // Fixed 321×752 white canvas. Text positions are absolute pixel baselines.
        Bitmap bitmap = Bitmap.createBitmap(321,752, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //背景白色
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#7D7D7D"));
        paint.setAntiAlias(true);
        paint.setTextSize(30f);
        canvas.drawText("本次费用",100,90,paint);
        BigDecimal bigdc = new BigDecimal(data.getString("money"));
        String moneyStr = new DecimalFormat("0.00").format(bigdc) + "元";
        // Centres the text horizontally. For example, a string measuring 121 px starts at x = (321
        // − 121) / 2 = 100.
        canvas.drawText(moneyStr,(321- paint.measureText(moneyStr))/2,128,paint);
        canvas.drawText("感谢您使用邮政快递",26,510,paint);
        Rect bound = new Rect(0,140,321,461);
        // Scales the QR bitmap into a 321×321 square from y=140 to y=461.
        canvas.drawBitmap(mQrBm,null,bound,paint);
        paint.setTextSize(18f);
        String idStr = "单号：" + data.getString("itemid");
        // The item id line is drawn after the QR code at baseline 440, inside the QR square, so it
        // sits on top of the image's lower part.
        canvas.drawText(idStr,(321- paint.measureText(idStr))/2,440,paint);
        paint.setTextSize(20f);
        paint.setColor(Color.parseColor("#000000"));
        canvas.drawText("费用支付步骤",30,580,paint);
        canvas.drawText("1.点击二维码图片。",30,620,paint);
        canvas.drawText("2.全屏显示后请再长按图片。",30,660,paint);
        canvas.drawText("3.点击“识别二维码”。",30,700,paint);

        return bitmap;
    }

    public void query(View view){
        DHJTManager.getInstance().queryPayResult(tv_itemid.getText().toString(), data, new QueryCallBack() {
            @Override
            public void onSuccess(String data) {
                Intent it = new Intent(context,PayCbResultActivity.class);
                it.putExtra("data",data);
                it.putExtra("itemid",PayCbActivity.this.data.getString("itemid"));
                startActivity(it);
                finish();
            }

            @Override
            public void onFail(String msg) {
                // The dialog is built only once. Later failures show it again with the message
                // from the first failure.
                if (dialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    dialog = builder.setMessage(msg).
                            setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNegativeButton("重新查询", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                        // The "重新查询" button reruns the same manual query. The "取消"
                                        // button only closes the dialog.
                                        query(null);
                                }
                            }).create();
                }
                dialog.show();
            }

            @Override
            public void onNetError() {

            }
        });
    }

    private void setData(){
        try {
            // Generates the QR bitmap from the bundle's "qrcode" string. If this fails, the view
            // and its tag stay empty.
            Bitmap qrBm = QRCodeUtil.getQrCodeImage(data.getString("qrcode"),200);
            iv_qrcode.setImageBitmap(qrBm);
            iv_qrcode.setTag(qrBm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_shopname.setText(ServerParams.getInstance().logisticsName);
        tv_itemid.setText(data.getString("itemid"));
        BigDecimal bigdc = new BigDecimal(data.getString("money"));
        // Formats with two decimals and no unit; for example, "8" shows as "8.00".
        tv_money.setText(new DecimalFormat("0.00").format(bigdc));
    }
}
