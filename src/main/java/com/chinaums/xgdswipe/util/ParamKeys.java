package com.chinaums.xgdswipe.util;

/**
 * The constant keys of parameters
 */
public class ParamKeys {

    /**
     * the key of orderId
     */
    public static String orderIdKey = "orderId";

    /**
     * the key of trackRandom
     */
    public static String trackRandomKey = "trackRandom";

    /**
     * the key of authRandom
     */
    public static String authRandomKey = "authRandom";

    /**
     * the key of amount
     */
    public static String amountKey = "amount";

    /**
     * the key of terminalTime
     */
    public static String terminalTimeKey = "terminalTime";

    /**
     * the key of identifier
     */
    public static String identifierKey = "identifier";

    public static String extraKey = "";

    /**
     * the key of isUseBINA
     */
    public static String useBinAKey = "isUseBINA";

    /**
     * the key of isUseBINB
     */
    public static String useBinBKey = "isUseBINB";

    /**
     * the key of isNeedPIN
     */
    public static String needPinKey = "isNeedPIN";

    /**
     * the key of qpsLimit
     */
    public static String qpsLimitKey = "qpsLimit";

    /**
     * the key of binTables
     */
    public static String binTablesKey = "binTables";
}
