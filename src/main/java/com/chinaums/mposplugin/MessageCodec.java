/*
 * Builds a request packet: a fixed-width text header, then the encrypted body with a length prefix
 * and its MAC, then an order-id field, all wrapped in one outer length prefix. Keys come from
 * KeyHolder when a user is logged in. Otherwise they are derived from the order id and saved to
 * KeyHolder, and the order id is RSA-encrypted into the packet using the modulus, exponent and
 * length read from config.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.net.MpospluginLib;

import java.nio.ByteBuffer;

public class MessageCodec {
    private static byte[] encodeBody(byte[] header, byte[] body, String orderId) throws Exception {
        byte[] wKey;
        byte[] mKey;
        if (SessionStore.isLoggedIn()) {
            wKey = KeyHolder.getWKey();
            mKey = KeyHolder.getMKey();
        } else {
            wKey = MpospluginLib.genWKey(orderId);
            mKey = MpospluginLib.genMKey(orderId);
            KeyHolder.setKeys(wKey, mKey);
        }

        byte[] encryptedBody;
        if (body.length != 0) {
            encryptedBody = MpospluginLib.encrypt(body, wKey);
        } else {
            encryptedBody = new byte[0];
        }

        byte[] bodyHead = new byte[1024];
        byte[] signature;
        // Only the first 1024 bytes of a longer ciphertext are MACed; an empty body gets neither
        // ciphertext nor MAC.
        if (encryptedBody.length > 1024) {
            ByteBuffer.wrap(encryptedBody).get(bodyHead);
            signature = MpospluginLib.mac(bodyHead, mKey);
        } else if (encryptedBody.length != 0) {
            signature = MpospluginLib.mac(encryptedBody, mKey);
        } else {
            signature = new byte[0];
        }

        byte[][] content = new byte[2][];
        content[0] = ByteUtils2.addLengthPrefix(encryptedBody);
        if (signature.length != 0) {
            content[1] = signature;
        } else {
            content[1] = new byte[0];
        }

        byte[] packet = ByteUtils2.joinChunks(new byte[][]{header, ByteUtils2.joinChunks(content)});

        byte[] orderIdField;
        // Logged-in requests send an empty order-id field, which still carries its length prefix.
        if (SessionStore.isLoggedIn()) {
            orderIdField = new byte[0];
        } else {
            String n = ConfigManager.getConfig("front.n.cer");
            String e = ConfigManager.getConfig("front.e.cer");
            int modLen = Integer.parseInt(ConfigManager.getConfig("front.mod.len"));
            orderIdField = MpospluginLib.rsa_encrypt(orderId.getBytes("UTF-8"), n, e, modLen);
        }
        packet = ByteUtils2.addLengthPrefix(ByteUtils2.joinChunks(new byte[][]{packet, ByteUtils2.addLengthPrefix(orderIdField)}));

        // The full packet is hex-logged only outside the online environment.
        if (!ConfigManager.isOnlineEnv()) {
            LogUtil2.debug("Raw data: {}", new Object[]{ByteUtils2.bytesToHex(packet)});
        }
        return packet;
    }

    public static byte[] encode(byte[] data, String action, String requestId) throws Exception {
        byte[] header = buildHeader(action);
        return encodeBody(header, data, requestId);
    }

    /**
     * The header is 44 characters: version padded to 4, action to 8 and token to 32, encoded with
     * the platform default charset.
     */
    private static byte[] buildHeader(String action) {
        return new StringBuffer()
                .append(padField(ConfigManager.getConfig("front.protocol.version"), 4))
                .append(padField(action, 8))
                .append(padField(SessionStore.getToken(), 32))
                .toString().getBytes();
    }

    /**
     * Pads with trailing spaces or truncates so the result is exactly length characters; null
     * becomes all spaces. For example, "PAY" at 8 gives "PAY" plus five spaces.
     */
    private static String padField(String value, int length) {
        if (value == null) {
            return repeatString(" ", length);
        }
        if (value.length() > length) {
            return value.substring(0, length);
        }
        if (value.length() < length) {
            return value + repeatString(" ", length - value.length());
        }
        return value;
    }

    private static String repeatString(String str, int count) {
        StringBuffer sb = new StringBuffer(str.length() * count);
        while (count-- > 0) {
            sb.append(str);
        }
        return sb.toString();
    }
}
