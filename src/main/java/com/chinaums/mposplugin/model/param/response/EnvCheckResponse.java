/*
 * Ignores the PayResponse entirely and hands back the same ResponseParam it received, with none of
 * its fields changed.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class EnvCheckResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        return responseParam;
    }
}
