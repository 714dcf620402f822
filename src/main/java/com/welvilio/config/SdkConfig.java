/*
 * Holds fixed, class-wide SDK settings as private static fields with defaults: an enabled flag,
 * package prefix, environment, naming and version strings, an upload address and a tag.
 */
package com.welvilio.config;

public final class SdkConfig
{

    /**
     * Has no initializer, so it starts false.
     */
    private static boolean enabled;
    private static String packagePrefix = "com.welvilio";

    private static String environment = "debug";

    /** SDK name */
    private static String sdkName = "Sampleco";
    private static int protocolVersion = 1;
    /** api version */
    private static String apiVersion = "1.0";

    private static String sdkVersion = "4.0.2";

    private static String vendorName = "sampleco";

    /** Data upload address */
    private static String uploadUrl = "https://sdkupload.sampleco.example/config/";

    private static String tag = "";
    private static String buildDate = "20190814";

    static
    {
        Boolean.parseBoolean("true");
    }
}
