/*
 * Keeps offline card-transaction records in a record file on the attached device's store module:
 * saveOfflineData flattens a key/value table into one pipe-separated record, and getOfflineData
 * and getOfflineDataCount split records back into tables keyed by the same ordered keys array. The
 * first field, the transaction id from getTransactionId, is the 14-character search field that
 * lookups and comfirmOffline match on. One shared instance holds the device, so getInstance must
 * be called before any other method. When a store call fails with native code "06", each of the
 * save, read and list methods calls initOfflineFile to recreate the file.
 */
package com.newland.umsswipe.impl;

import android.util.Log;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.store.StoreModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class OffLineStorageManager {
    /**
     * Records are searched on their first 14 bytes, which is where the transaction id lands
     * because it is the first key written.
     */
    private static final int searchField1Offset = 0;
    private static final int searchField1Len = 14;

    /**
     * 脱机文件
     */
    private static final String OffLineFileName = "offlineFile";

    private static final String TAG = "OffLineStorageManager";
    /**
     * Record length handed to initRecord; a record longer than this is not trimmed before
     * addRecord.
     */
    private static final int OfflineFile_Len = 512;
    static OffLineStorageManager offLineStorageManager = null;
    private Object datastring;
    private Device device;
    /**
     * 交易id
     */
    public static final String transactionId = "transactionId";
    /**
     * 交易时间
     */
    public static final String transactionTime = "transactionTime";
    /**
     * 交易金额
     */
    public static final String transactionAmount = "transactionAmount";
    /**
     * 脱机余额
     */
    public static final String cardBalance = "cardBalance";
    /**
     * 卡有效期
     */
    public static final String cardExpiredDate = "cardExpiredDate";
    /**
     * 智能卡唯一标示
     */
    public static final String identifier = "identifier";


    /**
     * 脱机交易数据
     */
    private String[] keys = new String[]{
            transactionId,
            transactionTime,
            transactionAmount,
            cardBalance,
            NewlandMe30Pos.OnlineProcessKey.cardSeqNum.toString(),
            NewlandMe30Pos.OnlineProcessKey.PAN.toString(),
            NewlandMe30Pos.OnlineProcessKey.icData.toString(),
            NewlandMe30Pos.OnlineProcessKey.pbocKsn.toString(),
            NewlandMe30Pos.OnlineProcessKey.orderId.toString(),
            cardExpiredDate,
            identifier
    };


    private OffLineStorageManager() {
    }

    /**
     * Every call replaces the shared device, so all holders of the instance use whichever device
     * was passed most recently.
     */
    public static OffLineStorageManager getInstance(Device device) {
        if (offLineStorageManager == null) {
            offLineStorageManager = new OffLineStorageManager();
        }
        offLineStorageManager.device = device;
        return offLineStorageManager;
    }

    /**
     * 存储脱机交易数据到本地文件
     *
     * @param mapData
     */
    public void saveOfflineData(Hashtable<String, String> mapData) {
        try {
            // String concatenation writes a missing key as the text null; with only transactionId
            // "A" and transactionTime "B" set, the record starts "A|B|null|" and ends with a
            // trailing "|".
            String datastr = "";
            for (String key : keys) {
                datastr = datastr + mapData.get(key) + "|";
            }

            Log.d(TAG, "脱机非接交易id=" + mapData.get(transactionId));
            StoreModule module = (StoreModule) device.getStandardModule(ModuleType.COMMON_STORE);
            // A count failing with native code "06" is taken to mean the file does not exist yet,
            // so it is created before the record is added.
            try {
                Log.d(TAG, "脱机流水数量：" + module.getRecordCount(OffLineFileName));
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof DeviceInvokeException && "06".equals(((DeviceInvokeException) e).getNativeCode())) {
                    initOfflineFile();//现在库文件不存在了  创建库文件;
                }
            }
            // The add runs whether or not the count succeeded; if it fails, the outer handler
            // recreates the file on code "06" and this record is not stored.
            module.addRecord(OffLineFileName, datastr.getBytes());// 存储脱机文件
        } catch (Exception e) {
            e.printStackTrace();

            if (e instanceof DeviceInvokeException) {
                if (((DeviceInvokeException) e).getNativeCode().equals("06")) {
                    initOfflineFile();
                }
            }
        }
    }

    /**
     * Looks up the record whose first field equals searchValue1 and maps its fields to keys in
     * order; fields past keys.length are ignored, and on a failure the table built so far,
     * possibly empty, is returned.
     */
    public Hashtable<String, String> getOfflineData(String searchValue1) {
        Hashtable<String, String> mapData = null;
        try {

            mapData = new Hashtable<String, String>();
            StoreModule module = (StoreModule) device.getStandardModule(ModuleType.COMMON_STORE);
            // Matches searchValue1 at byte offset 0 of each record, the same field comfirmOffline
            // matches on.
            byte[] rsp = module.getRecord(OffLineFileName, searchField1Offset, searchValue1.getBytes(), new byte[0]);
            String log = new String(rsp);
            Log.d(TAG, "脱机非接交易id=" + searchValue1);
            String[] strs = createOffData(log);
            int offset = 0;
            for (String str : strs) {
                if (offset >= keys.length) {
                    continue;
                }
                mapData.put(keys[offset], str);
                offset++;
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (e instanceof DeviceInvokeException) {
                DeviceInvokeException deviceException = (DeviceInvokeException) e;
                if (deviceException.getNativeCode().equals("06")) {
                    System.out.println(deviceException.getNativeCode());
                    initOfflineFile();
                }
            }
        }
        return mapData;
    }


    /**
     * Reads records 1 to getRecordCount in turn, skipping any whose first field is not a
     * 14-character id other than "0"; a failure part-way returns the records collected before it.
     */
    public ArrayList<Hashtable<String, String>> getOfflineDataCount() {
        ArrayList<Hashtable<String, String>> offlineDataList = new ArrayList<>();
        try {
            StoreModule module = (StoreModule) device.getStandardModule(ModuleType.COMMON_STORE);
            int recordCount = module.getRecordCount(OffLineFileName);
            for (int offset = 1; offset <= recordCount; offset++) {

                byte[] rsp = module.getRecord(OffLineFileName, offset, new byte[0], new byte[0]);
                String log = "";
                // A null record becomes an empty string, whose split gives [""], so the length
                // check below skips it.
                if (rsp != null)
                    log = new String(rsp);
                String[] strs = createOffData(log);
                String orderId = strs[0];
                if (orderId == null || orderId.equals("0") || orderId.length() != 14) {
                    continue;
                }
                Hashtable<String, String> mapData = new Hashtable<String, String>();
                for (int i = 0; i < strs.length && i < keys.length; i++) {
                    mapData.put(keys[i], strs[i]);
                }
                offlineDataList.add(mapData);
            }
            Log.d(TAG, "脱机流水数量：" + offlineDataList.size());
        } catch (Exception e) {
            e.printStackTrace();

            if (e instanceof DeviceInvokeException) {
                DeviceInvokeException deviceException = (DeviceInvokeException) e;
                if (deviceException.getNativeCode().equals("06")) {
                    System.out.println(deviceException.getNativeCode());
                    initOfflineFile();
                }
            }
        }
        return offlineDataList;
    }

    /***
     * 脱机文件上传成功  更新标记
     * @return void
     * @param searchValue1
     */
    public void comfirmOffline(String searchValue1) {
        StoreModule module = (StoreModule) device.getStandardModule(ModuleType.COMMON_STORE);
        module.updateRecord(OffLineFileName, searchField1Offset, searchValue1.getBytes(), new byte[0], "".getBytes());
    }

    /**
     * String.split drops trailing empty strings, so the trailing "|" of a saved record adds no
     * field: "A|B|" gives ["A","B"].
     */
    private String[] createOffData(String log) {
        return log.split("\\|");
    }

    public void initOfflineFile() {
        try {
            StoreModule module = (StoreModule) device.getStandardModule(ModuleType.COMMON_STORE);
            // Declares the file with the record length and a 14-byte search field starting at
            // offset 0, matching searchField1Offset and searchField1Len.
            module.initRecord(OffLineFileName, OfflineFile_Len, 0, searchField1Len, 100, 1);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getData(String str) {
        if (str == null)
            return "";
        return str;
    }


    /**
     * 返回 交易流水id
     *
     * @return
     */
    public static String getTransactionId() {
        // Gives 14 digits, matching searchField1Len and the length check in getOfflineDataCount.
        String str = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Log.d(TAG, "脱机非接交易id=" + str);
        return str;
    }
}
