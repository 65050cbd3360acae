/*
 * Collects recognition results into a pending DetectionUnit until their confidences sum to at
 * least 98. It then broadcasts the unit's guessed activity and start time as JSON, if no activity
 * was reported yet or the guess differs from the last one. The reported unit becomes current, and
 * the next result starts a new pending unit.
 */
package com.teltario.sitd.juice.location.activity_recognition;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.juice.location.util.Logger;
import com.google.android.gms.location.ActivityRecognitionResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DetectionHandler {
    private Context context = null;
    private DetectionUnit currentActivity = null;
    private DetectionUnit comingActivity = null;
    private int currentActivityCode = -1;

    public DetectionHandler(Context c) {
    	context = c;
    	comingActivity = new DetectionUnit();
    }
    
    public void updateActivityRecognitionResult(ActivityRecognitionResult activityRecognitionResult){
    	Logger.d("updateActivityRecognitionResult");
    	if(null == activityRecognitionResult){
    		Logger.d("updateActivityRecognition() null == result");
    		return;
    	}
    	if( null == comingActivity){
    		Logger.d("updateActivityRecognitionResult null == comingActivity");
    		comingActivity = new DetectionUnit();
    	}
    	// Start a fresh unit whenever the result does not fit into the current one.
    	if(!comingActivity.addDetectionUnit(activityRecognitionResult)){
    		Logger.d("updateActivityRecognitionResult !comingActivity.addDetectionUnit(result)");
    		comingActivity = new DetectionUnit();
    		// A result that even an empty unit rejects, by repeating a type or summing above 100,
    		// is dropped.
    		if(!comingActivity.addDetectionUnit(activityRecognitionResult)){
    			Logger.d("updateActivityRecognitionResult result does not fit into a fresh unit");
    			return;
    		}
    	}
    	// Example: STILL 60 and ON_FOOT 30 total 90 and wait; a later TILTING 8 reaches 98 and
    	// triggers a guess.
    	if(comingActivity.totalConfidence >= 98){
    		Logger.d("updateActivityRecognitionResult comingActivity.totalConfidence >= 98");
    		if( null == currentActivity ){
    			Logger.d("updateActivityRecognitionResult null == currentActivity");
    			// Its result is ignored here, but the call sets activityCode on the unit, which
    			// recordActivity reads, so it must come first.
    			comingActivity.guessActivity();
    			recordActivity();
    			resetActivityParameters();
    		}
    		else if(currentActivity.activityCode != comingActivity.guessActivity()){
    			Logger.d("updateActivityRecognitionResult currentActivity.activityCode = "
    					+ currentActivity.activityCode
    					+ "comingActivity.guessActivity()= " + comingActivity.guessActivity());
    			recordActivity();
    			resetActivityParameters();
    		}
    		else{
    			// With the same activity nothing is broadcast and the unit stays pending, so the
    			// next result that repeats a type or passes 100 starts a fresh one.
    			Logger.d("updateActivityRecognitionResult currentActivity.activityCode == comingActivity.guessActivity()");
    		}
    	}

    	else{
    		Logger.d("updateActivityRecognitionResult comingActivity.totalConfidence < 98");
    	}
    }
    
    private void recordActivity(){    	
		JSONObject json = new JSONObject();
		// If a put fails, the trace is printed and the partly filled object is still broadcast.
		try {
			json.put("time", comingActivity.timeStamp);
			json.put("activityRecognitionType", comingActivity.activityCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		broadcastMessage("getChangeActivityRecognition", json.toString());
    }
    
    private void resetActivityParameters(){
    	// Runs after recordActivity, which still needs comingActivity before it is cleared here.
    	currentActivity = comingActivity;
		comingActivity = null;    		
    }

	private void broadcastMessage(String messageTo, String message){
		broadcastMessage(messageTo, message, JuiceLocationService.class.getName());
	}
	
	private void broadcastMessage(String messageTo, String message, String action){
		Intent intent = new Intent();
		intent.putExtra(messageTo, message);
		intent.setAction(null == action || 0 >= action.length()
			? JuiceLocationService.class.getName() : action);
		context.sendBroadcast(intent);
	}
}
