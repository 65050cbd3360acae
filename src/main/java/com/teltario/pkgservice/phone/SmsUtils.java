/*
 * Holds SmsInfo, a plain record of an SMS content URI, sender number and body, printed
 * space-separated.
 */
package com.teltario.pkgservice.phone;

public class SmsUtils {
	private static String namespace ="http://resources.example/pkg/resource/";
	public static class SmsInfo{
		public String smsUri;
		public String senderNumber;
		public String body;
		@Override
		public String toString() {
			return smsUri+" "+senderNumber+" "+body;
		}
	}
}
