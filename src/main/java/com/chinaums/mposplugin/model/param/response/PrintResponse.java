/*
 * Ignores the response and only adds the device id to resParam.data when resParam.main_code equals
 * the code of Const.MAIN.SUCCESS.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class PrintResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam resParam) {
        if (Const.MAIN.SUCCESS.getCode().equals(resParam.main_code)) {
            // Unlike the other fields, the ScreenUtil value is stored as returned, without
            // nullToEmpty.
            resParam.data.deviceId = ScreenUtil.getDeviceId();
        }
        return resParam;
    }
}
