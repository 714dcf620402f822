// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): PIN key management.
package com.newland.mtype.module.common.pin;

public enum PinManageType {
    FIXED
}
