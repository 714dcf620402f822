/*
 * Three stages of a connection attempt: not started, started, and finished.
 */
package com.dorsaza.bluetooth.comm.api;

enum ConnectionStage {
    NOTSTART,
    START,
    FINISHED
}
