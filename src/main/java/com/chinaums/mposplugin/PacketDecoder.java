/*
 * Checks and decrypts a response packet. parseHeader reads the fixed header fields, saves the
 * returned token into SessionStore and turns non-success response codes into exceptions. decode
 * then reads the length-prefixed body, recomputes its MAC, compares it with the 8 bytes that
 * follow, and decrypts. Keys come from KeyHolder when a user is logged in, or are derived from the
 * order id otherwise, without being stored.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.net.MpospluginLib;
import com.chinaums.mposplugin.net.NoSessionException;
import com.chinaums.mposplugin.net.SystemException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketDecoder {
    private static final Logger logger = LoggerFactory.getLogger(PacketDecoder.class);

    public static byte[] decode(byte[] packet, String orderId) throws Exception {
        byte[] wKey;
        byte[] mKey;
        String decodePath = "0";
        if (SessionStore.isLoggedIn()) {
            decodePath += " A1";
            wKey = KeyHolder.getWKey();
            mKey = KeyHolder.getMKey();
        } else {
            decodePath += " A2";
            wKey = MpospluginLib.genWKey(orderId);
            mKey = MpospluginLib.genMKey(orderId);
        }

        ByteBuffer bb = parseHeader(packet);

        byte[] body = ByteUtils2.readLengthPrefixed(bb);
        if (body == null) {
            body = new byte[0];
        }

        // Mirrors the encoder: bodies over 1024 bytes are MACed on their first 1024 bytes only,
        // and for an empty body the expected MAC stays eight zero bytes.
        byte[] bodyData = new byte[1024];
        byte[] mac = new byte[8];
        if (body.length > 1024) {
            decodePath += " B1";
            ByteBuffer.wrap(body).get(bodyData);
            mac = MpospluginLib.mac(bodyData, mKey);
        } else if (body.length != 0) {
            decodePath += " B2";
            mac = MpospluginLib.mac(body, mKey);
        }

        byte[] originMac = new byte[8];
        // Throws BufferUnderflowException if fewer than 8 bytes remain after the body.
        bb.get(originMac);
        for (int i = 0; i < 8; i++) {
            if (mac[i] != originMac[i]) {
                decodePath += " C1";
                throw new Exception(MyApplication.getAppString(R.string.umsmpospi_checkResponseError));
            }
        }

        if (body.length > 0) {
            decodePath += " D1";
        } else {
            decodePath += " D2";
        }

        return body.length > 0 ? MpospluginLib.decrypt(body, wKey) : new byte[0];
    }

    private static ByteBuffer parseHeader(byte[] packet) throws Exception {
        byte[] protocol = new byte[4];
        byte[] command = new byte[8];
        byte[] token = new byte[32];
        byte[] response = new byte[8];
        byte[] responseMsgLen = new byte[4];

        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.get(protocol);
        String version = new String(protocol, "UTF-8").trim();

        bb.get(command);
        String action = new String(command, "UTF-8").trim();

        bb.get(token);
        // The token is saved before the response code is checked, so even error responses replace
        // the session token.
        SessionStore.setToken(new String(token, "UTF-8").trim());

        bb.get(response);
        String respCode = new String(response, "UTF-8").trim();

        bb.get(responseMsgLen);
        // A negative or too-large length is rejected as an underflow before any array is
        // allocated.
        int len = ByteUtils2.bigEndianToInt(responseMsgLen);
        if (len < 0 || len > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] responseMsg = new byte[len];
        bb.get(responseMsg);
        String respMessage = new String(responseMsg, "UTF-8").trim();
        // Code 11000001 raises NoSessionException, and any code other than 00000000 raises
        // SystemException with the code and message.
        if (respCode.equals("11000001")) {
            throw new NoSessionException(respMessage);
        }
        if (!respCode.equals("00000000")) {
            throw new SystemException(respCode, respMessage);
        }
        return bb;
    }
}
