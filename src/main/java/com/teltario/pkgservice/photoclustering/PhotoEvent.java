/*
 * Groups photos into an event: addImage keeps a running mean position over geotagged images,
 * widens the start–end span and makes the newest image the cover, while chekcShouldIncludeImage
 * decides whether an image is close enough in time and space to join. getUpdateIntent turns the
 * fields into triples for an Update, inserting on the first call and updating afterwards, and
 * fromCursor rebuilds a stored event in update mode. The index alone gives identity: equals,
 * hashCode and the resource URI all derive from it. Setters and addImage raise isDirty, which only
 * fromCursor clears.
 */
package com.teltario.pkgservice.photoclustering;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class PhotoEvent implements Comparable<PhotoEvent>{

	public enum EVENT_STATE {VIRTUAL, CONCRETE, LEGACY};
	private boolean isDirty = false;

	/**
	 * NaN means no position yet; Double.equals treats NaN as equal to itself, so
	 * latitude.equals(Double.NaN) detects the unset state.
	 */
	private Double latitude = Double.NaN;
	private Double longitude = Double.NaN;
	/**
	 * Zero marks an unset bound, so addImage takes the first image's time as both start and end.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private List<Image> images = new LinkedList<Image>();
	private String tag = "";
	private int thumbnailIndex = 0;
	/**
	 * imageCount also holds a loaded event's stored count, while geoTagCount counts only geotagged
	 * images added here.
	 */
	private int imageCount = 0;
	private int geoTagCount = 0;
	private List<String> mPois = new LinkedList<String>();
	/**
	 * False until the first getUpdateIntent call or a load from the cursor; afterwards
	 * getUpdateIntent targets the existing resource instead of inserting.
	 */
	private boolean			updateMode = false;
	private Uri 			mCoverUri = null;
	private String			mInstaWeatherJSON = "";
	/**
	 * Kept as text, holding the string "null" until a geotagged cover image is seen.
	 */
	private String 			coverImageLatitude = "null";
	private String			coverImageLongitude = "null";
	private String			path = "";
	private EVENT_STATE		state = EVENT_STATE.VIRTUAL;
	
	/**
	 * Shared by all instances; each event built without a stored index takes the next value.
	 */
	public static int sSerialIndex = 0;
	private int index;
	
	/**
	 * A stored index is reused so the event maps back to the same resource URI that fromCursor
	 * parsed it from.
	 */
	public PhotoEvent(Integer persistIndex){
		if (persistIndex == null){
			index = sSerialIndex ++;
		}
		else{
			index = persistIndex;
		}
	}

	/**
	 * Images already in the list (by Image.equals) are skipped, though isDirty is still set.
	 */
	public PhotoEvent addImage(final Image image) {

		if (!images.contains(image)) {
			
			if (image.hasGeoTag()) {
				if (latitude.equals(Double.NaN)) {
					latitude  = image.getLatitude();
					longitude = image.getLongitude();
				} else {
					// Running mean weighted by the geotagged images: a mean latitude of 10 over 2
					// of them plus a new 13 gives (10*2+13)/3 = 11. A loaded event starts from its
					// stored count.
					if (geoTagCount == 0)
						geoTagCount = imageCount;
					latitude  = ((latitude*geoTagCount)+image.getLatitude()) / (geoTagCount+1);
					longitude = ((longitude*geoTagCount)+image.getLongitude()) / (geoTagCount+1);
				}
				++geoTagCount;
			}
			
			// Extends the span backwards to the earliest image seen.
			if (startTime == 0 || image.createdWhen.isBefore(startTime))
				startTime = image.createdWhen.getMillis();
			
			// The newest image becomes the cover. Because isAfter is strict, of two images with
			// the same time the first one added stays the cover.
			if (endTime == 0 || image.createdWhen.isAfter(endTime)) {
				endTime = image.createdWhen.getMillis();
				mCoverUri = image.getUri();

				// Keep index and updating cover image uri and geoloc
				thumbnailIndex = image.index;
				mCoverUri = image.getUri();
				// A non-geotagged cover leaves the previous cover coordinates in place.
				if (image.hasGeoTag()) {
					setCoverImageLat(String.valueOf(image.latitude));
					setCoverImageLng(String.valueOf(image.longitude));
				}
			}
					
			images.add(image);
			++imageCount;
		}
		
		isDirty = true;
		return this;
	}

	public PhotoEvent addAllImages(final Collection<Image> images) {
		for (Image im : images)
			addImage(im);
		
		return this;
	}

	/**
	 * Returns the internal list itself, so changes made through it bypass imageCount and the
	 * position averages.
	 */
	public List<Image> getImages() {
		return images;
	}

	public void setLatitude(final Double latitude) {
		this.latitude = latitude;
		isDirty = true;
	}

	public void setLongitude(final Double longitude) {
		this.longitude = longitude;
		isDirty = true;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
		isDirty = true;
	}
	
	public void setEndTime(final long endTime) {
		this.endTime = endTime;
		isDirty = true;
	}

	public void setTag(final String tag) {
		this.tag = tag;
		isDirty = true;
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
	
	public int getThumbnailIndex() {
		return thumbnailIndex;
	}
	
	public int getImageCount() {
		return imageCount;
	}

	/**
	 * Only marks the event dirty when the count really changes.
	 */
	public void setImageCount(int imageCount) {
		if (this.imageCount != imageCount) {
			this.imageCount = imageCount;
			isDirty = true;
		}
	}

	@Override
	public int compareTo(PhotoEvent another) {
		// Reversed ordering: an event ending at 12:00 sorts before one ending at 11:00.
		return (getEndTime() < another.getEndTime()) ? 1 : ((getEndTime() == another.getEndTime()) ? 0 : -1); 	// Sort the events by end time, latest first
	}

	/**
	 * An image is kept if its time lies within one hour (3,600,000 ms) of either the start or the
	 * end, and its distance from the event's mean position, as returned by Image.distanceBetween,
	 * is at most 2. For an event from 10:00 to 11:00, an image at 11:45 is 45 minutes from the end
	 * and passes the time test.
	 */
	public boolean chekcShouldIncludeImage(final Image image) {
		final long temporalDiff = Math.min(
				Math.abs(image.createdWhen.getMillis() - getStartTime()),
				Math.abs(image.createdWhen.getMillis() - getEndTime()));
				
		final double spatialDiff =
				image.distanceBetween(getLatitude(), getLongitude());

		return temporalDiff <= 60 * 60 * 1000 && spatialDiff <= 2;
	}

	/**
	 * Depends only on index, matching equals, so two instances with the same index collide in sets
	 * and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = prime + index;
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
	 * Collects one triple per stored property. The first call yields an insert and switches
	 * updateMode on, so every later call yields an update keyed by the event URI, without the type
	 * triple.
	 */
	Update getUpdateIntent() {		
		List<Triple> additions = new ArrayList<>();
		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#PhotoEvent"));
		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#hasSubject", getTag(), Triple.Type.DATATYPE));
		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#startTime", getStartTime(), Triple.Type.DATATYPE));
		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#endTime", getEndTime(), Triple.Type.DATATYPE));
		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#photoCount", imageCount, Triple.Type.DATATYPE));
		
		// Each point of interest becomes its own hasPoi triple.
		if (!mPois.isEmpty()){
			for(String poi:mPois){
				additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#hasPoi", poi, Triple.Type.DATATYPE));
			}
		}
		
		// Latitude and longitude triples are left out while the position is still NaN.
		if (!getLatitude().equals(Double.NaN))
			additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#hasLatitude", getLatitude(), Triple.Type.DATATYPE));

		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#instaWeather", mInstaWeatherJSON, Triple.Type.DATATYPE));
		
		if (!getLongitude().equals(Double.NaN))
			additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#hasLongitude", getLongitude(), Triple.Type.DATATYPE));
		
		// Without a cover URI, the cover falls back to the MediaStore external image URI with the
		// thumbnail index appended, e.g. index 42 gives that URI plus "/42".
		final Uri uri = (mCoverUri != null) ? mCoverUri : Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(getThumbnailIndex()));	
		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#hasCoverPhoto", uri.toString(), Triple.Type.RESOURCE));

		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#coverLongitude", coverImageLongitude, Triple.Type.DATATYPE));
		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#coverLatitude", coverImageLatitude, Triple.Type.DATATYPE));

		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#state", state.name(), Triple.Type.DATATYPE));

		additions.add(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#path", path, Triple.Type.DATATYPE));

		final Update update;
		if (updateMode) {
			Logger.v(this, "Update event " + getUri());
			additions.remove(new Triple(getUri(), "http://echo.teltario.com/pkg/schema#PhotoEvent"));
			update = new Update(additions, Collections.EMPTY_LIST, Collections.EMPTY_LIST, this.getUri());
		} else {
			Logger.v(this, "Insert event " + getUri());
			update = new Update(additions, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
			updateMode = true;
		}
		return update;
	}

	/**
	 * The index is the last path segment, which is what fromCursor parses back into an int.
	 */
	String getUri() {
		final String uri = "http://echo.teltario.com/pkg/resources/photoEvents/" + getIndex();
		return uri;
	}

	/**
	 * Every column except "photoEvent" is optional and read only when getColumnIndex finds it. The
	 * "photoEvent" value must end in an integer path segment, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public static PhotoEvent fromCursor(final Cursor cur) {
		final String uriString = cur.getString(cur.getColumnIndex("photoEvent"));
		final Uri uri = Uri.parse(uriString);
		final int index = Integer.valueOf(uri.getLastPathSegment());
        

		final PhotoEvent event = new PhotoEvent(index);
		if(cur.getColumnIndex("title")!=-1) event.setTag(cur.getString(cur.getColumnIndex("title")));
		if(cur.getColumnIndex("count")!=-1) event.setImageCount(cur.getInt(cur.getColumnIndex("count")));
		if(cur.getColumnIndex("start")!=-1) event.setStartTime(cur.getLong(cur.getColumnIndex("start")));
		if(cur.getColumnIndex("end")!=-1) event.setEndTime(cur.getLong(cur.getColumnIndex("end")));
		// Checking getString for null keeps a SQL NULL from turning into 0.0 instead of staying
		// NaN.
		if(cur.getColumnIndex("lat")!=-1 && cur.getString(cur.getColumnIndex("lat")) != null) event.setLatitude(cur.getDouble(cur.getColumnIndex("lat")));
		if(cur.getColumnIndex("lng")!=-1 && cur.getString(cur.getColumnIndex("lng")) != null) event.setLongitude(cur.getDouble(cur.getColumnIndex("lng")));
		
		if (cur.getColumnIndex("pois")!=-1) {
			String pois = cur.getString(cur.getColumnIndex("pois"));
			
			// Points of interest are tab-separated, so "Cafe\tPark" adds two entries; an empty
			// string adds none.
			if(!pois.isEmpty()){
				String []allPoi = pois.split("\t");
				
				for(String poi:allPoi){
					event.addPoi(poi);
				}
			}
		}
		
		if(cur.getColumnIndex("weather")!=-1) event.setInstaWeatherJSON(cur.getString(cur.getColumnIndex("weather")));
		if(cur.getColumnIndex("coverLat")!=-1) event.setCoverImageLat(cur.getString(cur.getColumnIndex("coverLat")));
		if(cur.getColumnIndex("coverLng")!=-1) event.setCoverImageLng(cur.getString(cur.getColumnIndex("coverLng")));
		
		if (cur.getColumnIndex("state") != -1) {
			String state = cur.getString(cur.getColumnIndex("state"));
			// Enum.valueOf throws IllegalArgumentException for any text that is not one of the
			// EVENT_STATE names.
			event.state = EVENT_STATE.valueOf(state);
		}
		
		if (cur.getColumnIndex("path") != -1) {
			event.path = cur.getString(cur.getColumnIndex("path"));
		}

		if (cur.getColumnIndex("cover") != -1) event.mCoverUri = Uri.parse(cur.getString(cur.getColumnIndex("cover")));
		
		// The row already exists in storage, so the next getUpdateIntent must update it. isDirty
		// is reset because the setters called above raised it.
		event.updateMode = true;
		event.isDirty = false;
		return event;
	}

	public void addPoi(String string) {
		mPois.add(string);
		
	}

	public boolean isDirty() {
		return isDirty;
	}
	
	// Public access to the private cover image coordinates
	public void setCoverImageUriAndGeoLoc(Uri coverImageUri, String latitude, String longitude) {
		// Nothing changes, and isDirty stays as it was, when the same cover URI is set again.
		if (mCoverUri == null || !mCoverUri.equals(coverImageUri)) {
			mCoverUri = coverImageUri;

			setCoverImageLat(latitude);
			setCoverImageLng(longitude);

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
	 * Today runs from local midnight to the next midnight, and Joda's Interval excludes its end.
	 * Only the start time is tested, so an event that began yesterday and ended today does not
	 * count.
	 */
	public boolean isTodayEvent() {
		final DateTime today = DateTime.now().withMillisOfDay(0);
		final Interval i = new Interval(today, today.plusDays(1));
		return i.contains(getStartTime());
	}

	public EVENT_STATE getState() {
		return state;
	}

	public String getPath() {
		return path;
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
		builder.append(thumbnailIndex);
		builder.append(", imageCount=");
		builder.append(imageCount);
		builder.append(", mPois=");
		builder.append(mPois);
		builder.append(", updateMode=");
		builder.append(updateMode);
		builder.append(", mCoverUri=");
		builder.append(mCoverUri);
		builder.append(", mInstaWeatherJSON=");
		builder.append(mInstaWeatherJSON);
		builder.append(", coverImageLatitude=");
		builder.append(coverImageLatitude);
		builder.append(", coverImageLongitude=");
		builder.append(coverImageLongitude);
		builder.append(", path=");
		builder.append(path);
		builder.append(", state=");
		builder.append(state);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A null value is ignored, keeping the earlier coordinate or the "null" default.
	 */
	private void setCoverImageLat(String latitude) {
		if (latitude != null)
			this.coverImageLatitude = latitude;
	}
	
	private void setCoverImageLng(String longitude) {
		if (longitude != null)
			this.coverImageLongitude = longitude;
	}

}
