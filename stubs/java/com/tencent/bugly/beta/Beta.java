// Stand-in for the Bugly upgrade service (not served by a registry): there is no upgrade server here, so a check finds nothing.
package com.tencent.bugly.beta;

public class Beta {

    /**
     * Both flags are ignored here, unlike the library, where they shape the prompts a check shows.
     */
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
    }
}
