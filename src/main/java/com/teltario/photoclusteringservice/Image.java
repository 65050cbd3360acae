/*
 * Holds one media-store image row: id, coordinates and capture time in milliseconds, read from a
 * cursor over IMAGE_DATA_PROJECTION. It classifies its relation to another image by great-circle
 * distance and time gap, and DBSCAN uses that relation to form events. Equality and hashing use
 * the media-store id alone.
 */
package com.teltario.photoclusteringservice;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Calendar;

public class Image {

	/**
	 * createFromCursor reads each column by its position in this array, so the cursor must be
	 * queried with exactly this projection and order.
	 */
	public static final String[] IMAGE_DATA_PROJECTION = {
		MediaStore.Images.Media._ID,
		MediaStore.Images.Media.DATA,
		MediaStore.Images.ImageColumns.DATE_MODIFIED,
	    MediaStore.Images.ImageColumns.DATE_TAKEN,
	    MediaStore.Images.ImageColumns.LATITUDE,
	    MediaStore.Images.ImageColumns.LONGITUDE,
	    MediaStore.Images.ImageColumns.DESCRIPTION
    };
	
	public enum IMAGE_RELATION {
		SAME_EVENT,
		TEMPORAL_CLOSE,
		TEMPORAL_FAR,		
	}
	
	private String title;
	private String path;
	private String description;
	int index;
	public Double latitude = Double.NaN;
	public Double longitude = Double.NaN;
	/**
	 * Long.MIN_VALUE marks that no capture time has been read yet.
	 */
	long createdWhen = Long.MIN_VALUE;	
	/**
	 * DBSCAN sets and clears this flag while clustering.
	 */
	public boolean visited = false;	

	@Override
	public String toString() {
		return "Image [title=" + title + ", path=" + path
				+ ", description=" + description + ", index=" + index
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", createdWhen=" + createdWhen + "]";
	}

	public static Image createFromCursor(Cursor cur) {
		Image image = new Image();
		int index = 0;
		for ( String col : IMAGE_DATA_PROJECTION ) {
			if ( col.equals(MediaStore.Images.Media._ID) ) {
				image.index = cur.getInt(index);
			} else if ( MediaStore.Images.ImageColumns.DATE_TAKEN.equals(col)) {
				// Read as a string so that a null or empty value leaves createdWhen unchanged.
				String longVal = cur.getString(index);
				if (longVal != null && !longVal.isEmpty() ) {				
					image.createdWhen = Long.valueOf(longVal);
				}							
			} else if ( MediaStore.Images.ImageColumns.LATITUDE.equals(col)) {
				image.latitude = cur.getDouble(index);
			} else if ( MediaStore.Images.ImageColumns.LONGITUDE.equals(col)) {
				image.longitude = cur.getDouble(index);
			} else if (MediaStore.Images.ImageColumns.DESCRIPTION.equals(col)) {
			    image.description = cur.getString(index);
			}
			
            // DATE_MODIFIED comes before DATE_TAKEN in the projection, so this fallback is applied
            // first and a non-empty DATE_TAKEN then overwrites it; for example, date_modified
            // 1,000 s becomes 1,000,000 ms.
            if ( image.createdWhen == Long.MIN_VALUE ) {
                if (MediaStore.Images.ImageColumns.DATE_MODIFIED.equals(col)) {
                    image.createdWhen = cur.getLong(index) * 1000; // DATE_MODIFIED is in second
                }
            }
			index++;
		}
		return image;
	}
	
	private Image() {
		
	}

	public double getLatitude() {
		return this.latitude;
	}
	
	public double getLongitude() {
		return this.longitude;
	}
	
	/**
	 * On the same calendar day, a pair within 0.1 km is SAME_EVENT, within 2 km and under an hour
	 * apart is SAME_EVENT, otherwise under an hour is TEMPORAL_CLOSE and anything else is
	 * TEMPORAL_FAR. Across days, only a pair under 3 hours apart and within 2 km counts, as
	 * SAME_EVENT. For example, 23:30 and 00:30 the next day, 1.5 km apart, give 3,600,000 ms,
	 * which is below 10,800,000 ms, so SAME_EVENT. Because distance is 0 when either image lacks a
	 * geotag, two untagged images taken on the same day are always SAME_EVENT.
	 */
	public IMAGE_RELATION checkRelatioWith(Image anotherImage) {
		double distance = this.distanceBetween(anotherImage);
		long temporalDiff = Math.abs(this.createdWhen - anotherImage.createdWhen);
		IMAGE_RELATION relation = IMAGE_RELATION.TEMPORAL_FAR;
		if (isSameDay(this.createdWhen, anotherImage.createdWhen)) {
			if (distance <= 0.1) { // 100m
				relation = IMAGE_RELATION.SAME_EVENT;				
			} else if (distance <= 2.0 && temporalDiff < 3600000L) { // 2KM && 1hour
				relation = IMAGE_RELATION.SAME_EVENT;
			} else if (temporalDiff < 3600000L) {
				relation = IMAGE_RELATION.TEMPORAL_CLOSE;
			} else {
				relation = IMAGE_RELATION.TEMPORAL_FAR;
			}
		} else {
			if ( temporalDiff < 3 * 3600000 &&
					distance <= 2.0 )
			{
				relation = IMAGE_RELATION.SAME_EVENT;
			}
		}
		
		return relation;		
	}
	
	public boolean hasGeoTag() {
		return getLatitude() != 0 && getLongitude() != 0;
	}

	/**
	 * Calendar.getInstance uses the default time zone, so the day boundary depends on the device
	 * setting.
	 */
	private static boolean isSameDay(long dateTime, long anotherDateTime) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTimeInMillis(dateTime);
		cal2.setTimeInMillis(anotherDateTime);
		return  cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	    		cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
	
	public double distanceBetween(Image anotherImage) {
		double distance = 0;		
		// Returns 0 when either image is untagged, which makes such pairs look co-located.
		if ( this.hasGeoTag() && anotherImage.hasGeoTag() ) {
			distance = calculateDistance(getLatitude(), getLongitude(), 
										 anotherImage.getLatitude(),anotherImage.getLongitude());			
		}
		return distance;
	}
	
	public double distanceBetween(double lat, double lng) {
		double distance = 0;		
		if ( this.hasGeoTag() && lat != 0 ) {
			distance = calculateDistance(getLatitude(), getLongitude(), 
										 lat, lng);			
		}
		return distance;
	}

	/**
	 * Great-circle distance between two coordinates (haversine formula).
	 * @return distance in kilometers
	 */
	static public double calculateDistance(double startLat, double startLng, double endLat, double endLng){

	  final int R = 6371; // Radius of the earth

	  double latDistance = Math.toRadians(startLat - endLat);
	  double lngDistance = Math.toRadians(startLng - endLng);

	  double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) 
		 + Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat))
		 * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);

	  // c is the central angle in radians; for instance, one degree of latitude gives about 6371 ×
	  // π / 180 ≈ 111.2 km.
	  double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

	  return R * c;
	 }

	public int getId() {
		return index;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes on index only, which keeps it consistent with equals.
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Image other = (Image) obj;
		if (index != other.index)
			return false;
		return true;
	}

	/**
	 * Content URI of this image in the external media store.
	 */
	public Uri getUri() {
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(getId()));
	}

    public String getDescription() {
        // Returns an empty string instead of null.
        return this.description == null ? "" : this.description;
    }
}
