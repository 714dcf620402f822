/*
 * Holds the plugin's shared constant tables as nested enums plus one holder class: platform
 * sub-codes, second-level result codes with messages, first-level result codes, transaction types,
 * signing flags, card types and environment labels. Each enum stores its wire value in fields set
 * by its constructor and exposes them through getters. Only two kinds of lookup turn incoming
 * values back into constants: MAIN.parseMAIN matches a code string and returns null when nothing
 * matches, while the two Transaction.parseTransaction overloads match a type string or an integer
 * function code and fall back to UNKNOWN.
 */
package com.chinaums.mposplugin;

public class Const {

    /**
     * Two-digit string codes per source; there is no parse method, so callers map a received code
     * back by comparing it with getCode().
     */
    public enum SUB_CODE_PLATFORM {
        APP("03"),
        DEVICE("04"),//设备
        REMOTE("02")//远程
        ;

        private String code;


        SUB_CODE_PLATFORM(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }


    /**
     * 2级返回码：正常成功状态码
     */
    public enum SUB {
        /**
         * Each SUB constant pairs a code string with a message; the SC_1001xx block reports a
         * completed transaction together with what happened to the paper or sent sales slip and to
         * the signature upload.
         */
        SUCCESS_S_S_N("SC_100100", "打印纸质签购单成功，并且签名上送成功。"),
        SUCCESS_S_F_N("SC_100101", "打印纸质签购单成功，但签名上送超时或失败。"),
        SUCCESS_F_S_N("SC_100102", "打印纸质签购单失败，但签名上送成功。"),
        SUCCESS_F_F_N("SC_100103", "打印纸质签购单失败，并且签名上送超时或失败。"),
        SUCCESS_U_U_N("SC_100104", "电子签购单加载失败（未签名、未打印）。"),
        SUCCESS_S_N_N("SC_100105", "打印纸质签购单成功（免签名）。"),
        SUCCESS_F_N_N("SC_100106", "打印纸质签购单失败（免签名）。"),
        SUCCESS_U_U_U("SC_100107", "电子签购单加载失败（未打印,未签名）。"),
        SUCCESS_U_S_S("SC_100108", "发送签购单成功，签名上送成功。"),
        SUCCESS_U_S_U("SC_100109", "不发送短信签购单，签名上送成功。"),
        SUCCESS_U_F_U("SC_100110", "不发送短信签购单，签名上送超时或失败。"),
        SUCCESS_U_F_F("SC_100111", "发送短信签购单超时或失败，签名上送超时或失败。"),
        SUCCESS_U_N_S("SC_100112", "发送签购单成功，免签名。"),
        SUCCESS_U_N_F("SC_100113", "发送短信签购单超时或失败，免签名。"),
        SUCCESS_U_N_U("SC_100114", "不发送短信签购单。"),
        SUCCESS_N_N_N("SC_100199", "交易成功"),//未知签购单处理结果
        SUCCESS("SC_100300", "业务处理成功"),

        /**
         * 2级返回码：取消成功状态码
         */
        CANCEL_BACK("SC_300100", "用户取消交易"),//返回键取消
        /**
         * These three cancellation constants share one message and differ only by code, so the
         * code, not the text, tells which path cancelled.
         */
        CANCEL_POS("SC_300101", "用户取消交易"), //刷卡Uecr返回的取消
        CANCEL_OTHER("SC_300102", "用户取消交易"), //uecr返回的其他消息


        /**
         * 2级返回码：失败状态码
         */

