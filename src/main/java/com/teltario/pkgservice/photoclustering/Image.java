/*
 * Turns MediaStore image rows into Image records and classifies pairs of images by time gap and
 * great-circle distance, as one event, close in time or far apart. Equality and hashing use only
 * the MediaStore id, so collections treat rows with the same id as one image. The creation time
 * always comes from a cursor that holds every projection column.
 */
package com.teltario.pkgservice.photoclustering;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Image {
	public static final String[] IMAGE_DATA_PROJECTION = {ImageColumns._ID, ImageColumns.TITLE, ImageColumns.DATA, ImageColumns.DATE_MODIFIED, ImageColumns.DATE_TAKEN, ImageColumns.LATITUDE, ImageColumns.LONGITUDE, ImageColumns.DESCRIPTION};
	//MediaStore _id of the image
	int index;
	public Double latitude = Double.NaN;
	public Double longitude = Double.NaN;
	public boolean visited = false;
	
	DateTime createdWhen;
	private String path;
	private String title;
	private String description;
	
	public static Image createFromCursor(Cursor cur){
		Image image = new Image();
		for (String col : IMAGE_DATA_PROJECTION){
			// The cursor must contain every projection column, because the index is used
			// unchecked.
			int colIndex = cur.getColumnIndex(col);
			if (col.equals(ImageColumns._ID)){
				image.index = cur.getInt(colIndex);
			} else if (col.equals(ImageColumns.TITLE)){
				image.title = cur.getString(colIndex);
			} else if(ImageColumns.DATA.equals(col)){
				image.path = cur.getString(colIndex);
			} else if(ImageColumns.DATE_TAKEN.equals(col)){
				long dateTaken = cur.getLong(colIndex);
				// Zero means no taken date, so the value set from DATE_MODIFIED stays.
				if (dateTaken != 0){
					image.createdWhen = new DateTime(dateTaken);
				}
			} else if(ImageColumns.LATITUDE.equals(col)){
				image.latitude = cur.getDouble(colIndex);
			} else if(ImageColumns.LONGITUDE.equals(col)){
				image.longitude = cur.getDouble(colIndex);
			} else if(ImageColumns.DESCRIPTION.equals(col)){
				image.description = cur.getString(colIndex);
			}
			
			// DATE_MODIFIED comes before DATE_TAKEN in the projection, so it sets the time first,
			// and a nonzero DATE_TAKEN then overwrites it.
			if  (image.createdWhen == null && ImageColumns.DATE_MODIFIED.equals(col))  {
				image.createdWhen = new DateTime(cur.getLong(colIndex)*1000);
			}
		}
		Logger.v(Image.class, image.toString());
		return image;
	}
	private Image() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public enum IMAGE_RELATION {
		SAME_EVENT , TEMPORAL_CLOSE, TEMPORAL_FAR
	}
	public IMAGE_RELATION checkRelatioWith(Image anotherImage){
		double distance = this.distanceBetween(anotherImage);
		// The gap is absolute milliseconds, so argument order does not matter; both times must be
		// non-null.
		long temporalDiff = Math.abs(new Duration(this.createdWhen.getMillis(), anotherImage.createdWhen.getMillis()).getMillis());
		IMAGE_RELATION relation = IMAGE_RELATION.TEMPORAL_FAR;
		
		// Worked cases: same day, 1.5 km apart and 40 minutes apart gives SAME_EVENT; same day, 5
		// km and 40 minutes gives TEMPORAL_CLOSE; 23:00 and 01:00 on the next day, 1 km apart,
		// gives SAME_EVENT.
		if (isSameDay(this.createdWhen, anotherImage.createdWhen)){
			//Temporal Rule:  Close < 1 hour, Far >= 1 hour
			//Distance Rule: Close <= 2.0km, Far > 2.0km
			//
			if (distance <= 0.1){
				//practically the same spot
				relation = IMAGE_RELATION.SAME_EVENT;
			} else {
				//Since we know it "Same-day case", 
				//we concern shorter distance and shorter temporal diff to determine they are in the same event
				if (distance <= 2.0 && temporalDiff < 1*3600*1000){
					relation = IMAGE_RELATION.SAME_EVENT;
				} else if (temporalDiff < 1*3600*1000 ){
					relation = IMAGE_RELATION.TEMPORAL_CLOSE;
				} else {
					relation = IMAGE_RELATION.TEMPORAL_FAR;
				}
			}
		} else {
			//Different Day Case:
			//temporalDiff must be under 3 hours and distance within 2.0km
			if (temporalDiff < 3*3600*1000 
					&& distance <= 2.0
					){
				relation = IMAGE_RELATION.SAME_EVENT;
			}
		}
		return relation;
	}

	public boolean hasGeoTag() {
		return getLatitude() != 0 && getLongitude() != 0;
	}

	/**
	 * @param dateTime first datetime
	 * @param anotherDateTime second datetime
	 * @return true if they represent the same day, false otherwise. 
	 */
	private static boolean isSameDay(DateTime dateTime,
			DateTime anotherDateTime) {
		// Each DateTime is compared in its own time zone.
		return dateTime.getYear() == anotherDateTime.getYear() 
				&& dateTime.getMonthOfYear() == anotherDateTime.getMonthOfYear()
				&& dateTime.getDayOfYear() == anotherDateTime.getDayOfYear();
	}

	public double distanceBetween(Image anotherImage) {
		double distance;
		// If either image lacks a geotag, the distance is 0, so on the same day such a pair passes
		// the 0.1 km test and counts as SAME_EVENT.
		if (hasGeoTag() && anotherImage.hasGeoTag()){
			distance = calculateDistance(this.getLatitude(), this.getLongitude(), anotherImage.getLatitude(), anotherImage.getLongitude());
		} else {
			distance = 0D;
		}
		return distance;
	}
	public double distanceBetween(double latitude, double longitude) {
		// Only the argument latitude is checked against 0; a zero longitude still gets a computed
		// distance.
		if (this.hasGeoTag() && latitude != 0){
			return calculateDistance(this.getLatitude(), this.getLongitude(), latitude, longitude);
		}
		return 0D;
	}
	/**
	 * Uses the haversine formula with an Earth radius of 6371 km and returns kilometres; for
	 * example, 0.01 degrees of latitude apart gives about 1.11 km.
	 */
	public static double calculateDistance(double startLat, double startLon,
			double endLat, double endLon) {
		double R = 6371; // km
		double dLat = Math.toRadians(startLat - endLat);
		double dLon = Math.toRadians(startLon - endLon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c;
		return d;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Hashes only the id, so it stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Image other = (Image) obj;
		if (index != other.index) {
			return false;
		}
		return true;
	}
	@Override
	public String toString() {
		return "Image [index=" + index + ", lat=" + latitude + ", lng=" + longitude + ", createdWhen=" + createdWhen + ", title=" + title + "]";
	}
	/**
	 * The content URI is the external images URI with the id appended as the last path segment.
	 */
	public Uri getUri() {
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(getIndex()));
	}
	public String getDescription() {
		// A missing description is returned as an empty string, so callers never see null.
		return description == null? "": description;
	}
}
