/*
 * Holds a location fix together with address text. The constructor splits the given string at
 * "---" into a full address and a rough address, and the rough part falls back to the full one
 * when it is empty.
 */
package com.teltario.sitd.userprofile.location;

public class AddressProfile extends LocationProfile {
	public String address, roughAddress;
	
	public AddressProfile(double latitude, double longitude, long timeInMillis,
			String originalAddress) {
		super(latitude, longitude, timeInMillis);
		
		if (originalAddress == null) {
			address = "--";
			roughAddress = address;
		} else {
			// When there is no "---", index 1 throws and both fields take the whole string. A null
			// input gives "--" for both.
			try {
				String[] addresses = originalAddress.split("---");
				address = addresses[0];
				roughAddress = addresses[1];
				if (roughAddress == null || roughAddress.equals(""))
					roughAddress = address;
			} catch (Exception e) {
				address = originalAddress;
				roughAddress = originalAddress;
			}
		}
	}
}
