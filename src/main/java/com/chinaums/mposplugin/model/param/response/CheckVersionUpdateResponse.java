/*
 * Returns the given ResponseParam untouched and ignores the PayResponse, so nothing from the reply
 * reaches the caller's result.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class CheckVersionUpdateResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        return responseParam;
    }
}
