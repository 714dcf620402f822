/*
 * Performs a key-exchange handshake with the server. It parses an RSA public key from Base64 text,
 * generates a fresh AES key, RSA-encrypts it and posts it with an MD5 signature. On a reply with
 * code 0 it AES-decrypts the returned params to fill the static TOKEN and KEY2. The singleton's
 * publicKey and aesKey are shared between the outgoing request and the asynchronous reply, so
 * initKey must complete before TOKEN and KEY2 carry values. RSA chunked encrypt/decrypt and
 * SHA1withRSA sign/verify helpers are also provided.
 */
package com.chinaums.commondhjt.utils;

import android.content.ContentValues;

import com.chinaums.commondhjt.bean.RsaResult;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * 和服务器握手获取秘钥的工具类
 */

public class KeyUtil {

    /**
     * Fallback Base64 key text, used by getAppKey whenever the settings supply no AppKey.
     */
    private static final String releaseAppKey = "MIGfMA0GCSgDAVi4OALVCIDOB2NTLEXGkHRRqXENajEvIlAGbOKtqFo/8qu9pHYEVtg8qWHDs76o6UBitmMF361f5Upkpsgp1PE8x8TpAAKjZ0kIfTk4uJhK9ArUpoGJfSD+4QKIghm4Li76DveTau8dnEJeufr1YJAqHHV5wzVRdNcdE8QO3boK4LWU2b5W9NcMWXy+pIBWra1mYsQRKCFZ";
    private static final String appKey = "MIGfMA0GCSoXHFl4QRIGKZCRQ0JYYGQMdBTFmUYFi/9smyvPTgllI82YFoxwrl6eBNloViYQsTyVKkqvvCI3JfnjUkOaVhkqAY7wpFdz79juw4Eq58uoGEfgibfINrnQ3zNweQRbFB+3w5iJFxiKMqXCW+lu04wmikoXGFIRT6m06u6gv1zcxZGF+CpDDO1QjrBW4usNkXG+a0eBYOYGRUWQ";

    /**
     * Standard JCA algorithm name for RSA signatures over SHA-1 digests, shared by sign and
     * doCheck.
     */
    public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    /**
     * Filled by str2Key from getAppKey(); tellSever encrypts the AES key with it, so str2Key must
     * run first.
     */
    private PublicKey publicKey;

    /**
     * Regenerated on every handshake; kept so the asynchronous reply is decrypted with the same
     * key that was sent, and a second initKey before the first reply arrives replaces it.
     */
    private String aesKey;

    private static KeyUtil util = new KeyUtil();

    public static KeyUtil getUtil() {
        return util;
    }

    /**
     * Assigned from the decrypted reply before the reply signature is compared, so a failed
     * comparison still leaves them updated.
     */
    public static String TOKEN;
    public static String KEY2;


    /**
     * Receives the handshake outcome: failures in key parsing are reported synchronously from
     * initKey, everything else later from the HTTP callbacks.
     */
    public interface KeyCallBack {
        void onSuccess();
        void onFail(String message);
    }


