/*
 * Helpers for the card-swipe layer: hex-string wrappers that add or strip 8-byte block padding, a
 * mapping from PbocOption to a one-byte code, and notify methods that hand results to a
 * UMSSwipeICCDelegate. Each notify method posts a Runnable to a Handler on the main Looper. The
 * delegate callback therefore runs later on the main thread, after the notify call has returned,
 * whatever thread made that call.
 */
package com.chinaums.xgdswipe.util;

import android.os.Handler;
import android.os.Looper;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;

import java.util.Arrays;
import java.util.Hashtable;

public class SwipeUtils {

    /**
     * Null, empty and odd-length hex all return an empty string. Otherwise the bytes are padded
     * with padBlock and turned back into hex, growing by 1 to 8 bytes.
     */
    public static String encryptHex(final String hexInput) {
        if (hexInput == null || "".equals(hexInput)) {
            return "";
        }

        if (hexInput.length() % 2 != 0) {
            return "";
        }

        return ByteUtils2.bytesToHex(padBlock(ByteUtils2.hexToBytes(hexInput)));
    }

    /**
     * Uses the same input checks as encryptHex, then strips padding with unpadBlock. unpadBlock
     * returns null for input that is not a whole number of 8-byte blocks, or whose last byte
     * exceeds 8.
     */
    public static String decryptHex(final String hexInput) {
        if (hexInput == null || "".equals(hexInput)) {
            return "";
        }

        if (hexInput.length() % 2 != 0) {
            return "";
        }

        return ByteUtils2.bytesToHex(unpadBlock(ByteUtils2.hexToBytes(hexInput)));
    }

    public static byte[] padBlock(byte[] input) {
        // Empty input gives null rather than a block made only of padding.
        if (input.length == 0) {
            return null;
        }
        // Rounds up to the next multiple of 8, always adding 1 to 8 bytes, each set to the number
        // added. Example: 5 bytes grow to 8 with three bytes of 3; 8 bytes grow to 16 with eight
        // bytes of 8.
        byte[] ret = new byte[input.length / 8 * 8 + 8];
        Arrays.fill(ret, (byte) (ret.length - input.length));
        System.arraycopy(input, 0, ret, 0, input.length);
        return ret;
    }

    public static byte[] unpadBlock(byte[] input) {
        byte[] ret;
        if (input.length == 0 || input.length % 8 != 0) {
            return null;
        }
        // The last byte gives the pad length; for 8 bytes ending in 3, the first 5 are kept.
        byte pad = input[input.length - 1];
        if (pad > 8) {
            return null;
        }
        ret = new byte[input.length - pad];
        System.arraycopy(input, 0, ret, 0, ret.length);
        return ret;
    }

    public static byte pbocOptionCode(UMSSwipeBasic.PbocOption option) {

        int code = 0;
        // Options not listed map to 0, and several options share the same code.
        switch (option) {
            case ONLINE_INQUIRY:
                code = 0x31;
                break;
            case ONLINE_CREDIT_FOR_LOAD:
                code = 0x60;
                break;
            case ONLINE_CANCEL:
            case OFFLINE_INQUIRY_BALANCE:
            case OFFLINE_INQUIRY_TRANSACTIONS:
            case AUTHORIZATION:
                code = 0x31;
                break;
            case AUTHORIZATION_CANCEL:
            case AUTHORIZATION_COMPLETE_VOID:
                code = 0x20;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    public static void notifyAidUpdated(UMSSwipeICCDelegate delegate, final boolean isAidUpdated) {
        // Each call creates its own main-thread Handler, and post returns at once, so the delegate
        // sees the result asynchronously.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnUpdateAIDResult(isAidUpdated);
            }

        });
    }

    public static void notifyRidUpdated(UMSSwipeICCDelegate delegate, final boolean isRidUpdated) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnUpdateRIDResult(isRidUpdated);
            }

        });
    }

    public static void notifyCheckCardResult(UMSSwipeICCDelegate delegate,
                                             final UMSSwipeBasic.CheckCardResult ccr,
                                             final Hashtable<String, String> decodeData) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnCheckCardResult(ccr, decodeData);
            }

        });
    }

    public static void notifyPrintInfoResult(UMSSwipeICCDelegate delegate,
                                             final UMSSwipeBasic.PrintInfoResult ci) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnPrintInfoResult(ci);
            }

        });
    }

    public static void notifyTransactionResult(UMSSwipeICCDelegate delegate,
                                               final UMSSwipeBasic.TransactionResult tr,
                                               final Hashtable<String, String> decodeData) {
        // decodeData is passed by reference, so changes the caller makes before the posted
        // callback runs are visible to the delegate.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnTransactionResult(tr, decodeData);
            }
        });
    }

    public static void notifyTransactionError(UMSSwipeICCDelegate delegate,
                                              final UMSSwipeBasic.TransactionResult tr,
                                              String errCode,
                                              String errInfo) {
        // Hashtable rejects null, so a null errCode or errInfo throws NullPointerException here,
        // on the calling thread, before anything is posted.
        final Hashtable<String, String> decodeData = new Hashtable<String, String>();
        decodeData.put("errCode", errCode);
        decodeData.put("errInfo", errInfo);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnTransactionResult(tr, decodeData);
            }
        });
    }

    /**
     * openCash is passed to the delegate unchanged, with the same main-thread posting as the other
     * notify methods.
     */
    public static void notifyOpenCashBox(UMSSwipeICCDelegate delegate, final int openCash) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnOpenCashBox(openCash);
            }
        });

    }
}
