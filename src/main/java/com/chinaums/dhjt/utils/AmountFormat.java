package com.chinaums.dhjt.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * 收款金额语音播报
 */
public class AmountFormat {

    private TextToSpeech tts;

    public void play(Context context, final String amount) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.speak("收款" + amount + "元", TextToSpeech.QUEUE_FLUSH, null, "amount");
                }
            }
        });
    }
}
