/*
 * Holds one place as final fields: its URI, coordinates, address, subject, a user-set address, an
 * order and a category. The uri is the only required field.
 */
package com.teltario.pkgservice.location;

public class Hotspot {
	
	public final String uri;
	public final Double longitude;
	public final Double latitude;
	public final String address;
	public final String subject;
	// Allow user to customize the address
	public final String customAddress;
	public final Integer order;
	public final String category;

	/**
	 * The constructor takes latitude before longitude.
	 */
	public Hotspot(
			String uri,
			Double latitude,
			Double longitude, 
			String address,
			String subject,
			String customAddress,
			Integer order,
			String category
			) {
		super();
		this.uri = uri;
		this.longitude = longitude;
		this.latitude = latitude;
		this.address = address;
		this.subject = subject;
		this.customAddress = customAddress;
		this.order = order;
		this.category = category;
		
		// Fields are assigned before this check, but a null uri still makes construction throw, so
		// no Hotspot exists without one.
		if (uri == null) {
			throw new NullPointerException("uri cannot be null");
		}

	}

	/**
	 * Only uri, coordinates and address are printed; the other fields are left out.
	 */
	@Override
	public String toString() {
		return "Hotspot [uri=" + uri + ", longitude=" + longitude
				+ ", latitude=" + latitude + ", address=" + address + "]";
	}

}