        //定位类错误失败
        FAIL_LOCATION("SC_300103", "定位失败，请检查定位功能是否已开启"),
        //补发类错误失败
        FAIL_RESUPPLY_F_N_N("SC_300104", "补发签购单，打印纸质签购单失败。"),
        FAIL_RESUPPLY_N_N_F("SC_300105", "补发签购单，发送电子签购单失败。"),
        FAIL_N_N_F("SC_300106", "交易未成功，不能补发"),
        //二维码类错误失败
        CB_UNPAY("SC_300107", "二维码失效，用户未支付"),
        CB_GETAGAIN_F("SC_300108", "重新获取二维码失败"),
        FAIL_GOODS_UPLOAD("SC_300109", "B扫C商品信息上送超时"),
        CANCEL_BACK_OTHER("SC_300110", "用户取消交易"),//返回键取消
        FAIL_GETTI("SC_300111", "B扫C交易信息为空,请再次尝试"),
        FAIL_GETARG("SC_300112", "交易信息为空,请再次尝试"),
        //无gps模块
        WITHOUT_GPS("SC_300113", "定位失败，该设备无定位模块"),

        /**
         * FAIL_POS_N and FAIL_N share SC_999999, so a code string alone cannot tell them apart,
         * and this class has no lookup from code to SUB.
         */
        FAIL_POS_N("SC_999999", ""),
        FAIL_POS_TIMEOUT("SC_300401", "刷卡超时"),
        FAIL_POS_ERROR("SC_300402", "发生异常，请确认交易"),
        FAIL_REVERSAL_F("SC_300403", "卡片拒绝交易，请以当日交易状态为准。"),
        FAIL_POS_T("SC_300404", "按了取消键或等待超时"),
        /**
         * Although listed among the terminal failures, this code is in the SC_2001xx range, the
         * same as FAIL_NETWORK_N below.
         */
        FAIL_NETWORK_T("SC_200100", "交易超时，请以实际交易状态为准"),
        //网络类错误
        FAIL_NETWORK_N("SC_200101", "网络连接超时"),
        FAIL_N("SC_999999", ""),

        PARAM_ERROR_F("SC_320100","");
        private String code;
        private String msg;

        /**
         * Code and message are fixed per constant at class load; neither field has a setter.
         */
        SUB(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }


    }


    /**
     * 1级返回码
     */
    public enum MAIN {

        /**
         * The first-level prefixes follow the messages: MC_1 for success, MC_2 for a network
         * failure, MC_3 for a business or parameter failure.
         */
        SUCCESS("MC_110001", "接口调用成功"),
        NETWORK_ERROR("MC_210001", "接口调用失败，网络错误"),
        BUSNESS_ERROR("MC_310001", "接口调用失败，业务错误"),
        PARAM_ERROR("MC_310002", "接口调用失败，参数错误");

        private String code;
        private String msg;

