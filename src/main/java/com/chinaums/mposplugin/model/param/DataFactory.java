/*
 * Maps each Const.Transaction to a new IResponse implementation that fills a ResponseParam for
 * that kind of transaction. Callers pass the transaction, get a fresh object on every call, and
 * then call its setResponseParam; nothing is cached or shared between calls.
 */
package com.chinaums.mposplugin.model.param;

import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.model.param.response.CScanBPayResponse;
import com.chinaums.mposplugin.model.param.response.CheckVersionUpdateResponse;
import com.chinaums.mposplugin.model.param.response.EnvCheckResponse;
import com.chinaums.mposplugin.model.param.response.ForeignCardAquireResponse;
import com.chinaums.mposplugin.model.param.response.GetCardNumResponse;
import com.chinaums.mposplugin.model.param.response.GetDeviceIdResponse;
import com.chinaums.mposplugin.model.param.response.MerchantAuqireResponse;
import com.chinaums.mposplugin.model.param.response.PayCancelResponse;
import com.chinaums.mposplugin.model.param.response.PosMPayResponse;
import com.chinaums.mposplugin.model.param.response.PosPayRefoundResponse;
import com.chinaums.mposplugin.model.param.response.PreAuthCancelResponse;
import com.chinaums.mposplugin.model.param.response.PreAuthComplete;
import com.chinaums.mposplugin.model.param.response.PreAuthCompleteCResponse;
import com.chinaums.mposplugin.model.param.response.PreAuthResponse;
import com.chinaums.mposplugin.model.param.response.PrintResponse;
import com.chinaums.mposplugin.model.param.response.QueryBalanceResponse;
import com.chinaums.mposplugin.model.param.response.QueryOrderDetialResponse;
import com.chinaums.mposplugin.model.param.response.QueryOrderResponse;
import com.chinaums.mposplugin.model.param.response.QueryPrintResponse;
import com.chinaums.mposplugin.model.param.response.RefoundResponse;
import com.chinaums.mposplugin.model.param.response.ResupplyResponse;
import com.chinaums.mposplugin.model.param.response.SetDeviceResponse;
import com.chinaums.mposplugin.model.param.response.WithdrawResponse;

/**
 * 按交易类型选出填充ums_response数据的实现；未知交易只带返回码
 */
public class DataFactory {

    /**
     * Returns a raw IResponse, so the type of response the caller hands to setResponseParam is not
     * checked at compile time. Switching on a null transaction throws NullPointerException before
     * any case is tried.
     */
    public static IResponse create(Const.Transaction transaction) {
        switch (transaction) {
            case UMS_TRADE_PAY:
                return new MerchantAuqireResponse();
            case UMS_TRADE_PAY_CANCEL:
                return new PayCancelResponse();
            case UMS_TRADE_PREAUTH:
                return new PreAuthResponse();
            case UMS_TRADE_PREAUTH_CANCEL:
                return new PreAuthCancelResponse();
            // PreAuthComplete is used as it stands, without the Response suffix the neighbouring
            // classes carry.
            case UMS_TRADE_PREAUTH_COMPLETE:
                return new PreAuthComplete();
            case UMS_TRADE_PREAUTH_COMPLETE_CANCEL:
                return new PreAuthCompleteCResponse();
            // The two refund kinds map to different classes: UMS_TRADE_REFUND to RefoundResponse
            // and UMS_TRADE_POS_REFUND to PosPayRefoundResponse.
            case UMS_TRADE_REFUND:
                return new RefoundResponse();
            case UMS_TRADE_POS_REFUND:
                return new PosPayRefoundResponse();
            case UMS_TRADE_QUERY_ORDER:
                return new QueryOrderResponse();
            case UMS_TRADE_QUERY_ORDER_DETIAL:
                return new QueryOrderDetialResponse();
            case UMS_TRADE_RESUPPLY_VOUCHER:
                return new ResupplyResponse();
            // The device transactions (connect, print, print query and id) each get their own
            // response, separate from the trade ones above.
            case UMS_DEVICE_CONNECT:
                return new SetDeviceResponse();
            case UMS_DEVICE_PRINT:
                return new PrintResponse();
            case UMS_DEVICE_QUERY_PRINT:
                return new QueryPrintResponse();
            case UMS_DEVICE_GET_ID:
                return new GetDeviceIdResponse();
            case UMS_TRADE_CARD_NUM_GET:
                return new GetCardNumResponse();
            case UMS_UTIL_CURRENT_ENV_CHECK:
                return new EnvCheckResponse();
            // This is the same constant CheckVersionUpdateFragment passes to buildResponseJson.
            case UMS_UTIL_VERSION_CHECK:
                return new CheckVersionUpdateResponse();
            case UMS_TRADE_QUERY_BALANCE:
                return new QueryBalanceResponse();
            case UMS_TRADE_WITHDRAW:
                return new WithdrawResponse();
            case UMS_TRADE_FOREIGN_CARD_ACQUIRE:
                return new ForeignCardAquireResponse();
            case UMS_TRADE_POS:
                return new PosMPayResponse();
            case UMS_TRADE_CSCANB:
                return new CScanBPayResponse();
            // Any transaction without its own case falls through silently to EnvCheckResponse, so
            // a transaction that needs a different filler must be listed above.
            default:
                return new EnvCheckResponse();
        }
    }
}
