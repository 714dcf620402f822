/*
 * Static helpers for the payment plugin: amount scaling between yuan and smaller units, phone and
 * card masking, parsing map and Bundle values, and error-text lookup for card-reader result codes.
 * The central flow is fillBundleFromRequest, which parses the JSON request under "ums_request"
 * with Gson and copies its fields into the same Bundle. It writes the "extension" sub-bundle that
 * buildExtensionString later turns into a key-length-value string. Everything is stateless apart
 * from three public code strings.
 */
package com.chinaums.mposplugin;

import android.os.Bundle;
import android.text.TextUtils;

import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.mposplugin.model.param.RequestParam;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PluginUtils {

    public static String typeCode01 = "01";
    public static String typeCode02 = "02";
    public static String typeCode03 = "03";

    /**
     * 金额变化:
     *
     * @param oldAmount 原始值
     * @param typeId typeId:
     *               0: 100.00->10000
     *               1.10000->100.00
     *               3.1000000->100.00
     */
    public static String formatAmount(String oldAmount, int typeId) {

        // Unparseable input leaves dold at 0. A typeId other than 0, 1 or 3 returns "0" untouched.
        String ret = "0";
        double dold = 0d;
        try {
            dold = Double.valueOf(oldAmount);
        } catch (Exception e) {
        }
        if (typeId == 0) {//0: 100.00->10000
            try {
                DecimalFormat fmt = new DecimalFormat("0");
                // typeId 0 scales up by 100 with no decimals, so "100.00" becomes "10000".
                // DecimalFormat's default half-even rounding applies to leftover fractions.
                ret = fmt.format(dold * 100);
            } catch (Exception e) {
            }
        } else {
            try {
                DecimalFormat fmt = new DecimalFormat("0.00");
                if (1 == typeId) {//1.10000->100.00
                    // typeId 1 divides by 100 and typeId 3 by 10000, both with two decimals. For
                    // example, "10000" with type 1 and "1000000" with type 3 both give "100.00".
                    ret = fmt.format(dold / 100);
                } else if (3 == typeId) {//3.1000000->100.00
                    ret = fmt.format(dold / 10000);
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * 校验手机号格式
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        String num = "1[0-9]{10}$";
        Pattern p = Pattern.compile(num);
        // matches() requires the whole string to fit, so only 11 digits starting with 1 pass, e.g.
        // "13800000000".
        Matcher m = p.matcher(phoneNumber);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 返回当前系统时间(YYYYMMDD HH:mm:ss)
     */
    public static String getCurrentDateTime() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间

        // The pattern uses a space and colons, e.g. "20240101 08:05:09" style output, despite the
        // yyyyMMddHHmmss variable name.
        String yyyyMMddHHmmss = formatter.format(curDate);
        return yyyyMMddHHmmss;
    }

    //xxxx xxxx xxxx xxxx
    public static String formatWithSpaces(String s) {
        String result = new String();
        char[] snew = s.toCharArray();
        for (int i = 0; i < snew.length; i++) {
            // Inserts a space before every index that is a nonzero multiple of 4, so "1234567890"
            // becomes "1234 5678 90".
            if (i != 0 && i % 4 == 0) {
                result = result + " ";
            }
            result = result + snew[i];
        }
        return result;
    }

    public static boolean isNotEmptyString(String str) {
        return str != null && StringUtils.isNotEmpty(str);
    }

    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder("");
        // Writes key:value; pairs in key-set order. A nested Bundle is recursed and wrapped, as
        // key:[k:v;];.
        for (String key : bundle.keySet()) {
            sb.append(key).append(":");
            if (bundle.get(key) instanceof Bundle) {
                sb.append("[").append(bundleToString((Bundle) bundle.get(key))).append("];");
            } else {
                sb.append(bundle.get(key)).append(";");
            }
        }
        return sb.toString();
    }

    public static long parseLongOrZero(String text) {
        long num;
        try {
            // Any parse failure, including null, blank or "12a", yields 0.
            num = Long.parseLong(text);
        } catch (Exception e) {
            num = 0;
        }

        return num;
    }

    public static String nullToEmpty(String text) {
        // Null and "" both map to "".
        return (isNotEmptyString(text)) ? text : "";
    }

    public static boolean getBooleanFromMap(HashMap<String, Object> hashMap, String key, boolean def) {
        if (hashMap.containsKey(key)) {
            try {
                // Boolean values are used as is. Strings count only if exactly "true" or "false"
                // (case-sensitive); anything else keeps def.
                if (hashMap.get(key) instanceof Boolean) {
                    def = (Boolean) hashMap.get(key);
                } else if (hashMap.get(key) instanceof String) {
                    if ("true".equals((String) hashMap.get(key))) {
                        def = true;
                    } else if ("false".equals((String) hashMap.get(key))) {
                        def = false;
                    }
                }
            } catch (Exception e) {
                LogUtil2.error(e.getMessage());
            }
        }
        return def;

    }

    public static int getIntFromMap(HashMap<String, Object> hashMap, String key, int def) {
        if (hashMap.containsKey(key)) {
            try {
                if (hashMap.get(key) instanceof Integer) {
                    // Integer values are used directly and strings are parsed. A bad string such
                    // as "abc" throws before def is reassigned, so def is returned after logging.
                    // Other types such as Long keep def.
                    def = (Integer) hashMap.get(key);
                } else if (hashMap.get(key) instanceof String) {
                    String userTypeStr = (String) hashMap.get(key);
                    def = Integer.valueOf(userTypeStr);
                }
            } catch (Exception e) {
                LogUtil2.error(e.getMessage());
            }
        }
        return def;
    }

    public static String buildExtensionString(Bundle dataBundle) {
        // Reads the "extension" sub-bundle that fillBundleFromRequest builds. Each value must be a
        // String, or the cast fails.
        Bundle extensionBundle = dataBundle.getBundle("extension");
        StringBuilder extensionReqStr = new StringBuilder("");
        if (extensionBundle != null) {
            try {
                for (String key : extensionBundle.keySet()) {
                    int len = ByteUtils2.byteLength(((String) extensionBundle.get(key)), "GBK");
                    // 长度固定为2位
                    String hexLenHighByte = (len < 10 ? "0" : "") + len + "";
                    extensionReqStr.append(key).append(hexLenHighByte).append(extensionBundle.get(key));
                }
            } catch (Exception e) {
            }

        }
        return extensionReqStr.toString();
    }

    public static String maskCardNumber(String str) {
        if ("".equals(str) || str == null) {
            return str;
        } else {

            if (str.length() <= 10) {
                return str;
            } else {
                // Keeps the first 6 and last 4 characters and stars out the rest, since 42 is the
                // char code of '*'. For example, "1234567890123456" becomes "123456******3456".
                // Ten characters or fewer are returned unchanged.
                char[] e = new char[str.length() - 10];

                for (int i = 0; i < e.length; ++i) {
                    e[i] = 42;
                }

                str = str.substring(0, 6) + new String(e) + str.substring(str.length() - 4);
                return str;
            }
        }
    }

    public static String maskPhoneNumber(String str) {
        if ("".equals(str) || str == null) {

            return "";
        } else {

            // Keeps the first 3 and last 4 characters around four stars, e.g. "13800001234"
            // becomes "138****1234". Null or empty returns "".
            str = str.substring(0, 3) + "****" + str.substring(str.length() - 4);
        }
        return str;
    }


    /**
     * 重置刷卡器，再重新设置回调
     */
    public static void resetSwipeDriver(DriverInfo driverInfo) {
        // A null info or driver does nothing. Otherwise the driver is reset and then given a new
        // UMSSwipeDelegateAdaptor as its delegate, in that order.
        if (driverInfo != null && driverInfo.driver != null) {
            driverInfo.driver.resetUMSSwipe();
            driverInfo.driver.setUMSSwipeDelegate(new UMSSwipeDelegateAdaptor());
        }
    }


    public static String elapsedTimeMessage(long startTime) {
        // Milliseconds from startTime, which must come from System.currentTimeMillis, to now.
        long elapsedTime = System.currentTimeMillis() - startTime;
        return " 耗时: " + elapsedTime + " 毫秒";
    }

    public static void fillBundleFromRequest(Bundle bundle) {
        RequestParam mRequestParam = new GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .fromJson(bundle.getString("ums_request", ""),
                        new TypeToken<RequestParam>() {
                        }
                                .getType());
        // functionType and sign are stored before the empty-business_id check, so they are present
        // even when the method returns early.
        bundle.putString("functionType", mRequestParam.business_id);
        bundle.putString("sign", mRequestParam.sign);
        if (TextUtils.isEmpty(mRequestParam.business_id)) {
            return;
        }
        try {
            // Copies the extension map into a nested Bundle under "extension" for
            // buildExtensionString.
            if (mRequestParam.extend_params != null && mRequestParam.extend_params.extension != null) {
                Bundle extension = new Bundle();
                for (String key : mRequestParam.extend_params.extension.keySet()) {
                    extension.putString(key, mRequestParam.extend_params.extension.get(key));
                }
                bundle.putBundle("extension", extension);
            }

            if (mRequestParam.data != null) {
                // Reflection copies every declared String field through its getter, built from the
                // field name such as amount becoming getAmount. Non-String fields are skipped.
                Field[] fields = mRequestParam.data.getClass().getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    String firstLetter = name.substring(0, 1);
                    String type = fields[i].getGenericType().toString();

                    String getName = "get" + firstLetter.toUpperCase() + name.substring(1);

                    if (type.equals("class java.lang.String")) {
                        Method method = mRequestParam.data.getClass().getMethod(getName);
                        String value = (String) method.invoke(mRequestParam.data);
                        // "true" or "false" in any case is stored as a boolean; other non-null
                        // strings are stored as strings, and nulls are skipped.
                        if (value != null && ("true".equalsIgnoreCase(value)
                                || "false".equalsIgnoreCase(value))) {
                            bundle.putBoolean(name, Boolean.parseBoolean(value));
                        } else if (value != null) {
                            bundle.putString(name, value);
                        }
                    }
                }
            }

            if (mRequestParam.extend_params != null) {
                // The same copy is applied to extend_params after data, so a field with the same
                // name overwrites the value from data. The map-typed extension field is skipped
                // because it is not a String.
                Field[] fields = mRequestParam.extend_params.getClass()
                        .getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    String firstLetter = name.substring(0, 1);
                    String type = fields[i].getGenericType().toString();

                    String getName = "get" + firstLetter.toUpperCase() + name.substring(1);
                    if (type.equals("class java.lang.String")) {
                        Method method = mRequestParam.extend_params.getClass()
                                .getMethod(getName);
                        String value = (String) method.invoke(mRequestParam.extend_params);
                        if (value != null && ("true".equalsIgnoreCase(value)
                                || "false".equalsIgnoreCase(value))) {
                            bundle.putBoolean(name, Boolean.parseBoolean(value));
                        } else if (value != null) {
                            bundle.putString(name, value);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A missing getter or failed invoke stops the remaining copies; keys written before
            // the failure stay in the bundle.
            e.printStackTrace();
        }
    }


    public static String errorMessageForCode(int code) {

        String msg = "";
        // Covers every code from -8001 through -8025 plus -8999. Any other code yields "".
        switch (code) {
            case -8999:
                msg = "其他错误异常";
                break;
            case -8009:
                msg = "读卡失败";
                break;
            case -8010:
                msg = "卡片已锁";
                break;
            case -8007:
                msg = "标准流程脱机接受";
                break;
            case -8006:
                msg = "电子现金脱机接受";
                break;
            case -8008:
                msg = "交易中卡片被移开";
                break;
            case -8011:
                msg = "参数错";
                break;
            case -8012:
                msg = "无共同应用";
                break;
            case -8013:
                msg = "应用已锁";
                break;
            case -8014:
                msg = "交易fallback";
                break;
            case -8015:
                msg = "数据认证失败";
                break;
            case -8016:
                msg = "应用尚未生效";
                break;
            case -8017:
                msg = "应用已失效";
                break;
            case -8018:
                msg = "持卡人验证失败";
                break;
            case -8019:
                msg = "交易应联机";
                break;
            case -8020:
                msg = "交易取消";
                break;
            case -8021:
                msg = "交易拒绝";
                break;
            case -8022:
                msg = "发卡行认证失败";
                break;
            case -8023:
                msg = "发卡行脚本执行失败";
                break;
            case -8024:
                msg = "应用不接受，可重新选择";
                break;
            case -8025:
                msg = "电子现金脱机拒绝";
                break;
            case -8001:
                msg = "请尝试其他通信界面";
                break;
            case -8002:
                msg = "非接触QPBOC交易脱机接受";
                break;
            case -8003:
                msg = "非接触QPBOC交易联机";
                break;
            case -8004:
                msg = "非接触PBOC交易联机";
                break;
            case -8005:
                msg = "非接触MSD交易联机";
                break;
            default:
                msg = "";
                break;
        }
        return msg;
    }

    /**
     * 判断读卡方式
     */
    public static boolean isCardReadType(int type) {
        // Only the values 1, 2, 4, 11, 12 and 13 return true.
        return type == 11 || type == 1
                || type == 2 || type == 4
                || type == 12 || type == 13;
    }

}
