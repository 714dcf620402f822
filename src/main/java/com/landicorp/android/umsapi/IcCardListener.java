/*
 * Handles contact IC card events for a NativeSwipeICCServiceDriver and turns reader callbacks into
 * delegate calls. Errors cancel the driver's pending callbacks and report COMM_ERROR or UNKNOWN
 * with a message built from the error code. An inserted gas user card schedules the driver's
 * cleanupTask, and any other card starts an IcCardPowerUpTask. APDU responses are forwarded as
 * hex.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.icard.CardFrame;
import com.landicorp.icard.HexUtils;
import com.landicorp.icard.ResultCode;
import com.dorsaza.api.listener.IccListener;

import java.util.Hashtable;
import java.util.Objects;

class IcCardListener extends IccListener {
    IcCardListener(NativeSwipeICCServiceDriver driver, Context context) {
        super(context);
        this.driver = driver;
    }

    /**
     * Maps a reader error code to display text. Codes 138, 143 and 194 return early; the rest set
     * s and break. For example, 251 yields the missing-card text, and any unlisted code yields the
     * unknown-error text.
     */
    String getIcErrorMessage(int error) {
        String message;
        String s = "与外置读卡器通信错误";
        switch (error) {
            case 138:
                return s;
            case 143:
                message = "其他错误（系统错误等）";
                return message;
            case 194:
                message = "卡类型错误";
                return message;
            case 251:
                s = "缺卡";
                break;
            case 226:
                s = "读卡片回送数据错";
                break;
            case 227:
                s = "未上电";
                break;
            case 230:
                s = "需要再调用getResponse";
                break;
            case 231:
                s = "SW1!=0X90或者SW2!=0X00";
                break;
            default:
                s = "未知错误";
                break;
        }
        message = s;
        return message;
    }

    @Override
    protected void onError(int error, int flag) {
        driver.removeCallbacks();
        // Flag 1 marks a failed data exchange and flag 2 a failed card search; any other flag
        // discards the error code.
        if (1 == flag) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "卡片数据交互失败, " + getIcErrorMessage(error));
            return;
        }
        if (2 == flag) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "寻卡失败, " + getIcErrorMessage(error));
            return;
        }
        driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "寻卡失败，未知错误");
    }

    @Override
    protected void onCardIn(Hashtable info) {
        // The reader is aborted before the retryAllowed check, so it stops even when the card is
        // then ignored.
        driver.abortCardReaderisIC();
        if (!driver.retryAllowed) return;
        Log.d("icListener", "------------------------icListener.onCardIn------------------------" + System.currentTimeMillis());
        driver.removeCallbacks();
        String gasType = (String) info.get("userCardType");
        boolean isGas = gasType != null && gasType.equals("gas");
        // Gas user cards continue in a delayed task; other cards are powered up directly
        if (isGas) {
            // The result entry must be present, since it is unboxed; 0 means success.
            if (((Integer) info.get("result")) == 0) {
                driver.lastError = (String) info.get("cardPlot");
                driver.handler.postDelayed(driver.cleanupTask, 300);
            } else {
                // The delegate must also be a Context. Half the frame's length is passed as its
                // byte count, so 4 hex characters give 2.
                String apdu = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) driver.delegate);
                driver.delegate.onReturnApduResult(false, apdu, apdu.length() / 2);
            }
            return;
        }
        new IcCardPowerUpTask(this, Objects.requireNonNull(driver.serviceConnector)).start();
    }

    @Override
    protected void onApduResponse(int type, byte[] atr) {
        driver.delegate.onReturnApduResult(true, HexUtils.bytesToHex(atr), atr.length);
    }

    final NativeSwipeICCServiceDriver driver;
}
