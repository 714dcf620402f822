package com.newland.umsswipe.impl;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuObj;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import com.newland.umsswipe.log.RunningModel;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Adapts the card terminal to the UMSSwipeICC interface: screen, menu and keyboard calls go to the
 * device modules, and every result is handed to the delegate on the thread that owns mHandler.
 */
public class NewlandMe30Pos implements UMSSwipeICC {
    private Device device;

    /**
     * Sets a static flag, so the setting applies to every instance in the process, not only this
     * one.
     */
    public void logSwitch(boolean flag) {
        RunningModel.isDebugEnabled = flag;
    }

    /*
     * 菜单
     */
    public LoadMenuResult loadMenu(MenuRoot menuRoot, int menuNo, byte[] title,
            byte[] backgroundImage, long timeOut, TimeUnit timeUnit) {
        // The LCD module is fetched from the device on every call, so device must be set before
        // any screen or menu method is used.
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        LoadMenuResult result = lcd.loadMenu(menuRoot, menuNo, title,
                backgroundImage, timeOut, timeUnit);
        return result;
    }

    public LoadMenuResult loadMenu(MenuRoot menuRoot, long timeOut, TimeUnit timeUnit) {
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        LoadMenuResult result = lcd.loadMenu(menuRoot, timeOut, timeUnit);
        return result;
    }

    public String launchMenu(long timeout, TimeUnit timeUnit) {
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.launchMenu(timeout, timeUnit);

    }

    /*
     * 测试菜单
     */
    public LoadMenuResult loadTestMenu(LinkedHashMap<String, String> methodNames, int menuNo) {
        MenuRoot menuRoot = MenuRoot.newInstance();
        for (Map.Entry<String, String> method : methodNames.entrySet()) {
            MenuObj menuObj = MenuObj.createButtonMenu(method.getKey(), method.getValue());
            menuRoot.addSubMenu(menuObj);
        }
        return loadMenu(menuRoot, 30, TimeUnit.SECONDS);
    }

    /**
     * Wraps text for the terminal screen at 20 bytes per line, counting each character by its GBK
     * width, so ASCII takes 1 byte and a Chinese character 2. Twenty ASCII characters fill a line
     * exactly, and the break goes after the 20th. Nineteen ASCII characters followed by one
     * Chinese character reach 21, so the break goes before that character and the new line starts
     * at 2. An empty string gives an empty result.
     */
    public String divideStringByPage(String originStr) {
        int splieSize = 20;
        Charset charset = Charset.forName("GBK");
        StringBuilder resultBuilder = new StringBuilder();
        int count = 0;
        for (int index = 0; index < originStr.length(); index++) {
            String subCharacterStr = originStr.substring(index, index + 1);
            int subCharacterStrLength = subCharacterStr.getBytes(charset).length;
            count = count + subCharacterStrLength;
            // An exact fit breaks after this character, so text whose width is a multiple of 20
            // ends with a line break.
            if (count == splieSize) {
                resultBuilder.append(subCharacterStr);
                resultBuilder.append("\r\n");
                count = 0;
            } else if (count > splieSize) {
                resultBuilder.append("\r\n");
                resultBuilder.append(subCharacterStr);
                count = subCharacterStrLength;
            } else {
                resultBuilder.append(subCharacterStr);
            }
        }
        return resultBuilder.toString();
    }

    /*
     * 在屏幕上显示文本信息
     */
    public byte drawString(String text, int timeout) {
        text = divideStringByPage(text);
        // The keyboard module shows the prompt and reads the key in a single call.
        KeyBoard keyboard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> keyModeSet = new HashSet<KeyMode>();
        keyModeSet.add(KeyMode.Enter);
        keyModeSet.add(KeyMode.Cancel);
        byte confirm = keyboard.readWithWords(keyModeSet, text, timeout, TimeUnit.SECONDS);
        return confirm;
    }

    /**
     * The key, the colon and the value are wrapped as a single string, so a long value continues
     * on the following lines without repeating the key.
     */
    private void append(StringBuilder builder, String key, String value) {
        String str = key + ":" + value;
        str = divideStringByPage(str);
        builder.append(str);
    }

    /**
     * When key:value fills exactly 20 bytes, the wrap already ends it with a line break, and this
     * adds a second, leaving a blank line.
     */
    private void appendLine(StringBuilder builder, String key, String value) {
        this.append(builder, key, value);
        builder.append("\r\n");
    }

    private void appendLine(StringBuilder builder, String value) {
        builder.append(value);
        builder.append("\r\n");
    }

