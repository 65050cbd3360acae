/*
 * Declares three enums with lowercase constant names; the class has no fields or methods.
 */
package com.teltario.sitd.juice.location.util;

public class LocationUtils {
    public enum GEO_INFO_TYPE {
        address, location;
    }

    public enum BAIDU_ADDRESS_TYPE {
        all, no_return;
    }

    public enum BAIDU_COORDINATION_TYPE {
        bd09ll,
        gcj02,
        bd09
    }

}
