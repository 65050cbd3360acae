package com.teltario.sitd.pkgevent;

/**
 * NONE makes WeatherEvent skip inflating the countdown stub.
 */
public enum TimestampType {HEAD/*head card(first card)*/,TODAY/*remove today string on card*/,NONE/*no timestamp*/}
