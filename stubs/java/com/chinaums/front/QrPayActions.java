// Stand-in for the payment front's QR transactions and for the payers' wallets behind them: mobile pay with the
// payer's payment code (81010001/21000541, the merchant scans the payer's phone), the merchant's bill QR code (issue
// 81010002/11001673|11001674, status 11002673|11002674; the payer scans it and pays on the wallet's side) and the
// bill's 30-minute validity. Wallets (phone, targetSys, balance in fen) come from the data file's "wallets"; a
// payment code is issued by the payer's side (payerCode) and pays once. A paid order is notified like a card sale.
package com.chinaums.front;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class QrPayActions {
    /** How long a bill's QR code can be paid, as the plugin's QR page counts it. */
    static final long BILL_VALID_MILLIS = 30 * 60 * 1000L;

    private static final AtomicLong serial = new AtomicLong();
    private static final SecureRandom random = new SecureRandom();

    private final PaymentFront front;
    private final Map<String, Map<String, String>> payerCodes = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> bills = new LinkedHashMap<String, Map<String, String>>();

    private QrPayActions(PaymentFront front) {
        this.front = front;
    }

    static QrPayActions register(PaymentFront front) {
        final QrPayActions actions = new QrPayActions(front);
        front.addHandler("81010001", "21000541", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.mobilePay(request);
            }
        });
        PaymentFront.Handler issue = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.issueBill(request);
            }
        };
        front.addHandler("81010002", "11001673", issue);
        front.addHandler("81010002", "11001674", issue);
        PaymentFront.Handler status = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.billStatus(request);
            }
        };
        front.addHandler("81010002", "11002673", status);
        front.addHandler("81010002", "11002674", status);
        return actions;
    }

    /** The payer's wallet app shows a new payment code (18 digits) for the wallet of this phone. */
    public String payerCode(String phone) {
        Map<String, String> wallet = wallet(phone);
        if (wallet == null) {
            throw new IllegalArgumentException("no wallet " + phone);
        }
        String code = String.valueOf(1 + random.nextInt(9)) + String.format("%017d", Math.abs(random.nextLong()) % 100000000000000000L);
        synchronized (payerCodes) {
            payerCodes.put(code, wallet);
        }
        return code;
    }

    /** The payer scans a bill's QR code and pays it from the wallet of this phone (errCode "00" when paid). */
    public Map<String, Object> payBill(String billQRCode, String phone) {
        Map<String, String> bill = null;
        synchronized (bills) {
            for (Map<String, String> candidate : bills.values()) {
                if (candidate.get("billQRCode").equals(billQRCode)) {
                    bill = candidate;
                }
            }
        }
        Map<String, String> wallet = wallet(phone);
        if (bill == null || wallet == null) {
            return PaymentFront.error("QR02", "二维码或钱包不存在");
        }
        synchronized (bill) {
            if (!"UNPAID".equals(bill.get("billStatus"))) {
                return PaymentFront.error("QR04", "账单已支付或已关闭");
            }
            if (expired(bill)) {
                return PaymentFront.error("QR03", "二维码已过期");
            }
            Map<String, Object> answer = pay(front.order(bill.get("orderId")), wallet);
            if ("00".equals(answer.get("errCode"))) {
                bill.put("billStatus", "PAID");
            }
            return answer;
        }
    }

    /** The bills by billNo (billQRCode, orderId, billStatus, created in ms, ...), changed in place. */
    public Map<String, Map<String, String>> getBills() {
        return bills;
    }

    /** The merchant scanned the payer's code (authNo): the booked order is paid from that code's wallet. */
    Map<String, Object> mobilePay(JsonObject request) {
        Map<String, String> wallet;
        synchronized (payerCodes) {
            wallet = payerCodes.remove(PaymentFront.text(request, "authNo"));
        }
        if (wallet == null) {
            return PaymentFront.error("QR01", "付款码无效或已使用，请顾客刷新付款码");
        }
        Map<String, Object> answer = pay(front.order(PaymentFront.text(request, "orderId")), wallet);
        if (!"00".equals(answer.get("errCode"))) {
            return answer;
        }
        Map<String, String> order = front.order(PaymentFront.text(request, "orderId"));
        synchronized (order) {
            for (String key : new String[]{"orderId", "merOrderId", "amount", "billsMID", "billsTID", "merchantId", "termId",
                    "billsMercName", "refId", "authNo", "batchNo", "dealDate", "voucherDate", "voucherTime", "operator",
                    "txnType", "targetSys", "mchntOrderId"}) {
                answer.put(key, order.get(key));
            }
            answer.put("voucherNo", order.get("posSeqId"));
            answer.put("liqDate", order.get("voucherDate"));
            answer.put("totalMoney", order.get("amount"));
            answer.put("currencyCode", "156");
        }
        return answer;
    }

    /** A bill QR code for an order of the merchant's terminal (booked as a card order would be). */
    Map<String, Object> issueBill(JsonObject request) {
        JsonObject book = new JsonObject();
        book.addProperty("msgType", "61000540");
        for (String key : new String[]{"billsMID", "billsTID", "amount", "merOrderId", "remark"}) {
            book.addProperty(key, PaymentFront.text(request, key));
        }
        book.addProperty("operator", PaymentFront.text(request, "employee"));
        Map<String, Object> booked = front.answer("81010003", book);
        if (!"00".equals(booked.get("errCode"))) {
            return booked;
        }
        Map<String, String> order = front.order((String) booked.get("orderId"));
        Map<String, String> bill = new LinkedHashMap<String, String>();
        bill.put("billNo", "B" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", serial.incrementAndGet()));
        bill.put("billDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        bill.put("billQRCode", "qrpay://bill/" + bill.get("billNo"));
        bill.put("orderId", order.get("orderId"));
        bill.put("merOrderId", order.get("merOrderId"));
        bill.put("billsMID", order.get("billsMID"));
        bill.put("billsMercName", order.get("billsMercName"));
        bill.put("billStatus", "UNPAID");
        bill.put("created", String.valueOf(System.currentTimeMillis()));
        synchronized (bills) {
            bills.put(bill.get("billNo"), bill);
        }
        Map<String, Object> answer = PaymentFront.success();
        for (String key : new String[]{"billNo", "billDate", "billQRCode", "orderId", "merOrderId", "billsMercName"}) {
            answer.put(key, bill.get(key));
        }
        answer.put("currencyCode", "156");
        return answer;
    }

    /** A paid bill's payment; an unpaid one (also once expired) is an error, so that the merchant keeps asking. */
    Map<String, Object> billStatus(JsonObject request) {
        Map<String, String> bill;
        synchronized (bills) {
            bill = bills.get(PaymentFront.text(request, "billNo"));
        }
        if (bill == null || !bill.get("billDate").equals(PaymentFront.text(request, "billDate"))
                || !bill.get("billsMID").equals(PaymentFront.text(request, "billsMID"))) {
            return PaymentFront.error("QR02", "账单不存在");
        }
        synchronized (bill) {
            if (!"PAID".equals(bill.get("billStatus"))) {
                return expired(bill) ? PaymentFront.error("QR03", "二维码已过期") : PaymentFront.error("QR00", "等待用户付款");
            }
        }
        Map<String, String> order = front.order(bill.get("orderId"));
        Map<String, Object> answer = PaymentFront.success();
        synchronized (order) {
            for (String key : new String[]{"merchantId", "termId", "billsMID", "billsTID", "billsMercName", "authNo", "refId",
                    "batchNo", "targetSys", "voucherDate", "voucherTime"}) {
                answer.put(key, order.get(key));
            }
            answer.put("billStatus", "PAID");
            answer.put("transactionStatus", "TRADE_SUCCESS");
            answer.put("payTime", order.get("dealDate"));
            answer.put("totalAmount", order.get("amount"));
            answer.put("transactionCode", order.get("refId"));
            answer.put("merchantOrderId", order.get("merOrderId"));
            answer.put("voucherNo", order.get("posSeqId"));
            answer.put("liqDate", order.get("voucherDate"));
            answer.put("pAccount", order.get("pAccount"));
            answer.put("userId", order.get("bankCardId"));
        }
        return answer;
    }

    /** Pays a booked order from the wallet: debit, the order's payment fields, the merchant's notice. */
    private Map<String, Object> pay(Map<String, String> order, Map<String, String> wallet) {
        if (order == null) {
            return PaymentFront.error("1001", "订单不存在");
        }
        synchronized (order) {
            if (!"0".equals(order.get("orderState"))) {
                return PaymentFront.error("1002", "订单已支付或已关闭");
            }
            long amount = Long.parseLong(order.get("amount"));
            synchronized (wallet) {
                long balance = Long.parseLong(wallet.get("balance"));
                if (balance < amount) {
                    return PaymentFront.error("51", "余额不足");
                }
                wallet.put("balance", String.valueOf(balance - amount));
            }
            Date now = new Date();
            String phone = wallet.get("phone");
            order.put("orderState", "1");
            order.put("payState", "1");
            order.put("saleType", "38");
            order.put("targetSys", wallet.get("targetSys"));
            order.put("bankCardId", phone);
            order.put("pAccount", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
            order.put("issBankName", wallet.get("targetSys"));
            order.put("refId", String.format("%012d", Math.abs(random.nextLong()) % 1000000000000L));
            order.put("posSeqId", String.format("%06d", serial.incrementAndGet() % 1000000));
            order.put("authNo", String.format("%06d", random.nextInt(1000000)));
            order.put("mchntOrderId", order.get("orderId") + "R");
            order.put("batchNo", "000001");
            order.put("platTime", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
            order.put("dealDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            order.put("voucherDate", new SimpleDateFormat("MMdd").format(now));
            order.put("voucherTime", new SimpleDateFormat("HHmmss").format(now));
            CardActions.complete(front, order);
        }
        return PaymentFront.success();
    }

    private boolean expired(Map<String, String> bill) {
        return System.currentTimeMillis() - Long.parseLong(bill.get("created")) >= BILL_VALID_MILLIS;
    }

    /** The payer's wallet (phone, targetSys, balance in fen) of the data file, or null. */
    public Map<String, String> wallet(String phone) {
        for (Map<String, String> wallet : front.data("wallets")) {
            if (wallet.get("phone").equals(phone)) {
                return wallet;
            }
        }
        return null;
    }
}
