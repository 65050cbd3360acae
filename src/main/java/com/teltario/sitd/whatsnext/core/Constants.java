/*
 * Declares an empty public class that holds no constants or members.
 */
package com.teltario.sitd.whatsnext.core;

public class Constants {
}
