// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): contactless card kinds.
package com.newland.mtype.module.common.quickpass;

public enum QPCardType {
    M1CARD
}
