package com.dorsaza.api.aidl;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for a device service that hands out separate binders for card readers, pinpad
 * and printer. The method set and the transaction codes in the stub and proxy must change
 * together, or calls arrive at the wrong method.
 */
public interface DeviceService extends IInterface {
    Bundle authenticateDevice(String param) throws RemoteException;

    Bundle getDeviceID() throws RemoteException;

    Bundle getDeviceInfo() throws RemoteException;

    IBinder getICCardReader(String param) throws RemoteException;

    Bundle getKsn() throws RemoteException;

    int getLastError() throws RemoteException;

    IBinder getM1CardReader(String param) throws RemoteException;

    IBinder getMagCardReader() throws RemoteException;

    IBinder getPinpad(String param) throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getRFCardReader(String param) throws RemoteException;

    void getTerminalInfo(Intent intent) throws RemoteException;

    String getVersion() throws RemoteException;

    /**
     * The intent is in/out: the service may change it, and the proxy copies those changes back
     * into the caller's object.
     */
    boolean login(Intent intent, IBinder binder) throws RemoteException;

    void logout() throws RemoteException;

    void setTerminalInfo(Intent intent) throws RemoteException;
}
