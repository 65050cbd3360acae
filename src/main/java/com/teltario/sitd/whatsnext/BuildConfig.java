package com.teltario.sitd.whatsnext;

public final class BuildConfig {
}
