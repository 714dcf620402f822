/*
 * Shows a signature pad after a card transaction, saves the drawn signature as a PNG, and passes
 * the updated TransactionInfo on to page_electric_sign_msg. onCreateView picks one of two layouts
 * by AppConfig.useSignPad, and initView binds the views and click handlers. onActivityCreated then
 * reads TransactionInfo, adjusts the labels by transactionType and attaches a PaintView. onClick
 * handles clear, back and confirm. On confirm it stores a scaled bitmap under a random name and,
 * when a verify number exists, also stores an MD5 digest of the image combined with that number.
 * After a first save exception the pad is reset; after later ones the page moves on anyway.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Base64Util;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.ExceptionLogger;
import com.chinaums.mposplugin.ImageStore;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.Md5Util;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.mposplugin.view.PaintView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电子签名页面
 */
public class ElectricSignatureFragment extends BaseFragment implements
        View.OnClickListener {

    protected static final Logger log = LoggerFactory.getLogger(ElectricSignatureFragment.class);

    private TextView signHint;
    private FrameLayout signatureContainer;
    private View signatureClose;
    private Button signatureOkButton;
    private ImageView backView;
    private PaintView paintView;
    private TextView desText1;
    private TextView yuanText;
    private TextView accountText;
    private TransactionInfo transactionInfo;
    /**
     * Debounce flag: onClick clears it, and a Timer sets it back 1500 ms later, so all three
     * buttons share one lock.
     */
    private boolean clickable = true;
    /**
     * Counts save exceptions for this fragment instance. It decides between offering a retry
     * (first failure) and moving on (later failures).
     */
    private int saveFailCount = 0;
    
    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = null;
        // Both layouts must contain every id that initView looks up, because initView does not
        // check for null.
        if(AppConfig.useSignPad){
            contentView = inflater.inflate(
                    R.layout.umsmpospi_fragment_electric_sign_pad, container, false);
        }else{
            contentView = inflater.inflate(
                    R.layout.umsmpospi_fragment_electric_sign, container, false);
        }
        MySlf4jLog.debug(log, "##签名页面->准备签名。");
        return contentView;
    }

    @Override
    public void initView(View contentView) {
        signHint = (TextView) contentView
                .findViewById(R.id.sign_hint);
        signatureContainer = (FrameLayout) contentView
                .findViewById(R.id.dzqm_view);
        desText1 = (TextView) contentView
                .findViewById(R.id.tv_des1);
        yuanText = (TextView) contentView
                .findViewById(R.id.tv_yuan);
        accountText = (TextView) contentView
                .findViewById(R.id.dzqm_account);
        signatureClose = (View) contentView
                .findViewById(R.id.signature_close);
        signatureClose.setOnClickListener(this);
        backView = (ImageView) contentView
                .findViewById(R.id.dzqm_back);
        backView.setOnClickListener(this);
        signatureOkButton = (Button) contentView
                .findViewById(R.id.dzqm_signature_ok);
        signatureOkButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The TransactionInfo is read here rather than in initView. onKeyDown and onClick both
        // dereference it, so they depend on this having run.
        transactionInfo = (TransactionInfo) arguments
                .get(TransactionInfo.class.getSimpleName());
        // Types 22 and 10 hide the first description and switch the amount label to the
        // refund-success text. Types 4, 5 and 6 each set their own description instead.
        if(transactionInfo.transactionType == 22
                || transactionInfo.transactionType == 10) {
            desText1.setVisibility(View.GONE);
            yuanText.setText(R.string.umsmpospi_refund_success_);
        }

        if(transactionInfo.transactionType == 4) {
            desText1.setText(R.string.umsmpospi_electric_success_revocation);
        }

        if(transactionInfo.transactionType == 5) {
            desText1.setText(R.string.umsmpospi_electric_success_pre_auth);
        }
        if(transactionInfo.transactionType == 6) {
            desText1.setText(R.string.umsmpospi_electric_success_pre_auth_fin);
        }
        
        // The check looks at payResponse.amount, but the value shown is transactionInfo.amount,
        // formatted by PluginUtils.formatAmount with argument 1.
        if(PluginUtils.isNotEmptyString(transactionInfo.payResponse.amount)) {
            accountText.setText(PluginUtils.formatAmount(transactionInfo.amount+"" , 1));
        }

        // Back is hidden and disabled only when no e-voucher page follows, the type is a card-read
        // type, and the type is not 3.
        if (!transactionInfo.isShowEVoucherPage
                && PluginUtils.isCardReadType(transactionInfo.transactionType)
                && transactionInfo.transactionType != 3) {
            backView.setVisibility(View.INVISIBLE);
            backView.setEnabled(false);
        }
        // The PaintView receives the hint text and the OK button, so it can update them while the
        // user draws.
        paintView = new PaintView(MyApplication.getAppContext(), signHint, signatureOkButton);
        signatureContainer.addView(paintView);
        signatureOkButton.setEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It cancels only when there is no e-voucher page and
        // this is a reprint; in every other case the press is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!transactionInfo.isShowEVoucherPage && transactionInfo.isReprint){
                cancelSignature();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes with an unPrint/unUpload result. Its ums_response JSON reports the resupply-voucher
     * transaction with the business-error main code and the cancel-other sub code.
     */
    private void cancelSignature(){
        Bundle bundle = new Bundle();
        bundle.putString("printStatus", "unPrint");
        bundle.putString("signatureStatus", "unUpload");
        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_userCancel));
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        String resultStr = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_RESUPPLY_VOUCHER,
                responseParam, null, Const.MAIN.BUSNESS_ERROR.getCode(),
                Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_OTHER.getCode(), Const.SUB.CANCEL_OTHER.getMsg());
        bundle.putString("ums_response", resultStr);
        finishWithResult(bundle);
    }

    @Override
    public void onClick(View v) {
        // A second tap on any button within 1500 ms of an accepted tap is dropped.
        if (!clickable) {
            return;
        }
        clickable = false;
        // Each accepted tap starts its own Timer thread to re-enable clicks.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                clickable = true;
            }
        }, 1500);
        if (R.id.signature_close == v.getId()) {
            MySlf4jLog.debug(log, "##签名页面->清空签名。");
            // Resetting isPainted as well means a later confirm shows the empty-signature message
            // instead of saving a blank pad.
            paintView.clear();
            paintView.isPainted = false;
            signatureOkButton.setPressed(false);
        } else if (R.id.dzqm_back == v.getId()) {
            MySlf4jLog.debug(log, "##签名页面->返回。");
            // Uses the same rule as the back key: a reprint without an e-voucher page cancels, and
            // anything else returns to the previous page.
            if(!transactionInfo.isShowEVoucherPage && transactionInfo.isReprint){
                cancelSignature();
            }else{
                goBack();
            }
        } else if (R.id.dzqm_signature_ok == v.getId()) {
            signatureOkButton.setEnabled(true);
            if (paintView.isPainted) {
                try {
                    // Each save gets a new random file name, and that name becomes
                    // transactionInfo.signFile.
                    String path = UUID.randomUUID().toString() + ".png";
                    // 保存签名图片
                    Bitmap bmp = paintView.getBitmap();
                    // The stored image always has a fixed size of 237×119, whatever the pad's
                    // size.
                    Bitmap bm = Bitmap.createScaledBitmap(bmp,
                            237, 119, true);
                    ImageStore.getInstance().saveBitmap(bm, path);
                    // The cached and listed bitmaps are released only after saveBitmap has written
                    // the file.
                    paintView.clearCacheBitmap();
                    List<Bitmap> list = paintView.getBitmapList();
                    if (list.size() > 0) {
                        for (Bitmap item : list) {
                            item.recycle();
                        }
                    }
                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                    Bundle bundle = new Bundle();
                    transactionInfo.signFile = path;
                    LogUtil2.info("******签名文件******"+transactionInfo.signFile);
                    // The digest is md5(md5(base64(png bytes)) + verifySignNumber). The PNG is
                    // re-read from the saved file because bm has already been recycled above.
                    if(transactionInfo.verifySignNumber != null){
                        byte[] picBytes = toPngBytes(path);
                        String picBase64 = Base64Util.encode(picBytes);
                        String picBase64MD5 = Md5Util.md5(picBase64);
                        String picAndVertifyNum = picBase64MD5+transactionInfo.verifySignNumber;
                        transactionInfo.signAndRandomNumMD5Data = Md5Util.md5(picAndVertifyNum);
                    }
                    // The next page receives a new bundle holding only the TransactionInfo, not
                    // the other arguments.
                    bundle.putParcelable(TransactionInfo.class.getSimpleName(),
                            transactionInfo);
                    MySlf4jLog.debug(log,
                            "##签名页面->签名保存完毕，准备进入打印（发送短信签购单）页面。");
                    switchPage("page_electric_sign_msg", bundle, PageSwitcherConst.AnimType.NONE);
                } catch (Exception e) {
                    MySlf4jLog.debug(log,"##签名页面->保存签名失败。空指针异常导致");
                    ExceptionLogger.handleThrowable(e);
                    saveFailCount++;
                    LogUtil2.info("#########保存签名失败的次数："+ saveFailCount);
                    // First failure: show a message and put a fresh PaintView in the container so
                    // the user can sign again.
                    if(saveFailCount ==1) {
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_electric_sign_save_fail),getPageName());
                        paintView.clear();
                        paintView.isPainted = false;
                        paintView = new PaintView(MyApplication.getAppContext(), signHint, signatureOkButton);
                        signatureContainer.addView(paintView);
                    }else {
                        // Second and later failures: go on to the next page with the same
                        // TransactionInfo and show a hint.
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(TransactionInfo.class.getSimpleName(),
                                transactionInfo);
                        switchPage("page_electric_sign_msg", bundle, PageSwitcherConst.AnimType.NONE);
                        showMessage(MyApplication.getAppString(R.string.umsmpospi_electric_sign_save_fail_hint),getPageName());
                    }
                }
            } else {
                showMessage(MyApplication.getAppString(R.string.umsmpospi_sign_empty),getPageName());
            }
        } else {
            MySlf4jLog.warn(log, "不存在此按钮 id=" + v.getId());
        }
    }

    /**
     * 读取已保存的签名图片并压缩为PNG字节数组
     * @param imagePath 签名路径
     */
    private byte[] toPngBytes(String imagePath) {
        // Loads the image from ImageStore by the name it was saved under, then compresses it as
        // PNG. Android ignores the quality value of 100 for this lossless format.
        Bitmap bm = ImageStore.getInstance().loadBitmap(imagePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bmpBytes = baos.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, so the exception is ignored.
        try {
            baos.close();
        } catch (IOException e) {
        }
        return bmpBytes;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restores the OK button's pressed look on resume when the PaintView reports that the
        // button can be used.
        if (paintView.isBtnCanuse())
            signatureOkButton.setPressed(true);
    }

}
