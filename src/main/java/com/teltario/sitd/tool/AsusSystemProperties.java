package com.teltario.sitd.tool;

import java.lang.reflect.Method;

/**
 * Reads a system property. android.os.SystemProperties is not in the public SDK, so it is reached
 * by reflection; any failure gives the default.
 */
public class AsusSystemProperties {

    public static String get(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class, String.class);
            return (String) method.invoke(systemProperties, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
