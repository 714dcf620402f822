// Stand-in for the device-service app of a UPOS / Landi terminal: its magnetic stripe reader binder. A swiped card is
// read by the terminal's reader (encrypted track 2, masked PAN, expiry, service code) and sent as MAGCARD.onCardIn.
package com.dorsaza.upos.uapi;

import android.content.Intent;

import com.dorsaza.api.aidl.MagCardReader;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.util.ISOUtils;

class UposMagReader extends MagCardReader.Stub {

    private final UposDeviceService service;

    UposMagReader(UposDeviceService service) {
        this.service = service;
    }

    @Override
    public boolean startSearch(Intent intent) {
        service.search(ModuleType.COMMON_SWIPER, intent);
        return true;
    }

    @Override
    public void abort() {
        service.abort(ModuleType.COMMON_SWIPER);
    }

    void swiped() {
        ReadUmsSwiperResult read = ((Swiper) service.reader.getStandardModule(ModuleType.COMMON_SWIPER)).readSwiperTrack(
                new SwiperReadModel[]{SwiperReadModel.READ_SECOND_TRACK}, TrackSecurityPaddingType.NONE, 0,
                null, null, null, null);
        if (read.getResultCode() != SwipRespCode.SUCCESS) {
            // a swipe the head could not read
            service.broadcast("MAGCARD.onCardIn", new Intent().putExtra("result", 1));
            return;
        }
        service.accountHash = read.getAccount().getAcctHashId();
        String validAndService = new String(read.getSecondTrackValidAndSeriveCode());
        String encTrack2 = ISOUtils.hexString(read.getSecondTrackData());
        service.broadcast("MAGCARD.onCardIn", new Intent().putExtra("result", 0)
                .putExtra("PAN", read.getAccount().getAcctNo())
                .putExtra("expiryDate", validAndService.substring(0, 4))
                .putExtra("serviceCode", validAndService.substring(4))
                .putExtra("trackKsn", read.getKsn().substring(0, 16))
                .putExtra("encTrack2Ex", encTrack2)
                .putExtra("deviceId", UposDeviceService.DEVICE_ID)
                .putExtra("hasTrack", new boolean[]{false, true, false})
                .putExtra("tracks", new String[]{null, encTrack2, null}));
    }
}
