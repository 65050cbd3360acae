/*
 * Checked exception whose message reports only the public code field, which prints as null until a
 * caller assigns it.
 */
package com.teltario.ctc.speakeasy.client;

public class InterpretationException extends Exception {

  public enum Code { BAD_REQUEST, INTERNAL_ERROR, CONNECTION_ERROR, REGISTRATION_ERROR, NO_SERVICE };
  public Code code;

  public String getMessage() {
    return "Interpretation error. Code = " + code;
  }
}
