/*
 * Inherits PkgReceiver's onReceive unchanged, so it forwards broadcasts to ParseIntentService.
 */
package com.teltario.sitd.whatsnext.core;

public class VIPGroupMemberChangeReceiver extends PkgReceiver {
}