    /**
     * 初始化加密工具类
     */
    public final void initKey(KeyCallBack callBack) {
        // Exceptions from key parsing or request building go to onFail here; network and reply
        // errors arrive through the connection callback instead.
        try {
            str2Key();
            tellSever(callBack);
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onFail(e.getMessage());
            }
        }
    }

    /**
     * 转换密钥
     */
    private void str2Key() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");

        // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, otherwise
        // generatePublic throws and initKey reports onFail.
        byte[] publicBuff = Base64.decode(getAppKey());
        X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(publicBuff);
        publicKey = factory.generatePublic(pubSpec);
    }


    private void tellSever(final KeyCallBack callBack) {

        ContentValues values = new ContentValues();
        values.put("token", "NEW");
        values.put("timestamp", System.currentTimeMillis());
        // The plaintext "key1=" plus this Base64 key is what gets RSA-encrypted in parseData and
        // sent as params.
        aesKey = AesUtil.generateKey();
        values.put("params", parseData(("key1=" + aesKey).getBytes(), publicKey, USE_TYPE.Encode));

        // MD5 over token, timestamp as text, encrypted params and the app key text, concatenated
        // in this order with no separators.
        values.put("signature", MD5Tool.encode(
                values.getAsString("token") + values.getAsString("timestamp") + values.getAsString("params") + getAppKey()));


        HttpAsyncConnection connection = new HttpAsyncConnection();
        connection.post(ServerParams.getInstance().getUrl(), null, values, false, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String content) {
                RsaResult result;
                int code;
                try {
                    // Malformed JSON, a null result or a code that is not an integer all end in
                    // onFail with the exception message.
                    result = new Gson().fromJson(content, RsaResult.class);
                    code = Integer.parseInt(result.code);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onFail(e.getMessage());
                    }
                    return;
                }
                // Only code 0 counts as success; any other code forwards the server's msg text to
                // onFail.
                if (code == 0) {
                    try {
                        // Expected signature input, built from the reply fields in this fixed
                        // order followed by the app key text.
                        String mRet = result.code + result.msg + result.timestamp + result.params + getAppKey();
                        // params arrives as Base64 AES ciphertext under the key sent in the
                        // request; both are Base64-decoded first.
                        byte[] params = AesUtil.decrypt(Base64.decode(result.params), Base64.decode(aesKey));
                        String jsonData = new String(params);
                        JSONObject object = new JSONObject(jsonData);
                        // optString yields an empty string when a key is absent from the decrypted
                        // JSON.
                        TOKEN = object.optString("token");
                        KEY2 = object.optString("key2");

                        if (MD5Tool.encode(mRet).equals(result.signature)) {
                            if (callBack != null) {
                                callBack.onSuccess();
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onFail("RSA验签失败");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callBack != null) {
                            callBack.onFail(e.getMessage());
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFail(result.msg);
                    }
                }
            }

            @Override
            public void onFail(String url, Throwable exception) {
                if (callBack != null) {
                    callBack.onFail(url);
                }
            }
        });

    }


    /**
     * 签名
     */
    private String sign(PrivateKey key, String text) {
        // Returns a Base64 SHA1withRSA signature of the UTF-8 text; the DEFAULT flag inserts line
        // breaks. Any failure leaves the result null.
        String sign = null;
        try {
            Signature singature = Signature.getInstance(SIGN_ALGORITHMS);
            singature.initSign(key);
            singature.update(text.getBytes("utf-8"));
            byte[] signed = singature.sign();
            sign = android.util.Base64.encodeToString(signed, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sign;
    }

    /**
     * Decodes the Base64 X.509 public key and signature, then verifies the UTF-8 content; any
     * exception, such as bad Base64 or a malformed key, yields false.
     */
    public boolean doCheck(String content, String sign, String publicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = android.util.Base64.decode(publicKey, android.util.Base64.DEFAULT);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);

            signature.initVerify(pubKey);
            signature.update(content.getBytes("utf-8"));

            return signature.verify(android.util.Base64.decode(sign, android.util.Base64.DEFAULT));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    enum USE_TYPE {
        Decode,
        Encode
    }


    /**
     * Encrypts in 117-byte chunks and decrypts in 128-byte chunks, sizes that match a 1024-bit
     * key: 128-byte ciphertext blocks, and 117 leaves 11 bytes for PKCS#1 v1.5 padding.
     */
    public String parseData(byte[] data, Key key, USE_TYPE type) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            if (type == USE_TYPE.Encode) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                ByteArrayOutputStream mStream = new ByteArrayOutputStream();
                // Example: 250 input bytes split into 117, 117 and 16, giving three 128-byte
                // blocks, 384 bytes in all.
                for (int off = 0; off < data.length; ) {
                    int mLength = 117;
                    if (off + mLength > data.length) {
                        mLength = data.length - off;
                    }
                    mStream.write(cipher.doFinal(data, off, mLength));
                    off += mLength;
                    mStream.flush();
                }
                // Base64 line breaks are removed so the result fits in one form field.
                return Base64.encode(mStream.toByteArray()).replaceAll("\n", "");
            } else if (type == USE_TYPE.Decode) {
                cipher.init(Cipher.DECRYPT_MODE, key);
                ByteArrayOutputStream mStream = new ByteArrayOutputStream();
                for (int off = 0; off < data.length; ) {
                    int mLength = 128;
                    if (off + mLength > data.length) {
                        mLength = data.length - off;
                    }
                    mStream.write(cipher.doFinal(data, off, mLength));
                    off += mLength;
                    mStream.flush();
                }
                // Decrypted bytes are read as UTF-8; a null type or any exception makes the method
                // return null.
                return new String(mStream.toByteArray(), "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A non-empty AppKey setting overrides releaseAppKey; the chosen value feeds both key parsing
     * and the trailing part of both MD5 signature strings.
     */
    private String getAppKey() {
        String key = ServerParams.getInstance().getSetting("AppKey");
        return TextUtils.isEmpty(key) ? releaseAppKey : key;
    }
}
