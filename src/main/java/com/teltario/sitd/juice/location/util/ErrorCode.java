package com.teltario.sitd.juice.location.util;

/**
 * Define all error code type for Juice Location utilities.
 *
 */
public class ErrorCode {

    /**
     * Constants are logged by name, so renaming one changes the warning text.
     */
    public enum ErrorCodeEnum {
        JSONError,
        NullPointError,
        DateParseError,
        ArrayIndexOutOfBoundsError,
    }

}
