/*
 * Declares the request that reports whether the device's RID/AID key list was updated, with the
 * keys themselves carried in keyList.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.model.CardPublicKeyDetail;
import com.chinaums.mposplugin.net.base.BaseRequest;

import java.util.List;

/**
 * 上送设备RID/AID的更新结果（绑定设备时平台下发的公钥列表）
 */
public class UpdateDeviceRidOrAidAction {

    public static class Request extends BaseRequest {
        public String msgType = "71000537";
        public String boxId;
        public String isUpdated;
        public List<CardPublicKeyDetail> keyList;

        /**
         * The function code comes from a method, not a field, so unlike msgType it is not part of
         * the JSON that toJsonString writes.
         */
        @Override
        public String getFunctionCode() {
            return "81010004";
        }
    }
}
