/*
 * Three connection phases: not started, started and finished, with ordinals following the declared
 * order.
 */
package com.dorsaza.bluetooth.comm.api;

enum ConnectState {
    NOTSTART,
    START,
    FINISHED
}
