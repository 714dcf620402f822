/*
 * Static bridge methods that forward web-page events, page spans and the member id to
 * UserCustomService.
 */
package com.welvilio.agent.android;

import com.welvilio.custom.UserCustomService;

/**
 * Custom events and pages reported from web pages through the JavaScript bridge.
 */
public final class Statistics {

    private Statistics() {
    }

    public static void onEvent(String event, String label) {
        UserCustomService.trackEvent(event, label);
    }

    /**
     * A page is identified by its URL and named by the page.
     */
    public static void onPageStart(String pageName, String pageUrl) {
        // The argument order flips here: the URL goes first as the identifier and the page name
        // second. onPageEnd passes them in the same order.
        UserCustomService.startActivity(pageUrl, pageName);
    }

    public static void onPageEnd(String pageName, String pageUrl) {
        UserCustomService.endActivity(pageUrl, pageName);
    }

    public static void setMemberId(String memberId) {
        UserCustomService.setCustomerFlag(memberId);
    }
}
