/*
 * Returns resParam unchanged and never reads the response, so this handler adds nothing beyond
 * what the caller already set.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class QueryBalanceResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam resParam) {
        return resParam;
    }
}
