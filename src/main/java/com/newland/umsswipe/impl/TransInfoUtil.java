/*
 * Decodes a byte response of several transaction entries into TransInfo objects: the bytes become
 * lowercase hex text, the text is split on "3b" (the hex of byte 0x3B), short pieces are rejoined,
 * and each entry's fixed character positions are read for time, amount, terminal number and type.
 */
package com.newland.umsswipe.impl;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class TransInfoUtil {
    private static final String TAG = "TransInfoUtil";
    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(TAG);

    public static ArrayList<TransInfo> getTransInfo(byte[] responseData){
        ArrayList<TransInfo> list = new ArrayList<>();
        if (null == responseData){
            return list;
        }

        String logStr = printHexString(responseData);
        // Lowercase "3b" matches because printHexString only emits lowercase digits.
        String strs[] = logStr.split("3b");
        int num = strs.length;
        String newStrs[] = new String[num];
        int offset = 0;
        for(int i = 0; i < strs.length; i++) {
            // A piece under 88 hex characters whose join with the next piece also stays under 88
            // is taken as one entry cut by a 0x3B byte inside its data; pieces of 40 and 40
            // characters rejoin to 82 and count as one, and num drops by one for each join.
            if(strs[i].length() < 88 && i < strs.length - 1 && ((strs[i] + "3b" + strs[i + 1]).length() < 88)) {
                newStrs[offset] = strs[i] + "3b" + strs[i + 1];
                i++;
                num--;
            } else {
                newStrs[offset] = strs[i];
            }
            offset ++;
        }

        for(int i = 0; i < num; i++) {
            String transStr = newStrs[i];
            TransInfo ti = new TransInfo();
            // The entry holds a two-digit year, so the first two digits of the current year are
            // prepended to make a 14-digit yyyyMMddHHmmss string.
            String century = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(0,2);
            century = century + transStr.substring(0,12);
            ti.setTime(setFormatDate(century));
            // Characters 13 to 23 are read as a decimal number; character 12 is skipped.
            ti.setAnmout(Integer.parseInt(transStr.substring(13,24)));
            ti.setType(getType(transStr.substring(84,86)));
            try {
                // Characters 44 to 83 are 20 bytes in hex, decoded as GBK text; the entry must be
                // at least 86 characters long or substring throws and the whole call fails.
                ti.setTrmn(new String(ISOUtils.hex2byte(transStr.substring(44, 84)),"gbk"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            logger.error(transStr.substring(44, 84));
            logger.error(ti.getTrmn());

            list.add(ti);
        }

        return list;
    }

    /**
     * Two lowercase hex digits per byte, with single digits zero-padded, so byte offsets in the
     * data are exactly half the character offsets used above.
     */
    private static String printHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * Converts yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss and returns null when the text does not
     * parse.
     */
    private static String setFormatDate(String date) {
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date1 = sdf1.parse(date);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf2.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the first byte of a two-hex-digit code to a transaction type label; any code not listed
     * returns null.
     */
    private static String getType(String s) {
        String type = null;
        byte[] d = ISOUtils.hex2byte(s);
        logger.debug("type:"+Arrays.toString(d));
        switch (d[0]){
            case 0x00:
                return "消费";// consumption
            case 0x01:
                return "取现";// withdraw money
            case 0x17:
                return "充值撤销";// Recharge cancellation
            case 0x31:
                return "查余";// Query remaining
            case 0x40:
                return "转账";// transfer
            case 0x60:
                return "圈存-指定帐户";// Load - specified account
            case 0x62:
                return "圈存-非指定帐户";// Load - non-specified account
            case 0x63:
                return "圈存-现金圈存";// Load - cash load

            default:
                return type;

        }
    }
}
