/*
 * Turns the printer listener's finish code into a print result for the driver's delegate. For
 * failures it also sends a text message built from a table that maps codes to descriptions.
 * onFinish picks the result and calls describePrintError only on its failure branches.
 */
package com.landicorp.android.umsapi;

import android.content.Context;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.dorsaza.api.listener.PrinterListener;

class PrintInfoCallback extends PrinterListener {
    final NativeSwipeICCServiceDriver driver;

    PrintInfoCallback(NativeSwipeICCServiceDriver driver, Context context) {
        super(context);
        this.driver = driver;
    }

    @Override
    protected void onFinish(int result) {
        // 0x00 maps to OK and 0xf0 to NO_PAPER, with no text displayed. Every other code gives
        // FAIL plus a message; for example, 0xee gives FAIL with the description for 0xee
        // appended.
        switch (result) {
            case 0x00:
                driver.delegate.onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult.OK);
                break;
            case 0xf0:
                driver.delegate.onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult.NO_PAPER);
                break;
            // The 0xf3 case does exactly what the default case does; it is written out separately
            // but gives no different result.
            case 0xf3:
                driver.delegate.onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult.FAIL);
                driver.delegate.onDisplayText("打印失败, " + describePrintError(result));
                break;
            default:
                driver.delegate.onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult.FAIL);
                driver.delegate.onDisplayText("打印失败, " + describePrintError(result));
                break;
        }
    }

    /**
     * Returns a fixed description for each listed code and a generic unknown-error text for any
     * other code. 0xf0 has an entry, but onFinish never requests it because that code takes the
     * NO_PAPER branch.
     */
    String describePrintError(int result) {
        switch (result) {
            case 0xe0:
                return "打印头抬起*(自助热敏打印机特有返回值)";
            case 0xe1:
                return "低压保护";
            case 0xe3:
                return "低温保护或AD出错*(自助热敏打印机特有返回值)";
            case 0xe6:
                return "打印机电源处于打开状态";
            case 0xee:
                return "卡纸";
            case 0xf0:
                return "缺纸，不能打印";
            case 0xf2:
                return "硬件错误";
            case 0xf3:
                return "打印头过热";
            case 0xf4:
                return "纸张将要用尽，还允许打印*(单步进针打特有返回值)";
            case 0xf5:
                return "缓冲模式下所操作的位置超出范围";
            case 0xf6:
                return "没有找到黑标";
            case 0xf7:
                return "打印机处于忙状态";
            case 0xf8:
                return "黑标探测器检测到黑色信号";
            case 0xfb:
                return "打印机芯故障(过快或者过慢)";
            case 0xfc:
                return "自动定位没有找到对齐位置,纸张回到原来位置";
            default:
                return "未知错误";
        }
    }
}
