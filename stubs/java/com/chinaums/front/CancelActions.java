// Stand-in for the payment front's transactions on earlier ones, with CardActions' card checks and slips: the cancel of
// a paid sale (found by its order or merchant order id, or by its code; a voucher number sent must be the sale's), the
// refund of up to what is left of a paid sale, the card's balance, and a pre-authorisation's hold, completion, cancel
// and completion cancel. Each of them is an order of its own, and it moves the amount on the card's account and the
// state of the original order (a sale's cancel is shown and signed under the sale's order id).
package com.chinaums.front;

import cards.TestCards;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class CancelActions {
    private static final String SALE = "消费";
    private static final String PRE_AUTH = "预授权";

    private final PaymentFront front;
    private final CardActions cards;

    private CancelActions(PaymentFront front) {
        this.front = front;
        this.cards = new CardActions(front);
    }

    static void register(PaymentFront front) {
        final CancelActions actions = new CancelActions(front);
        PaymentFront.Handler book = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.book(request);
            }
        };
        for (String msgType : new String[]{"69901540", "69901620", "61000507", "69901543", "69902543"}) {
            front.addHandler("81010003", msgType, book);
        }
        PaymentFront.Handler cancel = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.cancel(request);
            }
        };
        front.addHandler("81010001", "51000541", cancel);
        front.addHandler("81010001", "21000525", cancel);
        PaymentFront.Handler refund = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.refund(request);
            }
        };
        front.addHandler("81010001", "29901540", refund);
        front.addHandler("81010001", "29901620", refund);
        front.addHandler("81010001", "21000507", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.balance(request);
            }
        });
        front.addHandler("81010001", "29901543", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.cards.pay(request);
            }
        });
        PaymentFront.Handler preAuth = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.preAuth(request);
            }
        };
        front.addHandler("81010001", "29902543", preAuth);
        front.addHandler("81010001", "29905543", preAuth);
        front.addHandler("81010001", "29906543", preAuth);
    }

    /**
     * Books a refund (on a paid sale, for up to what is left of it), a balance inquiry (no amount), a pre-authorisation,
     * or a completion (on a held pre-authorisation with its authorisation number, for up to the amount held).
     */
    Map<String, Object> book(JsonObject request) {
        String msgType = text(request, "msgType");
        if ("61000507".equals(msgType)) {
            Map<String, String> merchant = front.merchant(text(request, "billsMID"), text(request, "billsTID"));
            if (merchant == null) {
                return PaymentFront.error("2001", "商户或终端不存在");
            }
            Map<String, String> order = cards.newOrder(merchant, request);
            order.put("txnType", "余额查询");
            return CardActions.booked(order);
        }
        Map<String, String> origin = front.order(text(request, "originOrderId"));
        long amount = text(request, "amount").matches("[0-9]{1,12}") ? Long.parseLong(text(request, "amount")) : 0;
        boolean refund = "69901540".equals(msgType) || "69901620".equals(msgType);
        String refused = null;
        if (refund) {
            refused = origin == null ? "原交易不存在" : refuseRefund(origin, amount);
        } else if ("69902543".equals(msgType)) {
            refused = origin == null ? "原预授权不存在" : refuseCompletion(origin, text(request, "authNo"), amount);
        }
        if (refused != null) {
            return PaymentFront.error("25", refused);
        }
        Map<String, Object> answer = cards.book(request);
        Map<String, String> order = front.order(String.valueOf(answer.get("orderId")));
        if (order != null) {
            order.put("txnType", refund ? "退货" : "69901543".equals(msgType) ? PRE_AUTH : "预授权完成");
            if (origin != null) {
                order.put("originOrderId", origin.get("orderId"));
            }
        }
        return answer;
    }

    /** Cancel of a paid sale the same day: the card gets the amount back, the sale is cancelled (state 4). */
    Map<String, Object> cancel(JsonObject request) {
        Map<String, String> origin = front.order(text(request, "orderId"));
        if (origin == null) {
            origin = find(text(request, "billsMID"), text(request, "merOrderId"), text(request, "cancelCode"));
        }
        if (origin == null) {
            return PaymentFront.error("25", "原交易不存在");
        }
        synchronized (origin) {
            if ("4".equals(origin.get("orderState"))) {
                return PaymentFront.error("1005", "该笔订单已撤销，不能再进行撤销操作");
            }
            if (!"1".equals(origin.get("orderState")) || !SALE.equals(origin.get("txnType")) || origin.containsKey("refunded")) {
                return PaymentFront.error("1006", "原交易状态不允许撤销");
            }
            String voucherNo = text(request, "voucherNo");
            if (!voucherNo.isEmpty() && !voucherNo.equals(origin.get("posSeqId"))) {
                return PaymentFront.error("1007", "凭证号与原交易不符");
            }
            Map<String, Object> refused = refuseCard(origin, request, false);
            if (refused != null) {
                return refused;
            }
            long amount = Long.parseLong(origin.get("amount"));
            Map<String, String> order = transactionOn(origin, "消费撤销", amount);
            origin.put("orderState", "4");
            origin.put("cancelOrderId", order.get("orderId"));
            return done(order, origin, amount);
        }
    }

    /** Refund on the card of a paid sale: what is refunded adds up and stays within the sale's amount. */
    Map<String, Object> refund(JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        Map<String, String> origin = order == null ? null : front.order(order.get("originOrderId"));
        if (origin == null || !"0".equals(order.get("orderState"))) {
            return PaymentFront.error("1001", "退货订单不存在或已完成");
        }
        synchronized (origin) {
            long amount = Long.parseLong(order.get("amount"));
            String refused = refuseRefund(origin, amount);
            if (refused != null) {
                return PaymentFront.error("1008", refused);
            }
            Map<String, Object> badCard = refuseCard(origin, request, true);
            if (badCard != null) {
                return badCard;
            }
            origin.put("refunded", String.valueOf(Long.parseLong(value(origin, "refunded", "0")) + amount));
            return done(order, origin, amount);
        }
    }

    /** The balance of the card the holder presents, with its PIN. */
    Map<String, Object> balance(JsonObject request) {
        TestCards.Card card = CardActions.card(request);
        Map<String, Object> refused = cards.refuseCard(card, request);
        if (refused != null) {
            return refused;
        }
        Map<String, Object> answer = PaymentFront.success();
        answer.put("orderId", text(request, "orderId"));
        answer.put("balance", front.account(card.pan()).get("balance"));
        answer.put("pAccount", CardActions.mask(card.pan()));
        return answer;
    }

    /**
     * A held pre-authorisation's completion (the rest of the hold goes back to the card), its cancel (the hold goes
     * back), or the cancel of its completion (the completed amount goes back), named by the pre-authorisation's order
     * or the completion's.
     */
    Map<String, Object> preAuth(JsonObject request) {
        String msgType = text(request, "msgType");
        Map<String, String> order = front.order(text(request, "orderId"));
        if (order == null) {
            order = find(text(request, "billsMID"), text(request, "merOrderId"), "");
        }
        Map<String, String> preAuth = order == null ? null : PRE_AUTH.equals(order.get("txnType")) ? order : front.order(order.get("originOrderId"));
        if (preAuth == null) {
            return PaymentFront.error("25", "原预授权不存在");
        }
        synchronized (preAuth) {
            long held = Long.parseLong(preAuth.get("amount"));
            if ("29902543".equals(msgType)) {
                String refused = order == preAuth || !"0".equals(order.get("orderState")) ? "预授权完成订单不存在或已完成"
                        : refuseCompletion(preAuth, preAuth.get("authNo"), Long.parseLong(order.get("amount")));
                if (refused != null) {
                    return PaymentFront.error("25", refused);
                }
                preAuth.put("completedBy", order.get("orderId"));
                return done(order, preAuth, held - Long.parseLong(order.get("amount")));
            }
            if (!text(request, "authNo").equals(preAuth.get("authNo"))) {
                return PaymentFront.error("25", "授权码与原预授权不符");
            }
            Map<String, Object> badCard = refuseCard(preAuth, request, true);
            if (badCard != null) {
                return badCard;
            }
            if ("29905543".equals(msgType)) {
                if (!"1".equals(preAuth.get("orderState")) || preAuth.containsKey("completedBy")) {
                    return PaymentFront.error("1006", "4".equals(preAuth.get("orderState")) ? "预授权已撤销" : "预授权已完成或未成功，不能撤销");
                }
                preAuth.put("orderState", "4");
                return done(transactionOn(preAuth, "预授权撤销", held), preAuth, held);
            }
            Map<String, String> completion = front.order(preAuth.get("completedBy"));
            if (completion == null || !"1".equals(completion.get("orderState"))) {
                return PaymentFront.error("1006", "预授权未完成或完成已撤销");
            }
            long completed = Long.parseLong(completion.get("amount"));
            completion.put("orderState", "4");
            return done(transactionOn(completion, "预授权完成撤销", completed), preAuth, completed);
        }
    }

    private String refuseRefund(Map<String, String> sale, long amount) {
        if (!"1".equals(sale.get("orderState")) || !SALE.equals(sale.get("txnType"))) {
            return "原交易状态不允许退货";
        }
        long left = Long.parseLong(sale.get("amount")) - Long.parseLong(value(sale, "refunded", "0"));
        return amount > left ? "退货金额超过原交易可退金额（" + left + "分）" : null;
    }

    private static String refuseCompletion(Map<String, String> preAuth, String authNo, long amount) {
        if (!PRE_AUTH.equals(preAuth.get("txnType")) || !"1".equals(preAuth.get("orderState")) || preAuth.containsKey("completedBy")) {
            return "原预授权已完成、已撤销或未成功";
        }
        if (!authNo.equals(preAuth.get("authNo"))) {
            return "授权码与原预授权不符";
        }
        return amount > Long.parseLong(preAuth.get("amount")) ? "完成金额超过预授权金额" : null;
    }

    /** Why the request's card is refused: an unknown card, a wrong PIN, or another card than the original's. */
    private Map<String, Object> refuseCard(Map<String, String> origin, JsonObject request, boolean required) {
        if (!required && text(request, "track2DataKsn").isEmpty()) {
            return null;
        }
        TestCards.Card card = CardActions.card(request);
        Map<String, Object> refused = cards.refuseCard(card, request);
        if (refused == null && !card.pan().equals(origin.get("bankCardId"))) {
            refused = PaymentFront.error("25", "卡号与原交易不符");
        }
        return refused;
    }

    /** A paid sale or pre-authorisation of the merchant by its merchant order id, or a sale by its code (paySerialNum). */
    private Map<String, String> find(String billsMID, String merOrderId, String code) {
        synchronized (front.getOrders()) {
            for (Map<String, String> order : front.getOrders().values()) {
                boolean kind = SALE.equals(order.get("txnType")) || PRE_AUTH.equals(order.get("txnType"));
                if (kind && billsMID.equals(order.get("billsMID")) && (merOrderId.isEmpty() ? !code.isEmpty() && code.equals(order.get("paySerialNum"))
                        : merOrderId.equals(order.get("merOrderId")))) {
                    return order;
                }
            }
        }
        return null;
    }

    /** A new order for a transaction on an earlier one, for its merchant and merchant order id. */
    private Map<String, String> transactionOn(Map<String, String> origin, String txnType, long amount) {
        JsonObject fields = new JsonObject();
        fields.addProperty("merOrderId", origin.get("merOrderId"));
        fields.addProperty("amount", String.valueOf(amount));
        fields.addProperty("operator", origin.get("operator"));
        fields.addProperty("remark", origin.get("memo"));
        Map<String, String> order = cards.newOrder(front.merchant(origin.get("billsMID"), origin.get("billsTID")), fields);
        order.put("txnType", txnType);
        order.put("originOrderId", origin.get("orderId"));
        return order;
    }

    /** The transaction is done: the amount goes back to the original's card, and it is settled on that card. */
    private Map<String, Object> done(Map<String, String> order, Map<String, String> origin, long credit) {
        Map<String, String> account = credit(origin, credit);
        cards.settle(order, account == null ? new HashMap<String, String>() : account, "0");
        Map<String, Object> answer = PaymentFront.success();
        answer.put("respCode", "00");
        answer.putAll(cards.settled(order));
        return answer;
    }

    private Map<String, String> credit(Map<String, String> origin, long amount) {
        Map<String, String> account = front.account(value(origin, "bankCardId", ""));
        if (account != null) {
            synchronized (account) {
                account.put("balance", String.valueOf(Long.parseLong(account.get("balance")) + amount));
            }
        }
        return account;
    }

    private static String value(Map<String, String> map, String key, String otherwise) {
        return map.containsKey(key) ? map.get(key) : otherwise;
    }

    private static String text(JsonObject json, String name) {
        return PaymentFront.text(json, name);
    }
}
