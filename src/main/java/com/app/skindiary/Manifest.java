package com.app.skindiary;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name, prefixed with the app package so it stays unique.
         */
        public static final String JPUSH_MESSAGE = "com.app.skindiary.permission.JPUSH_MESSAGE";
    }
}
