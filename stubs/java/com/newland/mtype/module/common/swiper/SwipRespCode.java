// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): stripe read answer.
package com.newland.mtype.module.common.swiper;

public enum SwipRespCode {
    SUCCESS, FAILED
}
