// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the magnetic stripe reader.
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;

public interface Swiper extends Module {

    ReadUmsSwiperResult readSwiperTrack(SwiperReadModel[] models, TrackSecurityPaddingType padding, int keyIndex,
                                        byte[] random, byte[] processData, String mode, byte[] extra);
}
