// Stand-in for the payment front's bank card transactions: booking an order (81010003), card payment (81010001:
// the card is read from the reader's encrypted track 2, its PIN block and its chip data with the test card keys of
// cards.ReaderKeys/TestCards, then approved or declined from the account balances of the data file), the chip's TC
// and reversal data (IC upload), reversal, the sales slip, and the cardholder's signature. A sale that
// is complete (stripe or contactless at once, chip after its TC) is notified to the merchant's notifyUrl.
package com.chinaums.front;

import cards.ReaderKeys;
import cards.TestCards;

import com.google.gson.JsonObject;
import com.newland.mtype.tlv.TLVPackage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class CardActions {
    private static final AtomicLong serial = new AtomicLong();
    private static final SecureRandom random = new SecureRandom();

    private final PaymentFront front;

    CardActions(PaymentFront front) {
        this.front = front;
    }

    static void register(PaymentFront front) {
        final CardActions actions = new CardActions(front);
        PaymentFront.Handler book = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.book(request);
            }
        };
        front.addHandler("81010003", "61000540", book);
        front.addHandler("81010003", "61000620", book);
        PaymentFront.Handler pay = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.pay(request);
            }
        };
        front.addHandler("81010001", "21000540", pay);
        front.addHandler("81010001", "21000620", pay);
        PaymentFront.Handler reverse = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.reverse(request);
            }
        };
        front.addHandler("81010005", "41000500", reverse);
        front.addHandler("81010005", "41000540", reverse);
        front.addHandler("81010005", "49904331", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.icUpload(request);
            }
        });
        PaymentFront.Handler slip = new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.slip(request);
            }
        };
        front.addHandler("81010002", "11000505", slip);
        front.addHandler("81010002", "19902505", slip);
        front.addHandler("81010005", "41000505", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.signature(request);
            }
        });
        front.addHandler("81010002", "11000541", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.signState(request);
            }
        });
        front.addHandler("81010005", "49904332", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.icRemarks(request);
            }
        });
    }

    /** A new order of the merchant's terminal for the amount (fen), to be paid by card. */
    Map<String, Object> book(JsonObject request) {
        Map<String, String> merchant = front.merchant(text(request, "billsMID"), text(request, "billsTID"));
        if (merchant == null) {
            return PaymentFront.error("2001", "商户或终端不存在");
        }
        String amount = text(request, "amount");
        if (!amount.matches("[1-9][0-9]{0,11}") || text(request, "merOrderId").isEmpty()) {
            return PaymentFront.error("1003", "订单金额或商户订单号不正确");
        }
        return booked(newOrder(merchant, request));
    }

    /** A new unpaid order of the merchant's terminal for the request's amount (fen). */
    Map<String, String> newOrder(Map<String, String> merchant, JsonObject request) {
        String amount = text(request, "amount");
        Date now = new Date();
        Map<String, String> order = new LinkedHashMap<String, String>();
        order.put("orderId", new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%010d", 100000 + serial.incrementAndGet()));
        order.put("merOrderId", text(request, "merOrderId"));
        order.put("billsMID", merchant.get("billsMID"));
        order.put("billsTID", merchant.get("billsTID"));
        order.put("merchantId", merchant.get("billsMID"));
        order.put("termId", merchant.get("billsTID"));
        order.put("merchantName", merchant.get("merchantName"));
        order.put("billsMercName", merchant.get("merchantName"));
        order.put("orderState", "0");
        order.put("payState", "0");
        order.put("signState", "0");
        order.put("amount", amount);
        order.put("orderAmt", amount);
        order.put("totalAmount", amount);
        order.put("totalAmt", new BigDecimal(amount).movePointLeft(2).toPlainString());
        order.put("orderamt", order.get("totalAmt"));
        order.put("operType", "1");
        order.put("txnType", "消费");
        order.put("operator", text(request, "operator"));
        order.put("memo", text(request, "remark"));
        order.put("platTime", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
        order.put("orderTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        front.addOrder(order);
        return order;
    }

    static Map<String, Object> booked(Map<String, String> order) {
        Map<String, Object> answer = PaymentFront.success();
        answer.put("orderId", order.get("orderId"));
        answer.put("orderTime", order.get("platTime"));
        answer.put("merOrderId", order.get("merOrderId"));
        answer.put("memo", order.get("memo"));
        return answer;
    }

    /** Card payment of a booked order: the card, its PIN and its chip's ARQC are checked, then the account is debited. */
    Map<String, Object> pay(JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        if (order == null) {
            return PaymentFront.error("1001", "订单不存在");
        }
        synchronized (order) {
            if (!"0".equals(order.get("orderState"))) {
                return PaymentFront.error("1002", "订单已支付或已关闭");
            }
            TestCards.Card card = card(request);
            Map<String, Object> refused = refuseCard(card, request);
            if (refused != null) {
                return refused;
            }
            String pan = card.pan();
            Map<String, String> account = front.account(pan);
            boolean chip = !"0".equals(text(request, "saleType"));
            byte[] ksn = bytes(text(request, "icCardDataKsn"));
            byte[] arqc = null;
            if (chip) {
                TLVPackage ic = tlv(ksn, text(request, "icCardData"));
                arqc = ic == null ? null : ic.getValue(0x9F26);
                if (arqc == null || card.emv == null || !Arrays.equals(arqc,
                        TestCards.cryptogram(bytes(card.emv.key), cryptogramData(ic, new byte[0])))) {
                    return PaymentFront.error("A0", "IC卡数据校验失败");
                }
            }
            long amount = charged(order);
            long balance = Long.parseLong(account.get("balance"));
            String respCode = balance < amount ? "51" : "00";
            Map<String, Object> answer = balance < amount ? PaymentFront.error("51", "余额不足") : PaymentFront.success();
            answer.put("respCode", respCode);
            if (chip) {
                // the issuer's answer to the card: ARPC || ARC in tag 91
                byte[] arc = respCode.getBytes(StandardCharsets.US_ASCII);
                TLVPackage issuer = new TLVPackage();
                byte[] auth = Arrays.copyOf(TestCards.arpc(bytes(card.emv.key), arqc, arc), 10);
                System.arraycopy(arc, 0, auth, 8, 2);
                issuer.append(0x91, auth);
                answer.put("icCardData", hex(ReaderKeys.encrypt(ksn, ReaderKeys.pad(issuer.pack()))));
                answer.put("icCardDataKsn", text(request, "icCardDataKsn"));
            }
            if (balance < amount) {
                return answer;
            }
            synchronized (account) {
                account.put("balance", String.valueOf(balance - amount));
            }
            order.put("icKsn", text(request, "icCardDataKsn"));
            settle(order, account, text(request, "saleType"));
            answer.putAll(settled(order));
            if (!chip || "11".equals(text(request, "saleType"))) {
                complete(front, order);
            }
            return answer;
        }
    }

    /** What the card pays for the order: the amount in its own currency where a rate was quoted, else the amount. */
    private static long charged(Map<String, String> order) {
        return Long.parseLong(order.containsKey("actualTransAmt") ? order.get("actualTransAmt") : order.get("amount"));
    }

    /** The order is done on the card's account: its state, the card, and the numbers on its slip. */
    void settle(Map<String, String> order, Map<String, String> account, String saleType) {
        Date now = new Date();
        order.put("orderState", "1");
        order.put("payState", "1");
        order.put("saleType", saleType);
        order.put("bankCardId", account.get("pan"));
        order.put("cardType", account.get("cardType"));
        order.put("issBankName", account.get("bank"));
        order.put("refId", String.format("%012d", Math.abs(random.nextLong()) % 1000000000000L));
        order.put("posSeqId", String.format("%06d", serial.incrementAndGet() % 1000000));
        order.put("authNo", String.format("%06d", random.nextInt(1000000)));
        order.put("verifySignNumber", String.format("%06d", random.nextInt(1000000)));
        order.put("batchNo", "000001");
        order.put("platTime", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
        order.put("dealDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        order.put("voucherDate", new SimpleDateFormat("MMdd").format(now));
        order.put("voucherTime", new SimpleDateFormat("HHmmss").format(now));
    }

    /** The answer's fields for a settled order: its voucher and the number the cardholder's signature is checked against. */
    Map<String, Object> settled(Map<String, String> order) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>(payFields(order));
        answer.put("isNeedSign", "1");
        answer.put("verifySignNumber", order.get("verifySignNumber"));
        answer.put("respInfo", "交易成功");
        return answer;
    }

    /** The test card whose encrypted track 2 the request carries, or null. */
    static TestCards.Card card(JsonObject request) {
        String track2 = decrypt(text(request, "trackKsn"), text(request, "track2DataKsn"));
        return TestCards.byPan(track2 == null || track2.indexOf('=') < 0 ? "" : track2.substring(0, track2.indexOf('=')));
    }

    /** Why the request's card is refused (no such card or account, wrong PIN block), or null. */
    Map<String, Object> refuseCard(TestCards.Card card, JsonObject request) {
        if (card == null || front.account(card.pan()) == null) {
            return PaymentFront.error("14", "无效卡号");
        }
        if (card.pin != null && card.pin.length() > 0) {
            byte[] block = bytes(text(request, "personIdDataKsn"));
            if (block.length != 8 || !Arrays.equals(ReaderKeys.decrypt(bytes(text(request, "pinKsn")), block), ReaderKeys.pinBlock(card.pin, card.pan()))) {
                return PaymentFront.error("55", "密码错误");
            }
        }
        return null;
    }

    /** The reader's IC upload: its reversal data reverse the chip sale; otherwise its TC completes it. */
    Map<String, Object> icUpload(JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        if (order == null) {
            return PaymentFront.error("1001", "订单不存在");
        }
        synchronized (order) {
            String ksn = order.containsKey("icKsn") ? order.get("icKsn") : text(request, "icCardDataKsn");
            TLVPackage tc = tlv(bytes(ksn), text(request, "tcIcData"));
            if (!text(request, "reversalIcData").isEmpty() && "1".equals(order.get("orderState"))) {
                reverse(order);
            } else if (tc != null && tc.getValue(0x9F26) != null) {
                order.put("tc", hex(tc.getValue(0x9F26)));
                complete(front, order);
            }
            Map<String, Object> answer = PaymentFront.success();
            answer.put("orderId", order.get("orderId"));
            return answer;
        }
    }

    /** Reversal of a payment that the terminal did not finish. */
    Map<String, Object> reverse(JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        if (order == null || !"1".equals(order.get("orderState"))) {
            return PaymentFront.error("25", "原交易不存在");
        }
        synchronized (order) {
            reverse(order);
        }
        Map<String, Object> answer = PaymentFront.success();
        answer.put("orderId", order.get("orderId"));
        return answer;
    }

    /** The order whose slip and signature the request's orderId stands for: a sale cancelled on it, its cancel's. */
    private Map<String, String> slipOrder(JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        return order != null && order.containsKey("cancelOrderId") ? front.order(order.get("cancelOrderId")) : order;
    }

    /** The sales slip of a paid order: its details, the printed text (signaturePic marks the signature) and the signature state. */
    Map<String, Object> slip(JsonObject request) {
        Map<String, String> order = slipOrder(request);
        if (order == null || !"1".equals(order.get("orderState"))) {
            return PaymentFront.error("1001", "订单不存在或未支付");
        }
        Map<String, Object> answer = PaymentFront.success();
        synchronized (order) {
            answer.putAll(payFields(order));
            answer.put("state", order.get("orderState"));
            answer.put("signState", order.get("signState"));
            answer.put("hasSignPic", order.get("signState"));
            answer.put("isNeedSign", "1");
            answer.put("totalAmount", order.get("amount"));
            String[][] rows = {{"merchantName", "商户名称", order.get("merchantName")}, {"merchantId", "商户编号", order.get("merchantId")},
                    {"termId", "终端编号", order.get("termId")}, {"pAccount", "卡号", mask(order.get("bankCardId"))},
                    {"issNo", "发卡行", order.get("issBankName")}, {"transType", "交易类型", order.get("txnType")},
                    {"voucherNo", "凭证号", order.get("posSeqId")}, {"refId", "参考号", order.get("refId")},
                    {"authNo", "授权码", order.get("authNo")}, {"dealDate", "交易日期", order.get("dealDate").substring(0, 10)},
                    {"dealTime", "交易时间", order.get("dealDate").substring(11)}, {"amount", "金额", "RMB " + order.get("totalAmt")},
                    {"merOrderId", "商户订单号", order.get("merOrderId")}, {"operator", "操作员", order.get("operator")}};
            List<Map<String, String>> remarks = new ArrayList<Map<String, String>>();
            // one slip, printed as a whole: its lines, then the holder's signature (240*80 dots, Base64 image; the
            // signature kept with the order, else the placeholder that the terminal fills)
            StringBuilder paper = new StringBuilder("*text c 银联POS签购单\n");
            for (String[] row : rows) {
                Map<String, String> remark = new HashMap<String, String>();
                remark.put("id", row[0]);
                remark.put("name", row[1]);
                remark.put("value", row[2]);
                remarks.add(remark);
                paper.append("*text l ").append(row[1]).append(':').append(row[2]).append('\n');
            }
            paper.append("*image c 240*80 data:base64,").append(order.containsKey("signData") ? order.get("signData") : "signaturePic").append('\n');
            answer.put("remarks", remarks);
            answer.put("paperSalesSlipDetails", Arrays.asList(paper.toString()));
        }
        return answer;
    }

    /**
     * The cardholder's signature on a paid order (its check value, where one is sent, against the number given at
     * payment), and the slip by SMS/e-mail.
     */
    Map<String, Object> signature(JsonObject request) {
        Map<String, String> order = slipOrder(request);
        if (order == null || !"1".equals(order.get("orderState"))) {
            return PaymentFront.error("1001", "订单不存在或未支付");
        }
        synchronized (order) {
            String signData = text(request, "signData");
            String check = text(request, "signAndRandomNumMD5Data");
            if (signData.length() > 0) {
                if (check.length() > 0 && !check.equals(md5(md5(signData) + order.get("verifySignNumber")))) {
                    return PaymentFront.error("S001", "签名校验失败");
                }
                order.put("signData", signData);
                order.put("signState", "1");
            }
            if (text(request, "phoneNumber").length() > 0 || text(request, "email").length() > 0) {
                order.put("slipSentTo", text(request, "phoneNumber") + text(request, "email"));
            }
        }
        Map<String, Object> answer = PaymentFront.success();
        answer.put("orderId", order.get("orderId"));
        return answer;
    }

    Map<String, Object> signState(JsonObject request) {
        Map<String, String> order = slipOrder(request);
        if (order == null) {
            return PaymentFront.error("1001", "订单不存在");
        }
        order.put("signState", text(request, "signState"));
        return PaymentFront.success();
    }

    /** The chip's data items for the slip (ARQC, TVR, ...), kept with the order. */
    Map<String, Object> icRemarks(JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        if (order == null) {
            return PaymentFront.error("1001", "订单不存在");
        }
        order.put("icRemarks", String.valueOf(request.get("salesSlipDetails")));
        return PaymentFront.success();
    }

    Map<String, String> payFields(Map<String, String> order) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String key : new String[]{"orderId", "merOrderId", "amount", "billsMID", "billsTID", "merchantId", "termId",
                "billsMercName", "cardType", "issBankName", "refId", "authNo", "batchNo", "dealDate", "voucherDate",
                "voucherTime", "operator", "txnType"}) {
            fields.put(key, order.get(key));
        }
        fields.put("transType", order.get("txnType"));
        fields.put("voucherNo", order.get("posSeqId"));
        fields.put("liqDate", order.get("voucherDate"));
        fields.put("pAccount", mask(order.get("bankCardId")));
        fields.put("totalMoney", order.get("amount"));
        fields.put("currencyCode", "156");
        return fields;
    }

    /** The sale is final: the merchant's system is told (its notifyUrl), keyed by the order memo it gave at booking; a QR sale names its wallet (targetSys); a pre-authorisation's hold is no sale. */
    static void complete(PaymentFront front, Map<String, String> order) {
        order.put("completed", "1");
        Map<String, String> merchant = front.merchant(order.get("billsMID"), order.get("billsTID"));
        String url = merchant == null ? null : merchant.get("notifyUrl");
        if (url == null || !"消费".equals(order.get("txnType"))) {
            return;
        }
        StringBuilder form = new StringBuilder();
        try {
            for (String key : new String[]{"orderId", "merOrderId", "memo", "amount", "refId", "merchantId", "termId"}) {
                form.append(key).append('=').append(URLEncoder.encode(order.get(key), "UTF-8")).append('&');
            }
            form.append("voucherNo=").append(order.get("posSeqId")).append("&pAccount=").append(mask(order.get("bankCardId")));
            if (order.containsKey("targetSys")) {
                form.append("&targetSys=").append(URLEncoder.encode(order.get("targetSys"), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            connection.getInputStream().close();
        } catch (Exception e) {
            System.err.println("payment front: notify " + url + ": " + e);
        }
    }

    private void reverse(Map<String, String> order) {
        Map<String, String> account = front.account(order.get("bankCardId"));
        if (account != null) {
            synchronized (account) {
                account.put("balance", String.valueOf(Long.parseLong(account.get("balance")) + charged(order)));
            }
        }
        order.put("orderState", "3");
        order.put("payState", "3");
    }

    /** The data the card's cryptogram covers, from the 55-field items the reader sent. */
    private static byte[] cryptogramData(TLVPackage ic, byte[] arc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] tags = {0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36};
        for (int tag : tags) {
            byte[] value = ic.getValue(tag);
            out.write(value, 0, value.length);
        }
        byte[] iad = ic.getValue(0x9F10);
        out.write(iad, 3, 4);
        out.write(arc, 0, arc.length);
        return out.toByteArray();
    }

    private static TLVPackage tlv(byte[] ksn, String hexData) {
        if (hexData.isEmpty() || ksn.length < 8) {
            return null;
        }
        try {
            TLVPackage tlv = new TLVPackage();
            tlv.unpack(ReaderKeys.unpad(ReaderKeys.decrypt(ksn, bytes(hexData))));
            return tlv;
        } catch (Exception e) {
            return null;
        }
    }

    private static String decrypt(String ksn, String hexData) {
        try {
            return new String(ReaderKeys.unpad(ReaderKeys.decrypt(bytes(ksn), bytes(hexData))), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            return null;
        }
    }

    static String mask(String pan) {
        return pan == null || pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    private static String text(JsonObject json, String name) {
        return PaymentFront.text(json, name);
    }
}
