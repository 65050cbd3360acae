/*
 * Empty class with no fields or methods.
 */
package com.teltario.sitd.userprofile.location;

public class Analyzer {
}
