package com.teltario.sitd.juice.location.util;

/**
 * Holds no members; the private constructor keeps it from being instantiated.
 */
public class LocationServiceErrorMessages {

  private LocationServiceErrorMessages() {
    // never instantiate
  }

}
