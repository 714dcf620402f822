/*
 * Immutable network snapshot that TrafficRecord fills from DeviceMonitor; only standard and signal
 * have getters.
 */
package com.welvilio.session;

/**
 * The network a record was captured on: connection type, standard (wifi, 4G ...), signal and
 * operator.
 */
public final class NetState {

    private final int type;
    private final String standard;
    private final long signal;
    private final String operator;

    /**
     * Values are stored as given, so a null standard or operator stays null.
     */
    public NetState(int type, String standard, long signal, String operator) {
        this.type = type;
        this.standard = standard;
        this.signal = signal;
        this.operator = operator;
    }

    public final String getStandard() {
        return standard;
    }

    public final long getSignal() {
        return signal;
    }
}
