/*
 * Completes the device activation response. Only when main_code equals the success code is the
 * data's deviceId set from ScreenUtil. Otherwise the same ResponseParam is returned unchanged.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 激活设备response
 */
public class SetDeviceResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse basePayResponse, ResponseParam responseParam) {
        if (Const.MAIN.SUCCESS.getCode().equals(responseParam.main_code)) {
            responseParam.data.deviceId = ScreenUtil.getDeviceId();
        }
        return responseParam;
    }
}
