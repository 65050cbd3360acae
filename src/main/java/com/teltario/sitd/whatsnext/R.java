package com.teltario.sitd.whatsnext;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class bool {
    }
    public static final class color {
    }
    public static final class dimen {
    }
    public static final class drawable {
    }
    public static final class id {
    }
    public static final class integer {
    }
    public static final class layout {
    }
    public static final class menu {
    }
    public static final class mipmap {
    }
    public static final class plurals {
    }
    public static final class raw {
    }
    public static final class string {
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] ButteryProgressBar = { 0x7f010000, 0x7f010001,
                0x7f010002 };
        public static final int[] ClearableEditTextLayout = { 0x7f010003 };
        public static final int[] CountDownView = { 0x7f010004,
                0x7f010005, 0x7f010006 };
        public static final int[] RingTimer = { 0x7f010007,
                0x7f010008, 0x7f010009, 0x7f01000a };
    }
    public static final class xml {
    }
}
