// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): track padding.
package com.newland.mtype.module.common.swiper;

public enum TrackSecurityPaddingType {
    NONE
}
