/*
 * An immutable value of eight nullable address parts, from country down to house number, with
 * lane, alley and number held as Integers. equals and hashCode compare all eight fields, treating
 * null as a distinct value. fromString builds an instance from a "=="-separated string, with
 * position fixing the field and empty or missing parts left null.
 */
package com.teltario.ctc.util;

public class Address {

  public final String country;
  public final String state;
  public final String city;
  public final String district;
  public final String road;
  public final Integer lane;
  public final Integer alley;
  public final Integer number;

  public Address(String country, String state, String city, String district, String road, Integer lane, Integer alley, Integer number) {
    this.country = country;
    this.state = state;
    this.city = city;
    this.district = district;
    this.road = road;
    this.lane = lane;
    this.alley = alley;
    this.number = number;
  }

  /**
   * Every field is null; this equals any other all-null Address.
   */
  public Address() {
    this(null, null, null, null, null, null, null, null);
  }

  @Override
  public String toString() {
    return "Address{" +
        "country=" + country +
        ", state=" + state +
        ", city=" + city +
        ", district=" + district +
        ", road=" + road +
        ", lane=" + lane +
        ", alley=" + alley +
        ", number=" + number +
        '}';
  }

  @Override
  public int hashCode() {
    // Starts from the country hash plus 469 and folds each later field in with multiplier 67,
    // where a null field adds 0 and int overflow wraps. An empty string also hashes to 0, so it
    // collides with null, though equals still tells the two apart.
    return ((((((((country != null ? country.hashCode() : 0) + 469) * 67 + (state != null ? state.hashCode() : 0)) * 67 + (city != null ? city.hashCode() : 0)) * 67 + (district != null ? district.hashCode() : 0)) * 67 + (road != null ? road.hashCode() : 0)) * 67 + (lane != null ? lane.hashCode() : 0)) * 67 + (alley != null ? alley.hashCode() : 0)) * 67 + (number != null ? number.hashCode() : 0);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Exact class match, so an instance of a subclass never equals an Address.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Address other = (Address) obj;
    return ((this.country == null) ? (other.country == null) : this.country.equals(other.country)) &&
        ((this.state == null) ? (other.state == null) : this.state.equals(other.state)) &&
        ((this.city == null) ? (other.city == null) : this.city.equals(other.city)) &&
        ((this.district == null) ? (other.district == null) : this.district.equals(other.district)) &&
        ((this.road == null) ? (other.road == null) : this.road.equals(other.road)) &&
        ((this.lane == other.lane) || (this.lane != null && this.lane.equals(other.lane))) &&
        ((this.alley == other.alley) || (this.alley != null && this.alley.equals(other.alley))) &&
        ((this.number == other.number) || (this.number != null && this.number.equals(other.number)));
  }

  public static Address fromString(String string) {
    // split drops trailing empty strings, so "TW==Taipei" gives two parts and leaves the rest
    // null, while "====Taipei" gives "", "", "Taipei", which sets only city. A null argument
    // throws NullPointerException here.
    String[] parts = string.split("==");
    String country = null,
        state = null,
        city = null,
        district = null,
        road = null;
    Integer lane = null,
        alley = null,
        number = null;

    if (parts.length > 0 && !parts[0].isEmpty()) {
      country = parts[0];
    }
    if (parts.length > 1 && !parts[1].isEmpty()) {
      state = parts[1];
    }
    if (parts.length > 2 && !parts[2].isEmpty()) {
      city = parts[2];
    }
    if (parts.length > 3 && !parts[3].isEmpty()) {
      district = parts[3];
    }
    if (parts.length > 4 && !parts[4].isEmpty()) {
      road = parts[4];
    }
    if (parts.length > 5 && !parts[5].isEmpty()) {
      // Non-numeric text in a numeric slot throws NumberFormatException rather than leaving the
      // field null.
      lane = Integer.valueOf(parts[5]);
    }
    if (parts.length > 6 && !parts[6].isEmpty()) {
      alley = Integer.valueOf(parts[6]);
    }
    if (parts.length > 7 && !parts[7].isEmpty()) {
      number = Integer.valueOf(parts[7]);
    }

    return new Address(country, state, city, district, road, lane, alley, number);
  }

}