        MAIN(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /**
         * Compares the argument with each constant's code in declaration order, calling equals on
         * the constant's string so a null argument does not throw; a null or unmatched code such
         * as "MC_999999" returns null rather than a constant, so callers must null-check before
         * calling getCode or getMsg on the result.
         */
        public static MAIN parseMAIN(String code) {
            if (SUCCESS.getCode().equals(code)) {
                return SUCCESS;
            } else if (NETWORK_ERROR.getCode().equals(code)) {
                return NETWORK_ERROR;
            } else if (BUSNESS_ERROR.getCode().equals(code)) {
                return BUSNESS_ERROR;
            } else if (PARAM_ERROR.getCode().equals(code)) {
                return PARAM_ERROR;
            }

            return null;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }


    /**
     * Each transaction carries a numeric function code, a service type string used by the string
     * lookup and a description; UNKNOWN is what both lookups return when nothing matches.
     */
    public enum Transaction {

        UMS_TRADE_PAY(1001, "ums.trade.pay.wo8y2lsu", "消费"),
        UMS_TRADE_PAY_CANCEL(1004, "ums.trade.pay.cancel.3swpkouq", "消费撤销"),
        UMS_TRADE_PREAUTH(1010, "ums.trade.preauth.z1r1inf1", "预授权"),
        UMS_TRADE_PREAUTH_CANCEL(1013, "ums.trade.preauth.cancel.q4nro9ty", "权预授权撤销"),
        UMS_TRADE_PREAUTH_COMPLETE(1011, "ums.trade.preauth.complete.ogkg8cf2", "预授权完成"),
        UMS_TRADE_PREAUTH_COMPLETE_CANCEL(1014, "ums.trade.preauth.complete.cancel.z2nhgt43", "权预授权完成撤销"),
        UMS_TRADE_REFUND(1017, "ums.trade.refund.9sgcd6zo", "联机退货"),

        UMS_TRADE_QUERY_ORDER(1002, "ums.trade.query.order.x4o1jmkb", "订单查询"),

        UMS_TRADE_RESUPPLY_VOUCHER(1003, "ums.trade.resupply.voucher.57pxfv4r", "补发签购单"),

        UMS_DEVICE_CONNECT(1007, "ums.device.connect.iertsl9s", "设备连接"),
        UMS_DEVICE_PRINT(1005, "ums.device.print.cpuhqbfa", "打印小票"),
        UMS_DEVICE_QUERY_PRINT(1019, "ums.device.query.print.cpuhqbfa", "查询打印小票"),
        UMS_DEVICE_GET_ID(1009, "ums.device.get.id.ounr0y6g", "获取设备号"),


        UMS_TRADE_CARD_NUM_GET(1016, "ums.trade.card.num.get.o5ha1e8n", "刷卡取卡号"),
        UMS_UTIL_CURRENT_ENV_CHECK(1015, "ums.util.current.env.check.qfk1ok98", "检测环境"),
        UMS_UTIL_VERSION_CHECK(1006, "ums.util.current.ver.check.lfgnek01", "检测升级"),

        UMS_TRADE_QUERY_BALANCE(1018, "ums.trade.query.balance.ow3rvadd3", "余额查询"),
        UMS_TRADE_WITHDRAW(1020, "ums.trade.withdraw.ow3rvdfffd", "自助取款"),

        UMS_TRADE_FOREIGN_CARD_ACQUIRE(1021, "ums.trade.foreign.card.acquire.wffbr8rg", "外卡收单"),
        /**
         * UMS_TRADE_POS and UMS_TRADE_CSCANB reuse UMS_TRADE_PAY's type string, so they differ
         * from it only by function code and description.
         */
        UMS_TRADE_POS(1022, "ums.trade.pay.wo8y2lsu", "POS通消费"),
        UMS_TRADE_CSCANB(1023, "ums.trade.pay.wo8y2lsu", "C扫B消费"),
        /**
         * Reuses UMS_TRADE_REFUND's type string.
         */
        UMS_TRADE_POS_REFUND(1024, "ums.trade.refund.9sgcd6zo", "POS通退货"),
        UMS_TRADE_QUERY_ORDER_DETIAL(1025, "ums.trade.query.order.detial.1wefg5hn", "当日交易明细查询"),
        UNKNOWN(1000, "unknown", "未知交易类型");


        /**
         * Numeric id; for most constants the integer lookup also accepts this same value.
         */
        private int functionCode;
        /**
         * Service name that the string lookup compares against.
         */
        private String functionType;
        private String discrible;

        Transaction(int functionCode, String functionType, String discrible) {
            this.functionCode = functionCode;
            this.functionType = functionType;
            this.discrible = discrible;
        }

        /**
         * 通过服务type解析
         */
        public static Transaction parseTransaction(String type) {

            // Checks types in a fixed order and returns the first match, so a string shared by
            // several constants resolves to the earliest checked one, e.g.
            // "ums.trade.refund.9sgcd6zo" yields UMS_TRADE_REFUND.
            if (UMS_TRADE_PAY.getFunctionType().equals(type)) {
                return UMS_TRADE_PAY;
            } else if (UMS_TRADE_PAY_CANCEL.getFunctionType().equals(type)) {
                return UMS_TRADE_PAY_CANCEL;
            } else if (UMS_TRADE_PREAUTH.getFunctionType().equals(type)) {
                return UMS_TRADE_PREAUTH;
            } else if (UMS_TRADE_PREAUTH_CANCEL.getFunctionType().equals(type)) {
                return UMS_TRADE_PREAUTH_CANCEL;
            } else if (UMS_TRADE_PREAUTH_COMPLETE.getFunctionType().equals(type)) {
                return UMS_TRADE_PREAUTH_COMPLETE;
            } else if (UMS_TRADE_PREAUTH_COMPLETE_CANCEL.getFunctionType().equals(type)) {
                return UMS_TRADE_PREAUTH_COMPLETE_CANCEL;
            } else if (UMS_TRADE_REFUND.getFunctionType().equals(type)) {
                return UMS_TRADE_REFUND;
            } else if (UMS_TRADE_QUERY_ORDER.getFunctionType().equals(type)) {
                return UMS_TRADE_QUERY_ORDER;
            } else if (UMS_TRADE_RESUPPLY_VOUCHER.getFunctionType().equals(type)) {
                return UMS_TRADE_RESUPPLY_VOUCHER;
            } else if (UMS_DEVICE_CONNECT.getFunctionType().equals(type)) {
                return UMS_DEVICE_CONNECT;
            } else if (UMS_DEVICE_PRINT.getFunctionType().equals(type)) {
                return UMS_DEVICE_PRINT;
            } else if (UMS_DEVICE_QUERY_PRINT.getFunctionType().equals(type)) {
                return UMS_DEVICE_QUERY_PRINT;
            } else if (UMS_DEVICE_GET_ID.getFunctionType().equals(type)) {
                return UMS_DEVICE_GET_ID;
            } else if (UMS_TRADE_CARD_NUM_GET.getFunctionType().equals(type)) {
                return UMS_TRADE_CARD_NUM_GET;
            } else if (UMS_UTIL_CURRENT_ENV_CHECK.getFunctionType().equals(type)) {
                return UMS_UTIL_CURRENT_ENV_CHECK;
            } else if (UMS_UTIL_VERSION_CHECK.getFunctionType().equals(type)) {
                return UMS_UTIL_VERSION_CHECK;
            } else if (UMS_TRADE_QUERY_BALANCE.getFunctionType().equals(type)) {
                return UMS_TRADE_QUERY_BALANCE;
            } else if (UMS_TRADE_WITHDRAW.getFunctionType().equals(type)) {
                return UMS_TRADE_WITHDRAW;
            } else if (UMS_TRADE_FOREIGN_CARD_ACQUIRE.getFunctionType().equals(type)) {
                return UMS_TRADE_FOREIGN_CARD_ACQUIRE;
            }else if (UMS_TRADE_POS_REFUND.getFunctionType().equals(type)) {
                return UMS_TRADE_POS_REFUND;
            }else if (UMS_TRADE_QUERY_ORDER_DETIAL.getFunctionType().equals(type)) {
                return UMS_TRADE_QUERY_ORDER_DETIAL;
            }

            // A null or unrecognised type ends up here, since every check calls equals on the
            // constant's own string.
            return UNKNOWN;
        }

        /**
         * 通过功能码解析
         */
        public static Transaction parseTransaction(int functionCode) {

            // Accepts two numbering schemes: small values from the terminal side (see the uecr
            // note) and 10xx values, most of which equal the returned constant's own functionCode;
            // for example 12 and 1004 both give UMS_TRADE_PAY_CANCEL, and 2, 11, 13 and 1012 all
            // give UMS_TRADE_PAY.
            switch (functionCode) {
                case 2: //uecr的code
                case 11:
                case 13:
                case 1012:
                    return UMS_TRADE_PAY;
                case 4:
                case 12:
                case 1004:
                    return UMS_TRADE_PAY_CANCEL;
                case 5:
                case 1010:
                    return UMS_TRADE_PREAUTH;

                case 6:
                case 1011:
                    return UMS_TRADE_PREAUTH_COMPLETE;

                case 7:
                case 1013:
                    return UMS_TRADE_PREAUTH_CANCEL;

                case 8:
                case 1014:
                    return UMS_TRADE_PREAUTH_COMPLETE_CANCEL;

                case 10:
                case 1017:
                    return UMS_TRADE_REFUND;

                case 1002:
                case 24:
                    return UMS_TRADE_QUERY_ORDER;

                case 3:
                case 1003:
                    return UMS_TRADE_RESUPPLY_VOUCHER;

                case 18:
                case 1007:
                    return UMS_DEVICE_CONNECT;

                case 1005:
                case 20:
                    return UMS_DEVICE_PRINT;
                case 15:
                case 1019:
                    return UMS_DEVICE_QUERY_PRINT;
                case 19:
                case 1009:
                    return UMS_DEVICE_GET_ID;

                case 9:
                case 1016:
                    return UMS_TRADE_CARD_NUM_GET;

                case 25:
                case 1015:
                    return UMS_UTIL_CURRENT_ENV_CHECK;
                case 1006:
                    return UMS_UTIL_VERSION_CHECK;

                case 14:
                case 1018:
                    return UMS_TRADE_QUERY_BALANCE;
                case 16:
                case 1020:
                    return UMS_TRADE_WITHDRAW;
                case 17:
                case 1021:
                    return UMS_TRADE_FOREIGN_CARD_ACQUIRE;
                case 22:
                case 1024:
                    return UMS_TRADE_POS_REFUND;
                case 23:
                case 1025:
                    return UMS_TRADE_QUERY_ORDER_DETIAL;
            }

            // Values that match no case, such as 0 or 1026, return UNKNOWN instead of throwing.
            return UNKNOWN;
        }

        public int getFunctionCode() {
            return functionCode;
        }

        public String getFunctionType() {
            return functionType;
        }

        public String getDiscrible() {
            return discrible;
        }


    }


    /**
     * 是否需要签名类型
     */
    public enum IsNeedSign {
        /**
         * A string flag "1"/"0" rather than a boolean; callers send or compare the getValue()
         * text.
         */
        NEED_SIGN("1"),
        UNNEED_SIGN("0");

        private String value;

        IsNeedSign(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 已签名或无签名
     */
    public enum HasSignPic {
        /**
         * Uses the same "1"/"0" string convention as IsNeedSign, here for whether a signature
         * picture exists.
         */
        SIGNED("1"),
        UNSIGN("0");

        private String value;

        HasSignPic(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * 取卡类型：BANKCARD/M1
     */
    public enum CardType {
        /**
         * Each value string equals its constant's name, so getValue() gives the same text as
         * name().
         */
        BANKCARD("BANKCARD"),
        M1("M1");

        private String value;

        CardType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * Environment labels kept as static strings rather than an enum, so callers must compare them
     * with equals, not by reference.
     */
    public static class Environment2 {
        /**
         * 生产
         */
        public static String prod = "PROD";
        /**
         * 测试
         */
        public static String test = "TEST";

        /**
         * 灰度
         */
        public static String green = "GREEN";

        /**
         * UAT
         */
        public static String uat = "UAT";
        /**
         * LJFD-测试
         */
        public static String ljfdTest = "LJFD_TEST";
        /**
         * LJFD-生产
         */
        public static String ljfdProd = "LJFD_PROD";

        /**
         * AAR-测试
         */
        public static String aarTest = "AAR_TEST";
        /**
         * AAR-灰度
         */
        public static String aarGreen = "AAR_GREEN";
        /**
         * AAR-生产
         */
        public static String aarProd = "AAR_PROD";

        /**
         * GX-测试
         */
        public static String gxTest = "GX_TEST";
        /**
         * GX-生产
         */
        public static String gxProd = "GX_PROD";


    }



}
