/*
 * Holds confidences per activity type gathered from one or more recognition results, and rejects a
 * result that repeats a stored type or pushes the sum past 100. guessActivity then applies checks
 * in a fixed order: one type at 100, then the transportation pattern, then whichever of vehicle,
 * bicycle, foot, tilting and still is greatest, else UNKNOWN.
 */
package com.teltario.sitd.juice.location.activity_recognition;

import com.teltario.sitd.juice.location.util.Logger;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Calendar;
import java.util.Iterator;

public class DetectionUnit {	
	/**
	 * Indexed by DetectedActivity type, so only types 0 to 5 fit. A larger type is skipped
	 * when results are added.
	 */
	public int[] confidences = { 0, 0, 0, 0, 0, 0};
	public int totalConfidence = 0; //total confidence.
	/**
	 * Epoch milliseconds of the first add call, set even when that call fails.
	 */
	public long timeStamp = 0; //save time.
	public int activityCode = DetectedActivity.UNKNOWN; //save the guessed activity.
	
	public boolean addDetectionUnit(ActivityRecognitionResult activityRecognitionResult){
		boolean success = true;
		// We first time get a data.
		if( 0 == timeStamp )
			timeStamp = Calendar.getInstance().getTime().getTime();
		
		Iterator<DetectedActivity> itr = activityRecognitionResult.getProbableActivities().iterator();
		while(itr.hasNext()){
			DetectedActivity detectedActivity = itr.next();
			int activityType = detectedActivity.getType();
			if(activityType >= confidences.length)
				continue; //type has no slot in this unit.
			// A failing result leaves the values it already stored in place; DetectionHandler then
			// replaces the unit.
			if(confidences[activityType] != 0){
				success = false; //activity type already recorded in this unit.
				break;
			}
			confidences[activityType] = detectedActivity.getConfidence();
			totalConfidence += detectedActivity.getConfidence();
			// Example: STILL 70 then ON_FOOT 40 reaches 110 and fails, with both values and the
			// 110 total kept.
			if (totalConfidence > 100){ //over 100.
				success = false;
				break;
			}
		}
		return success;
	}
		
	public int guessActivity(){
		activityCode = totallyActivity();
		if(activityCode != -1){
			Logger.d("totallyActivity()");
			return activityCode;
		}
		activityCode = checkTransportation();
		if(activityCode != -1){
			Logger.d("checkTransportation()");
			return activityCode;
		}
		// A tie goes to the type checked first, so IN_VEHICLE 50 and STILL 50 yields IN_VEHICLE;
		// STILL 60, ON_FOOT 30, TILTING 8 falls through to STILL.
		activityCode = checkGreatestActivity(DetectedActivity.IN_VEHICLE);
		if(activityCode != -1){
			Logger.d("checkGreatestActivity(DetectedActivity.IN_VEHICLE)");
			return activityCode;
		}
		activityCode = checkGreatestActivity(DetectedActivity.ON_BICYCLE);
		if(activityCode != -1){
			Logger.d("checkGreatestActivity(DetectedActivity.ON_BICYCLE)");
			return activityCode;
		}
		activityCode = checkGreatestActivity(DetectedActivity.ON_FOOT);
		if(activityCode != -1){
			Logger.d("checkGreatestActivity(DetectedActivity.ON_FOOT)");
			return activityCode;
		}
		activityCode = checkGreatestActivity(DetectedActivity.TILTING);
		if(activityCode != -1){
			Logger.d("checkGreatestActivity(DetectedActivity.TILTING)");
			return activityCode;
		}
		activityCode = checkGreatestActivity(DetectedActivity.STILL);
		if(activityCode != -1){
			Logger.d("checkGreatestActivity(DetectedActivity.STILL)");
			return activityCode;
		}
		Logger.d("guessActivity()");
		activityCode = DetectedActivity.UNKNOWN;
		return activityCode;
	}

	/**
	 * In a unit summing to at most 100, only one type can reach 100.
	 */
	private int totallyActivity(){
		int totallyActivityType = -1;
		for(int i = 0 ; i < confidences.length; i++){
			if(confidences[i] == 100)
				totallyActivityType = i;
		}
		return totallyActivityType;
	}
	
	/**
	 * Needs IN_VEHICLE, STILL and UNKNOWN all nonzero and yields 6, a code with no slot in
	 * confidences.
	 */
	private int checkTransportation(){
		int transportation = -1;
		if( confidences[DetectedActivity.IN_VEHICLE] != 0
				&& confidences[DetectedActivity.STILL] != 0
				&& confidences[DetectedActivity.UNKNOWN] != 0){
				transportation = 6;
		}
		return transportation;
	}
	
	
	private int checkGreatestActivity(int activityType){
		int result = -1;
		if( confidences[activityType] != 0
				&& greatest(activityType)){
			result = activityType;
		}
		return result;
	}
	
	/**
	 * Uses strict greater-than, so a type tied with another still counts as greatest.
	 */
	private boolean greatest(int activityType){
		for(int i = 0 ; i < confidences.length; i++){
			if( i != activityType && confidences[i] > confidences[activityType] ){
				Logger.d("nokiaddt "+ i + "-" + confidences[i] + "-" + activityType + "-" + confidences[activityType]);
				return false;
			}
		}
		return true;
	}
}
