/*
 * Declares an empty public interface with no methods.
 */
package com.teltario.ctc.speakeasy.client;

public interface UserInfoProvider {
}
