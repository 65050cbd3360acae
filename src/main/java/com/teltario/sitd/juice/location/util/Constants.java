/*
 * Declares an empty final class with no constants or methods.
 */
package com.teltario.sitd.juice.location.util;

public final class Constants {

}
