/*
 * Converts PIN pad callbacks into delegate PIN results or errors for the driver. Completion
 * without input reports CANCEL. Input with a PIN block reports ENTERED with its KSN, and input
 * without one reports BYPASS. Errors are reported with text from getPinErrorMessage, and only one
 * code is classed as a timeout.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.dorsaza.api.listener.PinpadListener;

class PinListener extends PinpadListener {
    PinListener(NativeSwipeICCServiceDriver driver, Context context) {
        super(context);
        this.driver = driver;
    }

    @Override
    protected void onStateDone() {
        driver.delegate.onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, null, null);
    }

    @Override
    protected void onError(int error) {
        // Only 65281 is reported as TIMEOUT. Every other code, including 35, whose text also names
        // a timeout, is reported as UNKNOWN.
        if (error == 65281) {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.TIMEOUT, "PIN输入失败, " + getPinErrorMessage(error));
        } else {
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "PIN输入失败, " + getPinErrorMessage(error));
        }
    }

    @Override
    protected void onInputting(Bundle extras) {
        // Both values come straight from the extras. The KSN is not checked, so Bundle.getString
        // can give null for it even when a PIN block is present.
        final String pinBlock = extras.getString("PIN");
        final String ksn = extras.getString("pinKsn");
        // A missing PIN block is treated as a bypass rather than an error.
        if (pinBlock == null) {
            driver.delegate.onReturnPINResult(UMSSwipeBasic.PINResult.BYPASS, null, null);
        } else {
            driver.delegate.onReturnPINResult(UMSSwipeBasic.PINResult.ENTERED, ksn, pinBlock);
        }
    }

    /**
     * Maps a PIN pad error code to display text. Each case returns directly, so case order has no
     * effect; for example, 54 resolves even though it is listed after 78.
     */
    public String getPinErrorMessage(int error) {
        String reason;
        String message;
        switch (error) {
            // Codes 27 and 42 both carry cancel texts, but through onError they surface as UNKNOWN
            // errors, not as a CANCEL result.
            case 27:
                message = "用户取消";
                return message;
            case 32:
                message = "用户指定名称的pinpad不存在";
                return message;
            case 33:
                message = "PINPAD调用失败，无效实参";
                return message;
            case 34:
                message = "空间不足";
                return message;
            case 35:
                message = "超时";
                return message;
            case 36:
                message = "通讯错误";
                return message;
            case 37:
                message = "当前PINPAD版本不支持该功能";
                return message;
            case 38:
                message = "PINPAD忙";
                return message;
            case 39:
                message = "无指定密钥";
                return message;
            case 41:
                message = "敏感服务认证错误";
                return message;
            case 42:
                message = "输入PIN 时，用户取消";
                return message;
            case 43:
                message = "无PIN";
                return message;
            case 44:
                message = "DUKPT计数器溢出";
                return message;
            case 45:
                message = "不可重复打开Pinpad设备";
                return message;
            case 46:
                message = "pinpad模块当前状态错误或当前状态不支持该调用";
                return message;
            case 47:
                message = "超出密钥的用途";
                return message;
            case 48:
                message = "密钥的用途错";
                return message;
            case 49:
                message = "无效的密钥句柄";
                return message;
            case 50:
                message = "该操作指定的密钥区不存在";
                return message;
            case 51:
                message = "指定的密钥区已经存在";
                return message;
            case 52:
                message = "待下载的密钥用途与用途模式不匹配";
                return message;
            case 62:
                message = "没有权限访问Pinpad";
                return message;
            case 63:
                message = "没有权限访问该密钥区";
                return message;
            case 64:
                message = "该密钥区不兼容";
                return message;
            case 72:
                message = "PIN输入调用太频繁";
                return message;
            case 73:
                message = "当前密钥区的dukpt机构尚未初始化";
                return message;
            case 74:
                message = "当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容";
                return message;
            case 75:
                message = "当前待载入的密文密钥的格式太简单";
                return message;
            case 76:
                message = "当前待载入的密钥和设备中已有的其他密钥重复，禁止下载";
                return message;
            case 77:
                message = "当前待载入的密文密钥的打包内容错误";
                return message;
            case 78:
                message = "调用磁道加密操作太频繁";
                return message;
            case 54:
                reason = "无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密钥";
                message = reason;
                return message;
            // These three high codes are the ones onError tests; 65281 gets the timeout text
            // alongside the TIMEOUT error code.
            case 65281:
                message = "PIN输入超时";
                return message;
            case 65282:
                message = "PIN输入通讯异常";
                return message;
            case 65283:
                reason = "未知的PIN输入错误";
                message = reason;
                return message;
            default:
                // Unmapped codes are logged with their value, since the returned generic text
                // drops it.
                Log.d("pinpad module", " -------------------unkown - error ----------------------- " + error);
                return "错误";
        }
    }

    final NativeSwipeICCServiceDriver driver;
}
