/*
 * Completes the response for this request. When the main code equals the success code, the device
 * id from ScreenUtil is written into the response data. Otherwise the same object comes back
 * untouched.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 补单response
 */
public class ResupplyResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse basePayResponse, ResponseParam responseParam) {
        // The success test compares the code against main_code on the success constant's side, so
        // a null main_code simply fails the check and leaves data as it is.
        if (Const.MAIN.SUCCESS.getCode().equals(responseParam.main_code)) {
            responseParam.data.deviceId = ScreenUtil.getDeviceId();
        }
        return responseParam;
    }
}
