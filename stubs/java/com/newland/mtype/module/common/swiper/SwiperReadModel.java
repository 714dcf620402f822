// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): tracks to read.
package com.newland.mtype.module.common.swiper;

public enum SwiperReadModel {
    READ_FIRST_TRACK, READ_SECOND_TRACK, READ_THIRD_TRACK
}
