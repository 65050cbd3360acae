/*
 * Plain data holder with four public, mutable string fields and no behavior.
 */
package com.teltario.pkgservice.location;

public class LocationInfo {
    public String label;
    public String poi;
    public String addressLine;
    public String formalAddress;
}
