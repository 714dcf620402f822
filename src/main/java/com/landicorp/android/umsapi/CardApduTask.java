/*
 * Carries out one card operation chosen by the command string: search starts card detection, while
 * auth, read and write act on a card the driver has already powered up. Card handles live on the
 * shared driver: icCardReader for the industry-card path, and m1CardHandler plus responseBytes for
 * the path taken when cardType is 6. Auth, read and write end in onReturnApduResult with a
 * CardFrame-built frame, true only on the early-return success branches; search ends in
 * onWaitingForCard.
 */
package com.landicorp.android.umsapi;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.landicorp.icard.ApduMessage;
import com.landicorp.icard.ApduStatus;
import com.landicorp.icard.CardFrame;
import com.landicorp.icard.FrameMessage;
import com.landicorp.icard.ResultCode;
import com.dorsaza.api.aidl.DeviceService;

/**
 * 工业卡与M1卡的寻卡、认证、读、写操作
 */
class CardApduTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;
    private final String command;
    private final byte cardType;
    /**
     * keyIndex and blockIndex are read only on the cardType 6 path; industryIndex and length are
     * read only on the icCardReader path.
     */
    private final int keyIndex;
    private final byte[] keyData;
    private final int blockIndex;
    /**
     * Holds the data sent by write and is the buffer handed to readBlock or readIndustry by read;
     * that same array becomes the success payload.
     */
    private final byte[] blockData;
    private final int industryIndex;
    private final int length;

    CardApduTask(NativeSwipeICCServiceDriver driver,
                 DeviceServiceManager manager,
                 String command, byte cardType, int keyIndex, byte[] keyData,
                 int blockIndex, byte[] blockData,
                 int industryIndex, int length) {
        super(manager);
        this.driver = driver;
        this.command = command;
        this.cardType = cardType;
        this.keyIndex = keyIndex;
        this.keyData = keyData;
        this.blockIndex = blockIndex;
        this.blockData = blockData;
        this.industryIndex = industryIndex;
        this.length = length;
    }

    @Override
    protected void execute(DeviceService service) throws RemoteException {
        if (command.equals("search")) {//寻卡
            // Kept on the driver so both readers start from the same request; it marks the user
            // card type and echoes the command.
            driver.pendingIntent = new Intent().putExtra("userCardType", "gas").putExtra("operateType", command);
            // A reader left from an earlier power-up is powered down, aborted and dropped, so a
            // later auth, read or write on the icCardReader path gets a ResultCode.ERROR frame
            // until a new power-up sets it again.
            if (driver.icCardReader != null) {
                driver.icCardReader.powerDownIndustry();
                driver.icCardReader.abort();
                driver.icCardReader = null;
            }
            // The contact search runs when cardEnabled is set and the contactless search when
            // pinEnabled is set; both may run, or neither.
            if (driver.cardEnabled) {
                getICCardReader("USERCARD").startSearch(driver.pendingIntent);
            }
            if (driver.pinEnabled) {
                getRFCardReader("USERCARD").startSearch(driver.pendingIntent);
            }
            // Called whatever the flags were, even when no search started.
            driver.delegate.onWaitingForCard();
        } else {
            // Each failing branch below only assigns this frame and falls through to the single
            // false callback at the end; success branches report true and return early.
            String responseFrame;
            if (command.equals("auth")) {//手动认证密码
                // With cardType 6 the M1 handler authenticates with keyIndex, keyData and the
                // responseBytes captured at power-up; any other value uses verifyIndustry on
                // icCardReader.
                if (cardType == (byte) 6) {
                    if (driver.m1CardHandler == null) {
                        // A missing handler still gives a ResultCode.SUCCESS frame, but with
                        // ApduStatus.ERROR inside the APDU message.
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                    } else if (driver.m1CardHandler.authority(0, keyIndex, keyData, driver.responseBytes) == 0) {
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.SUCCESS, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                        // The reported length is half the frame string's length, so a 24-character
                        // frame is reported as 12.
                        driver.delegate.onReturnApduResult(true, responseFrame, responseFrame.length() / 2);
                        return;
                    } else {
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.AUTH_ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                    }
                } else if (driver.icCardReader != null) {
                    if (driver.icCardReader.verifyIndustry(0, keyData, 0) == 0) {
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.SUCCESS, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                        driver.delegate.onReturnApduResult(true, responseFrame, responseFrame.length() / 2);
                        return;
                    }
                    responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.AUTH_ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                } else {
                    // With no powered-up reader the frame carries no APDU message at all.
                    responseFrame = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) driver.delegate);
                }
            } else if (command.equals("read")) {//读数据
                if (cardType == (byte) 6) {
                    if (driver.m1CardHandler == null) {
                        responseFrame = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) driver.delegate);
                    } else if (driver.m1CardHandler.readBlock(blockIndex, blockData) == 0) {
                        // With a null blockData the read is reported as ApduStatus.LE_ERROR
                        // instead of a payload, even though the call returned zero.
                        if (blockData != null) {
                            responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.SUCCESS, blockData, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                            driver.delegate.onReturnApduResult(true, responseFrame, responseFrame.length() / 2);
                            return;
                        }
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.LE_ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                    } else {
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                    }
                } else if (driver.icCardReader == null) {
                    responseFrame = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) driver.delegate);
                } else if (driver.icCardReader.readIndustry(industryIndex, blockData, 0, length) == 0) {
                    if (blockData != null) {
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.SUCCESS, blockData, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                        driver.delegate.onReturnApduResult(true, responseFrame, responseFrame.length() / 2);
                        return;
                    }
                    responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.LE_ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                } else {
                    responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                }
            } else if (command.equals("write")) {//写数据
                if (cardType == (byte) 6) {
                    if (driver.m1CardHandler == null) {
                        responseFrame = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) driver.delegate);
                    } else if (driver.m1CardHandler.writeBlock(blockIndex, blockData) == 0) {
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.SUCCESS, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                        driver.delegate.onReturnApduResult(true, responseFrame, responseFrame.length() / 2);
                        return;
                    } else {
                        responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.LC_ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                    }
                } else if (driver.icCardReader == null) {
                    responseFrame = CardFrame.buildFrame(ResultCode.ERROR, null, (Context) driver.delegate);
                } else if (driver.icCardReader.writeIndustry(industryIndex, blockData, 0, length) == 0) {
                    responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.SUCCESS, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                    driver.delegate.onReturnApduResult(true, responseFrame, responseFrame.length() / 2);
                    return;
                } else {
                    responseFrame = CardFrame.buildFrame(ResultCode.SUCCESS, ApduMessage.build(ApduStatus.LC_ERROR, null, 0, FrameMessage.SUCCESS), (Context) driver.delegate);
                }
            } else {
                // An unrecognised command returns without any delegate callback.
                return;
            }
            // Single failure exit shared by the auth, read and write branches.
            driver.delegate.onReturnApduResult(false, responseFrame, responseFrame.length() / 2);
        }
    }
}
