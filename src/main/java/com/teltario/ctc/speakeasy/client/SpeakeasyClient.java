/*
 * Holds only static state: an slf4j logger named after this class and a jodaInitialized flag that
 * starts false.
 */
package com.teltario.ctc.speakeasy.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeakeasyClient {
  private static final Logger logger = LoggerFactory.getLogger(SpeakeasyClient.class);
  private static boolean jodaInitialized = false;
}
