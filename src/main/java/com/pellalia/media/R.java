package com.pellalia.media;

public final class R {

    private R() {
    }

    public static final class string {

        public final static int  app_name = 0x7f0e0034;

        private string() {
        }
    }

}
