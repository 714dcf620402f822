/*
 * Keeps one shared speech engine, so each new call shuts down the previous engine before creating
 * another.
 */
package com.chinaums.dhjt.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * 收款金额语音播报
 */
public class AmountFormat {

    private static TextToSpeech tts;

    public void play(Context context, final String amount) {
        if (tts != null) {
            tts.shutdown();
        }
        // The one-slot array lets the listener refer to the engine built on the next line; onInit
        // speaks only while that engine is still the shared one, so a superseded engine stays
        // silent.
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && engine[0] != null && engine[0] == tts) {
                    engine[0].speak("收款" + amount + "元", TextToSpeech.QUEUE_FLUSH, null, "amount");
                }
            }
        });
        tts = engine[0];
    }
}
