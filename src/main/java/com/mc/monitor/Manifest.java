/*
 * Holds the custom permission name string used for JPush messages.
 */
package com.mc.monitor;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.mc.monitor.permission.JPUSH_MESSAGE";
    }
}