    /*
     * 解析金额
     */
    private BigDecimal parseDecimal(String money) {
        if (!TextUtils.isEmpty(money)) {
            BigDecimal payMoney = new BigDecimal(money);
            return payMoney;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Created without an explicit Looper, so it binds to the Looper of the thread that constructs
     * this object, and that thread must have one. Every delegate callback below runs on that
     * thread, never on the calling thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    Hashtable<String, String> data;

    /**
     * Both loggers are created once per class load and are named after this class.
     */
    static class logger {
        private static MyDeviceLogger umsLogger = DeviceLoggerFactory
                .getLogger(NewlandMe30Pos.class.getSimpleName());
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
                .getLogger(NewlandMe30Pos.class.getSimpleName());

        /**
         * Each message is written to both loggers, so it appears in both logs.
         */
        public static void debug(String info) {
            umsLogger.debug(info);
            newlandLogger.debug(info);
        }

        public static void error(String info) {
            umsLogger.debug(info);
            newlandLogger.debug(info);
        }

    }

    /*****************************
     * delegate回调接口
     *
     *****************************/
    private UMSSwipeICCDelegate umsSwipeBasicDelegate;

    /**
     * The log line is written before posting, so errors are recorded even when no delegate is set.
     */
    private void onError(final UMSSwipeBasic.ErrorCode errorCode, final String msg) {
        logger.error(NewlandMe30PosLanguage.ERR_OCCURRED_WHEN_TRANSACTION_ERR_CODE_COLON + "" + errorCode + ", "
                + NewlandMe30PosLanguage.ERR_MESSAGE_COLON + msg);
        mHandler.post(new Runnable() {
            public void run() {
                // The delegate is read when the posted task runs, not when it was posted. An event
                // posted while it is null is dropped, and one posted before a delegate change
                // reaches the new delegate.
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onError(errorCode, msg);
                }
            }
        });
    }

    /**
     * Maps a four-character manufacturer code to a name. An unknown code gives an empty string,
     * and a null code throws because equals is called on it.
     */
    private String getManufacturer(String str) {
        return
                str.equals("0001") ? "Newland" :
                        str.equals("0002") ? "Landi" :
                                str.equals("0003") ? "Pax" :
                                        str.equals("0004") ? "Sunyard" :
                                                str.equals("0005") ? "Xinguodu" :
                                                        str.equals("0006") ? "dynamicode" :
                                                                str.equals("0007") ? "Hisense" :
                                                                        str.equals("0008") ? "Newpos" :
                                                                                str.equals("0009") ? "Centerm" : "";
    }

    /**
     * Maps a four-character model code to a model name. An unknown code gives an empty string, and
     * a null code throws.
     */
    private String getDeviceModel(String str) {
        return
                // ME31
                str.equals("0031") ? "ME31" :
                        // ME30
                        str.equals("0030") ? "ME30" :
                                // M35
                                str.equals("0035") ? "M35" :
                                        // M36
                                        str.equals("0036") ? "M36" :
                                                // D180
                                                str.equals("0180") ? "D180" :
                                                        // D200
                                                        str.equals("D200") ? "D200" :
                                                                // D210
                                                                str.equals("0210") ? "D210" :
                                                                        // Vi218
                                                                        str.equals("0218") ? "Vi218" :
                                                                                // K200
                                                                                str.equals("0200") ? "K200" :
                                                                                        // G2
                                                                                        str.equals("4702") ? "G2" :
                                                                                                // HZ-M20
                                                                                                str.equals("0020") ? "HZ-M20" :
                                                                                                        // HZ-M22
                                                                                                        str.equals("0022") ? "HZ-M22" :
                                                                                                                // P8
                                                                                                                str.equals("5008") ? "P8" :
                                                                                                                        // N58
                                                                                                                        str.equals("4E58") ? "N58" :
                                                                                                                                // C821
                                                                                                                                str.equals("0821") ? "C821" :
                                                                                                                                        // C933E
                                                                                                                                        str.equals("0933") ? "C933E" : "";
    }

    private void onReturnPINResult(final UMSSwipeBasic.PINResult pinResult, final String pinKsn, final String PIN) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPINResult(pinResult, pinKsn, PIN);
                }
            }
        });
    }

    private void onRequestOnlineProcess(final Hashtable<String, String> data) {
        logger.debug("onRequestOnlineProcess:");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onRequestOnlineProcess(data);
                }
            }
        });

    }

    /**
     * The result is logged before posting, so it is recorded even if the delegate is null when the
     * task runs.
     */
    private void onReturnCheckCardResult(final UMSSwipeBasic.CheckCardResult checkCardResult, final Hashtable<String, String> decodeData) {
        logger.debug("onReturnCheckCardResult");
        logger.debug("CheckCardResult:" + checkCardResult);
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnCheckCardResult(checkCardResult, decodeData);
                }
            }
        });
    }

    private void onReturnTransactionResult(final UMSSwipeBasic.TransactionResult transactionResult,
                                           final Hashtable<String, String> transactionInfo) {
        logger.debug("onReturnTransactionResult");
        logger.debug("TransactionResult:" + transactionResult);
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnTransactionResult(transactionResult, transactionInfo);
                }
            }
        });
    }

    private void onDisplayText(final String msg) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDisplayText(msg);
                }
            }
        });
    }

    private void onWaitingForCard() {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onWaitingForCard();
                }
            }
        });

    }

    private void onStartPboc() {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onStartPboc();
                }
            }
        });

    }

    /**
     * Reports whether the RID update succeeded. The result is posted unchanged to the delegate.
     */
    private void onReturnUpdateRIDResult(final boolean result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateRIDResult(result);
                }
            }
        });

    }

    private void onReturnPowerOnIccResult(final boolean success, final String ksn, final String atr, final int atrLength) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOnIccResult(success, ksn, atr, atrLength);
                }
            }
        });

    }

    private void onReturnPowerOffIccResult(final boolean success) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOffIccResult(success);
                }
            }
        });
    }

    private void onReturnApduResult(final boolean success, final String apdu, final int apduLength) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnApduResult(success, apdu, apduLength);
                }
            }
        });

    }

    private void onReturnUpdateAIDResult(final boolean result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateAIDResult(result);
                }
            }
        });

    }

    private void onDeviceDisconnected() {
        logger.debug("----------------------->onDeviceDisconnected");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDeviceDisconnected();
                }
            }
        });
    }

    private void onDeviceConnected() {
        logger.debug("---------------------->onDeviceConnected");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDeviceConnected();
                }
            }
        });

    }

    private void onReturnCheckDeviceResult(final boolean correctness) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnCheckDeviceResult(correctness);
                }
            }
        });

    }

    private void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoData) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnDeviceInfo(deviceInfoData);
                }
            }
        });

    }

    private void onReturnAuthenticateDeviceResult(final String data, final String ksn) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnAuthenticateDeviceResult(data,
                            ksn);
                }
            }
        });

    }

    private void onReturnKsn(final Hashtable<String, String> ksnData) {
        logger.debug("onReturnKsn()");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnKsn(ksnData);
                }
            }
        });

    }

    private void onNoDeviceDetected() {
        logger.debug("----------------->onNoDeviceDetected");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onNoDeviceDetected();
                }
            }
        });

    }

    private void onReturnOfflineInquiry(final Hashtable<String, Object> result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnOfflineInquiry(result);
                }
            }
        });
    }

    /**
     * Only the first six and last four digits reach the log. A 19-digit number such as
     * 6222021234567890123 is logged as 622202****0123, a number of 10 digits or fewer as just
     * ****, and null as null. The delegate still receives the full, unmasked value.
     */
    private void onReturnPAN(final String pan) {
        // only the first six and last four digits of the card number are logged
        String maskedPan = pan == null ? null
                : pan.length() > 10 ? pan.substring(0, 6) + "****" + pan.substring(pan.length() - 4) : "****";
        logger.error("PAN:" + maskedPan);
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPAN(pan);
                }
            }
        });
    }

    private void onBatteryLow(final UMSSwipeBasic.BatteryStatus status) {
        logger.debug("---------------------------->onBatteryLow");
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onBatteryLow(status);
                }
            }
        });

    }

    /**
     * Only a normal result and an out-of-paper result are told apart. Every other printer result,
     * including null, is reported as FAIL.
     */
    private UMSSwipeBasic.PrintInfoResult doResult(PrinterResult result) {
        UMSSwipeBasic.PrintInfoResult printResult = null;
        if (result == PrinterResult.NORMAL) {
            printResult = UMSSwipeBasic.PrintInfoResult.OK;
        } else if (result == PrinterResult.OUTOF_PAPER) {
            printResult = UMSSwipeBasic.PrintInfoResult.NO_PAPER;
        } else {
            printResult = UMSSwipeBasic.PrintInfoResult.FAIL;
        }
        return printResult;
    }

    private void onReturnPrintInfoResult(final UMSSwipeBasic.PrintInfoResult result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPrintInfoResult(result);
                }
            }
        });

    }

    private void onReturnUpgradeFirmwareProgress(final UMSSwipeBasic.UpgradeFirmwareInfo info, final String devInfo) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpgradeFirmwareProgress(info,
                            devInfo);
                }
            }
        });

    }

    private void onReturnGetOfflineTransactionInfoResult(
            final Hashtable<String, String> data) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate
                            .onReturnGetOfflineTransactionInfoResult(data);
                }
            }
        });
    }

    /**
     * The list is posted as given and is not copied, so the delegate sees any later change made to
     * it.
     */
    private void onReturnGetOfflineTransactionsResult(
            final int status,
            final ArrayList<Hashtable<String, String>> arrData) {
        mHandler.post(new Runnable() {
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnGetOfflineTransactionsResult(
                            status, arrData);
                }
            }
        });

    }

}
