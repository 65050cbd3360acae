/*
 * Declares only an empty generic interface, InfoSearcher, nested in an otherwise empty class.
 */
package com.teltario.ctc.speakeasy.client;

public class ClientInfoProvider {

  public interface InfoSearcher<T> {
  }
}
