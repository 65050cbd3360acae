/*
 * Declares only a log tag string and no methods.
 */
package com.teltario.pkgservice.phone;

public class ContactUtils {
	static String TAG = "ContactUtils";
}
