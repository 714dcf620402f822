/*
 * Leaves the ResponseParam exactly as passed and returns it, without reading any field of the
 * PayResponse argument.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class GetCardNumResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        return responseParam;
    }
}
