/*
 * Keeps one cluster of images as an event: a running average position, a time span, a cover image
 * and counts, and converts it to and from rows of the photoevent table. addImage grows the cluster
 * and moves the centre, span and cover together. Most setters raise a dirty flag so callers can
 * tell the event differs from what was loaded. fromCursor builds an event from a row and clears
 * that flag, and toContentValues produces the values for an insert or update. Equality and hashing
 * use only the persistence index, and ordering puts the latest end time first.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class PhotoEvent implements Comparable<PhotoEvent> {
	/**
	 * Raised by addImage, the coordinate and time setters, a changed image count and a changed
	 * cover, but not by setTag or setInstaWeatherJSON; only fromCursor clears it.
	 */
	private boolean isDirty = false;
	/**
	 * Row id of the event; getUri, equals and hashCode all depend on it.
	 */
	private int index = -1; // persistence index
	/**
	 * NaN means no geotagged position yet; the boxed Double matters because Double.equals treats
	 * NaN as equal to NaN, while a primitive == comparison with NaN is always false.
	 */
	private Double latitude = Double.NaN, longitude = Double.NaN;
	/**
	 * Zero means unset; addImage replaces a zero bound with the first image time it sees.
	 */
	private long startTime = 0, endTime = 0;
	private List<Image> images = new LinkedList<Image>();
	private String tag = "" , linkedEventUri = "";
	private int imageCount = 0;
	private int geoTagCount = 0;
	private Uri mCoverUri = null;
	private String mInstaWeatherJSON = "";

	/**
	 * Stored as text; the literal "null" remains until a geotagged cover or a non-null value
	 * arrives.
	 */
	private String coverImageLatitude = "null";
	private String coverImageLongitude = "null";
	/**
	 * Written to the path column by toContentValues and read back by fromCursor.
	 */
	private String bucketId = "";

	/**
	 * Persisted by ordinal, so reordering these constants changes the meaning of rows already
	 * stored.
	 */
	public static enum EVENT_STATE{
		VIRTUAL , CONCRETE , LEGACY
	}

	private EVENT_STATE state = EVENT_STATE.VIRTUAL;
    
	public PhotoEvent(int persistIndex) {
		this.index = persistIndex;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Updates position, span and cover from the image before appending it, so the event stays
	 * consistent after each single call.
	 */
	public PhotoEvent addImage(Image image) {
		if (image.hasGeoTag()) {
			// The first geotagged image sets the centre directly instead of averaging with NaN.
			if (latitude.equals(Double.NaN)) {
				latitude = image.getLatitude();
				longitude = image.getLongitude();
			} else {
				// A centre that came from a setter or a row has no tag count, so it is weighted by
				// the image count instead.
				if (geoTagCount == 0)
					geoTagCount = imageCount;
				// Running mean; for example a centre of 10.0 built from 3 tagged images and a new
				// latitude of 14.0 gives (10.0*3+14.0)/4 = 11.0.
				latitude = (latitude * geoTagCount + image.getLatitude())
						/ (geoTagCount + 1);
				longitude = (longitude * geoTagCount + image.getLongitude())
						/ (geoTagCount + 1);
			}
			geoTagCount++;
		}
		if (startTime == 0 || image.createdWhen < startTime)
			startTime = image.createdWhen;
		// The newest image becomes the cover; the cover coordinates change only when that image is
		// geotagged.
		if (endTime == 0 || image.createdWhen > endTime) {
			endTime = image.createdWhen;
			mCoverUri = image.getUri();
			if (image.hasGeoTag()) {
				setCoverImageLat(String.valueOf(image.latitude));
				setCoverImageLng(String.valueOf(image.longitude));
			}
		}
		images.add(image);
		// Counts images added here on top of any count restored through setImageCount, even though
		// the images list starts empty after loading.
		imageCount++;
		isDirty = true;
		return this;
	}

	public PhotoEvent addAllImages(Collection<Image> images) {
		for (Image im : images)
			addImage(im);

		return this;
	}
   
	public List<Image> getImages() {
		return images;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
		isDirty = true;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
		isDirty = true;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
		isDirty = true;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
		isDirty = true;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
  
	public int getIndex() {
		return index;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getTag() {
		return tag;
	}

	public int getImageCount() {
		return imageCount;
	}
    
	public void setImageCount(int imageCount){
		if(this.imageCount != imageCount){
			this.imageCount = imageCount;
			isDirty = true;
		}
	}

	int tempCount = 0;

	public void setTempCount (int count) {
		tempCount = count;
	}
  public int getTempCount () {
	  return tempCount;
  }
  
	/**
	 * Descending by end time: an event ending at 200 against one ending at 100 returns -1, so the
	 * later event sorts first.
	 */
	@Override
	public int compareTo(PhotoEvent another) {
		return getEndTime() < another.getEndTime() ? 1 : (getEndTime() == another
				.getEndTime() ? 0 : -1);
	}

	// within one hour of either end of the event and within a distance of 2
	public boolean chekcShouldIncludeImage(Image image) {
		// Measures time to the nearer end of the span, so an image inside the span gets the
		// smaller of its two distances to the bounds.
		long temporalDiff = Math.min(
				Math.abs(image.createdWhen - this.getStartTime()),
				Math.abs(image.createdWhen - this.getEndTime()));
		double spatialDiff = image.distanceBetween(this.getLatitude(),
				this.getLongitude());
		// 1000 * 3600 is one hour in milliseconds; both the time and the distance test must pass.
		return temporalDiff <= 1000 * 3600 && spatialDiff <= 2;
	}

	/**
	 * Built from the index alone to match equals, so changing the index of an event already held
	 * in a hash set or map leaves it filed under the old hash.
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
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PhotoEvent other = (PhotoEvent) obj;
		if (index != other.index)
			return false;
		return true;
	}

	/**
	 * Row URI in the provider's public path, for example index 7 gives CONTENT_URI followed by /7.
	 */
	Uri getUri(){
		return ContentUris.withAppendedId(PhotoEventContentProvider.CONTENT_URI ,index );
  }
  public boolean isDirty(){
  	return isDirty;
  }
  
  /**
   * Does nothing when the URI is unchanged; null coordinates keep the previous cover coordinates
   * because the private setters ignore null.
   */
  public void setCoverImageUriAndGeoLoc(Uri coverUri , String lat , String lng) {
  	if (mCoverUri == null || !mCoverUri.equals(coverUri)) {
  		mCoverUri = coverUri;
  		setCoverImageLat(lat);
  		setCoverImageLng(lng);
			isDirty = true;
		}
  }
  
  public String getInstaWeatherJSON() {
  	return mInstaWeatherJSON;
  }
  
  public void setInstaWeatherJSON(String instaWeatherJSON) {
  	mInstaWeatherJSON = instaWeatherJSON;
  }
  
	/**
	 * Compares only year and day of year in the default time zone, and looks only at the start
	 * time, so an event spanning midnight counts as today only when it began today.
	 */
	public boolean isTodayEvent() {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTimeInMillis(System.currentTimeMillis());
		cal2.setTimeInMillis(getStartTime());
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2
						.get(Calendar.DAY_OF_YEAR);
	}

    public EVENT_STATE getState(){
        return state;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PhotoEvent [isDirty=");
        builder.append(isDirty);
        builder.append(", index=");
        builder.append(index);
        builder.append(", latitude=");
        builder.append(latitude);
        builder.append(", longitude=");
        builder.append(longitude);
        builder.append(", startTime=");
        builder.append(startTime);
        builder.append(", endTime=");
        builder.append(endTime);
        builder.append(", images=");
        builder.append(images);
        builder.append(", tag=");
        builder.append(tag);
        builder.append(", thumbnailIndex=");
        builder.append(", imageCount=");
        builder.append(imageCount);
        builder.append(", mCoverUri=");
        builder.append(mCoverUri);
        builder.append(", mInstaWeatherJSON=");
        builder.append(mInstaWeatherJSON);
        builder.append(", coverImageLatitude=");
        builder.append(coverImageLatitude);
        builder.append(", coverImageLongitude=");
        builder.append(coverImageLongitude);
        // The bucket id is printed under the label path, the name of the column that stores it.
        builder.append(", path=");	
        builder.append(bucketId);
        builder.append(", state=");
        builder.append(state);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Ignoring null keeps the "null" text default when a row has no cover latitude.
     */
    private void setCoverImageLat(String lat) {
    	if (lat != null)
				coverImageLatitude = lat;
	}
    
    private void setCoverImageLng(String lng) {
    	if (lng != null)
				coverImageLongitude = lng;
	}
    
    /**
     * Covers only some columns: weather JSON and linked event URI are never written, so an update
     * with these values leaves those columns as they were.
     */
    ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_COUNT, getImageCount());
        if (mCoverUri != null)
          cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_URI, mCoverUri.toString());
        
        cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_LATITUDE, coverImageLatitude);
        cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_LONGITUDE, coverImageLongitude);
    		cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_END, getEndTime());
        // NaN coordinates are left out so the column stays NULL, which fromCursor reads back as
        // NaN.
        if (!latitude.equals(Double.NaN))
          cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LATITUDE, latitude);
        if (!longitude.equals(Double.NaN))
          cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LONGITUDE, longitude);
        cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_STATE, state.ordinal());
        // the path column holds the bucket id of this event
        cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH, bucketId);
        cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_START, getStartTime());
        cv.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_TAG, getTag());
        
        return cv;
    }
    
    //populate an input cursor to a photoevent, does NOT move cursor!
    protected static PhotoEvent fromCursor(Cursor cur){
        final int index = cur.getInt(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID));
        final PhotoEvent event = new PhotoEvent(index);
        event.setTag(cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_TAG)));
        // These setters raise the dirty flag, which is why it is cleared again at the end.
        event.setImageCount(cur.getInt(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_COUNT)));
        event.setStartTime(cur.getLong(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_START)));
        event.setEndTime(cur.getLong(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_END)));
        // Checking for a NULL string first leaves the coordinate NaN instead of reading a number
        // from an empty column.
        if(cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LATITUDE)) != null)
          event.setLatitude(cur.getDouble(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LATITUDE)));
        if(cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LONGITUDE)) != null)
          event.setLongitude(cur.getDouble(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LONGITUDE)));
        event.setInstaWeatherJSON(cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_INSTAWEATHER_JSON)));
        event.setCoverImageLat(cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_LATITUDE)));
        event.setCoverImageLng(cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_LONGITUDE)));
        // A stored value outside the enum ordinals throws an ArrayIndexOutOfBoundsException here.
        event.state =  EVENT_STATE.values()[cur.getInt(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_STATE))];
        event.bucketId = cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH));
        event.linkedEventUri = cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI));
        final String uri = cur.getString(cur.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_URI));
        // An empty or NULL cover column leaves the cover URI null.
        if(uri != null && !uri.isEmpty())
        	event.mCoverUri = Uri.parse(uri);
        event.isDirty = false;
        return event;
    }
}
