/*
 * Tests TradeRequestChecker's request validation. Each failing case expects validateRequest to
 * return false and to write the reason under checkResultInfo in the result Bundle; a complete
 * request must return true. The defaults carry a 15-character billsMID and an 8-character
 * billsTID, so each failing case breaks only the field its message names.
 */
package com.chinaums.mposplugin;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TradeRequestCheckerTest {

    /**
     * Extra fields are given as alternating key and value arguments, and an odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1]. Pairs are written after the defaults, so a
     * billsMID pair replaces the default, as the 7-character case below does.
     */
    private static Bundle request(String functionType, String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putString("functionType", functionType);
        bundle.putString("billsMID", "898310148160568");
        bundle.putString("billsTID", "00000001");
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    /**
     * Asserts that the request is rejected, then returns the reason that validateRequest put into
     * the fresh result Bundle.
     */
    private static String failure(Bundle request) {
        Bundle result = new Bundle();
        assertFalse(TradeRequestChecker.validateRequest(request, result));
        return result.getString("checkResultInfo");
    }

    @Test
    public void unknownOrMissingFunctionTypeIsAnInvalidApi() {
        assertEquals("无效接口", failure(request(null)));
        assertEquals("无效接口", failure(request("ums.trade.unknown.x1")));
        // An unrecognised function type resolves to Integer.MAX_VALUE instead of throwing.
        assertEquals(Integer.MAX_VALUE, TradeRequestChecker.resolveApiCode("ums.trade.unknown.x1"));
    }

    @Test
    public void orderQueryNeedsMerchantTerminalAndOneWellFormedId() {
        String query = "ums.trade.query.order.x4o1jmkb";
        Bundle noTerminal = request(query, "orderId", "201812140000000001");
        noTerminal.remove("billsTID");
        assertEquals("[billsTID]:不能为空", failure(noTerminal));
        assertEquals("[billsMID]:长度必须为15位", failure(request(query, "billsMID", "8983101", "orderId", "201812140000000001")));
        // A request with neither orderId nor merOrderId is rejected, but either one is enough: the
        // last assert passes with only a 16-character merOrderId. merOrderId needs at least 11
        // characters, while orderId must be exactly 18.
        assertEquals("orderId与merOrderId不能都为空", failure(request(query)));
        assertEquals("merOrderId:长度不能少于11位", failure(request(query, "merOrderId", "DH123")));
        assertEquals("orderId:长度必须为18位", failure(request(query, "orderId", "2018")));
        assertTrue(TradeRequestChecker.validateRequest(request(query, "merOrderId", "DH20181214000001"), new Bundle()));
    }

    @Test
    public void payChecksAmountFlagsAndSign() {
        String pay = "ums.trade.pay.wo8y2lsu";
        // amount must be plain digits: "12.50" fails where "1250" passes. Every case also carries
        // a sign, so the only thing wrong is the field its message names.
        assertEquals("[amount]:金额格式不正确", failure(request(pay, "merOrderId", "DH20181214000001", "amount", "12.50", "sign", "s")));
        assertEquals("[payType]:payType为非可选值", failure(request(pay, "merOrderId", "DH20181214000001", "amount", "1250", "payType", "CASH", "sign", "s")));
        assertEquals("[isShowOrderInfo]:maybe为非可选值", failure(request(pay, "merOrderId", "DH20181214000001", "amount", "1250", "isShowOrderInfo", "maybe", "sign", "s")));
        assertEquals("[sign]:不能为空", failure(request(pay, "merOrderId", "DH20181214000001", "amount", "1250")));
        assertTrue(TradeRequestChecker.validateRequest(request(pay, "merOrderId", "DH20181214000001", "amount", "1250",
                "payType", "BANKCARD", "consumerPhone", "13800138000", "sign", "s"), new Bundle()));
    }
}
