/*
 * Handles contactless card events for the driver. Errors clear pending callbacks and report a
 * message from getRfErrorMessage. A detected card aborts the RF reader and sets transStatus. Gas
 * user cards then schedule retryTask; other cards schedule timeoutTask and get a QPASS result
 * built from values saved by earlier steps. APDU responses are forwarded as hex with their byte
 * count.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.icard.CardFrame;
import com.landicorp.icard.HexUtils;
import com.landicorp.icard.ResultCode;

import java.util.Hashtable;

class RfCardListener extends com.dorsaza.api.listener.RfCardListener {
    RfCardListener(NativeSwipeICCServiceDriver driver, Context context) {
        super(context);
        this.driver = driver;
    }

    /**
     * Maps a contactless reader error code to display text. Every case breaks to a single return,
     * and unlisted codes, such as 11, give the unknown-error text.
     */
    String getRfErrorMessage(int error) {
        String message;
        switch (error) {
            case 1:
                message = "射频卡模块复位失败";
                break;
            case 2:
                message = "操作范围内无卡或者卡片未响应";
                break;
            case 3:
                message = "数据CRC校验错误";
                break;
            case 4:
                message = "卡片认证失败";
                break;
            case 5:
                message = "数据奇偶校验错误";
                break;
            case 6:
                message = "卡片回送数据内容错误";
                break;
            case 7:
                message = "防冲突过程中数据错误";
                break;
            case 8:
                message = "卡片未认证";
                break;
            case 9:
                message = "卡片回送数据位数错误";
                break;
            case 10:
                message = "卡片回送数据字节数错误";
                break;
            case 17:
                message = "卡片回送数据溢出";
                break;
            case 18:
                message = "数据帧错误";
                break;
            case 19:
                message = "设备发送非法命令";
                break;
            case 20:
                message = "多张卡片冲突";
                break;
            case 22:
                message = "射频卡模块接口错误";
                break;
            case 23:
                message = "存放回送数据的接收缓冲区溢出";
                break;
            case 24:
                message = "对Mifare卡进行数值块操作时，数值块值错误";
                break;
            case 25:
                message = "错误的卡类型";
                break;
            case 143:
                message = "其他错误（系统错误等）";
                break;
            case 162:
                message = "通信错误";
                break;
            case 163:
                message = "卡片返回数据不符合规范要求";
                break;
            case 164:
                message = "感应区内多卡存在";
                break;
            case 165:
                message = "感应区内无卡";
                break;
            case 166:
                message = "卡在仍在感应区";
                break;
            case 167:
                message = "超时无响应";
                break;
            case 179:
                message = "Pro卡或者TypeB卡未激活";
                break;
            case 231:
                message = "与MifarePro或者TypeB进行数据交换时，卡片回送状态字节SW1!= 0x90，SW2!=0x00。";
                break;
            case 139:
                message = "参数错误";
                break;
            default:
                message = "未知错误";
                break;
        }
        return message;
    }

    @Override
    protected void onError(int error, int flag) {
        Log.d("[NativeSwipeICCServiceDriver]", "------------------------rfListener.onError------------------------");
        driver.removeCallbacks();
        if (1 == flag) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "卡片数据交互失败, " + getRfErrorMessage(error));
            return;
        }
        if (2 == flag) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "寻卡失败, " + getRfErrorMessage(error));
            return;
        }
        driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "寻卡失败，未知错误");
    }

    @Override
    protected void onCardIn(int type, Hashtable info) {
        Log.d("[NativeSwipeICCServiceDriver]", "------------------------rfListener.onCardIn------------------------");
        // The RF reader is aborted and transStatus set for every detected card, gas or not, before
        // any allowance check.
        driver.abortCardReaderisRF();
        driver.transStatus = "1";
        String gasType = (String) info.get("userCardType");
        boolean isGas = gasType != null && gasType.equals("gas");
        // Gas user cards skip the QPASS result and continue in a delayed task
        if (isGas) {
            // The result entry must be present, since it is unboxed; 0 is success. On success, and
            // only if swipeAllowed, the card type is stored in lastStatus and retryTask is posted
            // 300 ms later.
            if (((Integer) info.get("result")) == 0) {
                if (!driver.swipeAllowed) return;
                driver.lastStatus = type;
                driver.handler.postDelayed(driver.retryTask, 300);
            } else {
                // The delegate must also be a Context; the reported length is half the frame
                // string's length.
                final String apdu = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) driver.delegate);
                driver.delegate.onReturnApduResult(false, apdu, apdu.length() / 2);
            }
            return;
        }
        // swipeAllowed only gates the delayed timeoutTask; the QPASS result below is sent either
        // way.
        if (driver.swipeAllowed) {
            driver.lastStatus = type;
            driver.handler.postDelayed(driver.timeoutTask, 300);
        }
        // deviceId comes from the last magnetic swipe through driver.errorMessage. Both values
        // must be non-null, since Hashtable.put rejects null.
        final Hashtable<String, String> ret = new Hashtable<>();
        ret.put("deviceId", driver.errorMessage);
        ret.put("authData", driver.pendingOrderId);
        android.util.Log.d("option", "deviceId   " + driver.errorMessage +
                "----lastAuthData   " + driver.pendingOrderId);
        driver.delegate.onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.QPASS, ret);
    }

    @Override
    protected void onApduResponse(int type, byte[] atr) {
        // The reported length is the raw byte count, so the hex string is twice as long.
        driver.delegate.onReturnApduResult(true, HexUtils.bytesToHex(atr), atr.length);
    }

    final NativeSwipeICCServiceDriver driver;
}
