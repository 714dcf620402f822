// Stand-in for the payment front's device and terminal transactions: binding a card reader to the merchant's terminal
// (71000536: the reader's cipher of the server time it was given is checked with its key from the data file's
// devices, then the terminal's RID/AID keys of the data file are handed to a reader that has not loaded them), the
// reader's report that it loaded them (71000537), the day's totals of a terminal with their printed text (71000572),
// the plugin's error reports (71000049), the withdrawal order of the banknote serials (69903554) and its card payment
// (no msgType), and foreign card acquiring: booking (61000542), exchange rate quote (21000542, the card's currency
// from the data file's rates) and payment (51000542). Bookings and card payments are those of CardActions.
package com.chinaums.front;

import cards.ReaderKeys;

import com.google.gson.JsonObject;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class DeviceActions {
    private static final SecureRandom random = new SecureRandom();

    private final PaymentFront front;
    private final PaymentFront.Handler book;
    private final PaymentFront.Handler pay;
    private int errorReports;

    private DeviceActions(PaymentFront front) {
        this.front = front;
        this.book = front.handler("81010003", "61000540");
        this.pay = front.handler("81010001", "21000540");
    }

    static void register(PaymentFront front) {
        final DeviceActions actions = new DeviceActions(front);
        front.addHandler("81010004", "71000536", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.bind(request);
            }
        });
        front.addHandler("81010004", "71000537", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.keysLoaded(request);
            }
        });
        front.addHandler("81010004", "71000572", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.dayTotals(request);
            }
        });
        front.addHandler("81010004", "71000049", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.errorReport(request);
            }
        });
        front.addHandler("81010003", "69903554", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.withdrawOrder(request);
            }
        });
        front.addHandler("81010001", "", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.payOrderOf("withdraw", request);
            }
        });
        front.addHandler("81010003", "61000542", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.foreignOrder(request);
            }
        });
        front.addHandler("81010001", "21000542", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.exchangeRate(request);
            }
        });
        front.addHandler("81010001", "51000542", new PaymentFront.Handler() {
            @Override
            public Map<String, Object> handle(JsonObject request) {
                return actions.payOrderOf("foreign", request);
            }
        });
    }

    /** The merchant the request names, else the one of its session. */
    private Map<String, String> merchant(JsonObject request) {
        Map<String, String> named = front.merchant(text(request, "billsMID"), text(request, "billsTID"));
        return named != null ? named : front.sessionMerchant();
    }

    private Map<String, String> device(String deviceId) {
        for (Map<String, String> device : front.data("devices")) {
            if (device.get("deviceId").equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /** The reader proves itself with the 3DES of the server time (BCD) it was given a moment ago. */
    Map<String, Object> bind(JsonObject request) {
        Map<String, String> merchant = merchant(request);
        if (merchant == null) {
            return PaymentFront.error("2001", "商户或终端不存在");
        }
        Map<String, String> device = device(text(request, "deviceId"));
        if (device == null) {
            return PaymentFront.error("D001", "设备未登记：" + text(request, "deviceId"));
        }
        String randNum = text(request, "randNum");
        try {
            long age = System.currentTimeMillis() - new SimpleDateFormat("yyyyMMddHHmmss").parse(randNum.substring(0, 14)).getTime();
            if (age < 0 || age > 10 * 60 * 1000) {
                return PaymentFront.error("D002", "认证随机数已过期");
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ISOUtils.hex2byte(device.get("authKey")), "DESede"));
            byte[] bcd = ISOUtils.str2bcd(randNum, true);
            String expected = ISOUtils.hexString(cipher.doFinal(Arrays.copyOf(bcd, (bcd.length + 7) / 8 * 8)));
            if (!expected.equalsIgnoreCase(text(request, "authNum"))) {
                return PaymentFront.error("D003", "设备认证失败");
            }
        } catch (Exception e) {
            return PaymentFront.error("D003", "设备认证失败");
        }
        List<Map<String, String>> keys = new ArrayList<Map<String, String>>();
        synchronized (device) {
            device.put("billsMID", merchant.get("billsMID"));
            device.put("billsTID", merchant.get("billsTID"));
            device.put("bindDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            if (!"1".equals(device.get("keysLoaded"))) {
                keys.addAll(front.data("keys"));
            }
        }
        Map<String, Object> answer = PaymentFront.success();
        answer.put("keyList", keys);
        answer.put("memo", device.get("model") + " 已绑定终端 " + merchant.get("billsTID"));
        return answer;
    }

    Map<String, Object> keysLoaded(JsonObject request) {
        Map<String, String> device = device(text(request, "boxId"));
        if (device == null || !device.containsKey("billsTID")) {
            return PaymentFront.error("D004", "设备未绑定");
        }
        device.put("keysLoaded", text(request, "isUpdated"));
        return PaymentFront.success();
    }

    /** Today's paid orders of the terminal (of the operator, when one is named), counted by kind and printed as a slip. */
    Map<String, Object> dayTotals(JsonObject request) {
        Map<String, String> merchant = merchant(request);
        if (merchant == null) {
            return PaymentFront.error("2001", "商户或终端不存在");
        }
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String employee = text(request, "employee");
        long[] counts = new long[3];
        long[] amounts = new long[3];
        for (Map<String, String> order : new ArrayList<Map<String, String>>(front.getOrders().values())) {
            String time = order.get("platTime");
            if (merchant.get("billsMID").equals(order.get("billsMID")) && merchant.get("billsTID").equals(order.get("billsTID"))
                    && "1".equals(order.get("payState")) && time != null && time.startsWith(today)
                    && (employee.isEmpty() || employee.equals(order.get("operator")))) {
                // 0 all, 1 bank card, 2 POS code pay (saleType 38)
                int kind = "38".equals(order.get("saleType")) ? 2 : 1;
                long amount = Long.parseLong(order.get("amount"));
                counts[0]++;
                amounts[0] += amount;
                counts[kind]++;
                amounts[kind] += amount;
            }
        }
        StringBuilder slip = new StringBuilder();
        slip.append("*text c 交易汇总\n");
        slip.append("*text l 商户名称:").append(merchant.get("merchantName")).append('\n');
        slip.append("*text l 商户号:").append(merchant.get("billsMID")).append('\n');
        slip.append("*text l 终端号:").append(merchant.get("billsTID")).append('\n');
        if (!employee.isEmpty()) {
            slip.append("*text l 操作员:").append(employee).append('\n');
        }
        slip.append("*text l 日期:").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append('\n');
        String[] names = {"成功", "刷卡", "POS通"};
        for (int i = 0; i < names.length; i++) {
            slip.append("*text l ").append(names[i]).append("笔数:").append(counts[i]).append('\n');
            slip.append("*text l ").append(names[i]).append("金额:").append(yuan(amounts[i])).append('\n');
        }
        Map<String, Object> answer = PaymentFront.success();
        answer.put("totalCountSuccess", String.valueOf(counts[0]));
        answer.put("totalAmountSuccess", String.valueOf(amounts[0]));
        answer.put("totalCountSuccessForCardAcquire", String.valueOf(counts[1]));
        answer.put("totalAmountSuccessForCardAcquire", String.valueOf(amounts[1]));
        answer.put("totalCountSuccessForPosTongAcquire", String.valueOf(counts[2]));
        answer.put("totalAmountSuccessForPosTongAcquire", String.valueOf(amounts[2]));
        answer.put("totalCountSuccessForPreAuthComplete", "0");
        answer.put("totalAmountSuccessForPreAuthComplete", "0");
        answer.put("paperSalesSlipDetail", slip.toString());
        return answer;
    }

    Map<String, Object> errorReport(JsonObject request) {
        if (text(request, "log").isEmpty()) {
            return PaymentFront.error("1003", "错误日志为空");
        }
        int number;
        synchronized (this) {
            number = ++errorReports;
        }
        System.err.println("payment front: error report " + number + " (" + text(request, "errType") + ") from "
                + text(request, "phoneModel") + ": " + text(request, "log"));
        Map<String, Object> answer = PaymentFront.success();
        answer.put("memo", "错误报告 " + number + " 已收到");
        return answer;
    }

    /** A card payment that gives out the banknotes scanned: one 100 yuan note each, their serials kept with the order. */
    Map<String, Object> withdrawOrder(JsonObject request) {
        Map<String, String> merchant = merchant(request);
        if (merchant == null) {
            return PaymentFront.error("2001", "商户或终端不存在");
        }
        String[] serials = text(request, "guanzihao").split(";");
        Set<String> distinct = new HashSet<String>(Arrays.asList(serials));
        for (String serial : serials) {
            if (!serial.matches("[A-Z]{2}[0-9]{8}")) {
                return PaymentFront.error("W001", "冠字号不正确：" + serial);
            }
        }
        if (distinct.size() != serials.length || !String.valueOf(serials.length * 10000L).equals(text(request, "amount"))) {
            return PaymentFront.error("W002", "冠字号与取款金额不符");
        }
        JsonObject booking = request.deepCopy();
        booking.addProperty("billsMID", merchant.get("billsMID"));
        booking.addProperty("billsTID", merchant.get("billsTID"));
        booking.addProperty("operator", text(request, "employee"));
        booking.addProperty("remark", text(request, "merOrderDesc"));
        Map<String, Object> answer = book.handle(booking);
        Map<String, String> order = front.order(String.valueOf(answer.get("orderId")));
        if (order != null) {
            order.put("kind", "withdraw");
            order.put("txnType", "取钞");
            order.put("guanzihao", text(request, "guanzihao"));
            order.put("packetNo", String.format("%012d", Math.abs(random.nextLong()) % 1000000000000L));
            answer.put("packetNo", order.get("packetNo"));
        }
        return answer;
    }

    Map<String, Object> foreignOrder(JsonObject request) {
        Map<String, Object> answer = book.handle(request);
        Map<String, String> order = front.order(String.valueOf(answer.get("orderId")));
        if (order != null) {
            order.put("kind", "foreign");
            order.put("txnType", "外卡消费");
        }
        return answer;
    }

    /** The rate of the card's currency for the order; only a card of another currency than the yuan gets one. */
    Map<String, Object> exchangeRate(JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        if (order == null || !"foreign".equals(order.get("kind"))) {
            return PaymentFront.error("1001", "外卡订单不存在");
        }
        Map<String, String> account = front.account(pan(request));
        String currency = account == null ? null : account.get("currency");
        Map<String, String> rate = null;
        for (Map<String, String> row : front.data("rates")) {
            if (row.get("currencyCode").equals(currency)) {
                rate = row;
            }
        }
        if (rate == null) {
            return PaymentFront.error("E001", "非外卡，不支持外卡消费");
        }
        BigDecimal exchangeRate = new BigDecimal(rate.get("exchangeRate"));
        BigDecimal charged = new BigDecimal(order.get("amount")).divide(exchangeRate, 0, RoundingMode.HALF_UP)
                .multiply(BigDecimal.ONE.add(new BigDecimal(rate.get("currencyUpRate")))).setScale(0, RoundingMode.HALF_UP);
        synchronized (order) {
            order.put("platformSeqId", String.format("%012d", Math.abs(random.nextLong()) % 1000000000000L));
            order.put("exchangeRate", rate.get("exchangeRate"));
            order.put("cardCurrency", currency);
            order.put("actualTransAmt", charged.toPlainString());
        }
        Map<String, Object> answer = PaymentFront.success();
        answer.put("easterCardPayTransType", "1");
        answer.put("platformSeqId", order.get("platformSeqId"));
        answer.put("currencyCode", currency);
        answer.put("exchangeRate", rate.get("exchangeRate"));
        answer.put("actualTransAmt", order.get("actualTransAmt"));
        answer.put("currencyUpRate", rate.get("currencyUpRate"));
        answer.put("channelMerchantId", order.get("billsMID"));
        answer.put("channelTermId", order.get("billsTID"));
        answer.put("decimalLength", "2");
        return answer;
    }

    /** The card payment of an order of this kind; a foreign card pays only after its rate was quoted. */
    Map<String, Object> payOrderOf(String kind, JsonObject request) {
        Map<String, String> order = front.order(text(request, "orderId"));
        if (order == null || !kind.equals(order.get("kind"))) {
            return PaymentFront.error("1004", "订单类型与交易不符");
        }
        if ("foreign".equals(kind) && !order.containsKey("platformSeqId")) {
            return PaymentFront.error("E002", "请先查询汇率");
        }
        return pay.handle(request);
    }

    private static String pan(JsonObject request) {
        try {
            String track2 = new String(ReaderKeys.unpad(ReaderKeys.decrypt(ISOUtils.hex2byte(text(request, "trackKsn")),
                    ISOUtils.hex2byte(text(request, "track2DataKsn")))), StandardCharsets.US_ASCII);
            return track2.substring(0, track2.indexOf('='));
        } catch (Exception e) {
            return "";
        }
    }

    private static String yuan(long fen) {
        return new BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString();
    }

    private static String text(JsonObject json, String name) {
        return PaymentFront.text(json, name);
    }
}
