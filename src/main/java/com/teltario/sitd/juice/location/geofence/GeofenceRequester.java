package com.teltario.sitd.juice.location.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.juice.location.util.GeofenceUtils;
import com.teltario.sitd.juice.location.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one add-geofences request at a time. It connects a LocationClient, sends the request once
 * connected, broadcasts the result, and then disconnects.
 */
public class GeofenceRequester implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener{

    // Store the list of geofences to add
    private ArrayList<Geofence> mCurrentGeofences;
    
	// Stores the PendingIntent used to request geofence monitoring
    private PendingIntent mGeofencePendingIntent;
    
    // Stores the current instantiation of the location client
    private LocationClient mLocationClient;
    private final Context mContext;

    // Whether a request is currently in progress.
    private boolean mInProgress;

    public  GeofenceRequester(Context context){
    	mContext = context;
        mGeofencePendingIntent = null;
        mLocationClient = null;
        mInProgress = false;    	
    }
    
    /**
     * The list must be an ArrayList or the cast throws ClassCastException. A second call while a
     * request is in progress throws. The flag is cleared on a result, on a disconnect or on a
     * connection failure.
     */
    public void addGeofences(List<Geofence> geofences) throws UnsupportedOperationException {
        // Save the geofences
        mCurrentGeofences = (ArrayList<Geofence>) geofences;
        
        // If a request is not already underway
        if (!mInProgress) {
            // Indicate that a request is in progress
            mInProgress = true;
            // Request a connection to Location Services
            requestConnection();
        } else {
            /*
             * A request is already underway. This simple implementation
             * doesn't allow more than one request.
             */
            throw new UnsupportedOperationException();
        }
    }

    private void requestConnection() {
        getLocationClient().connect();
    }
    
    /**
     * Created lazily. onDisconnected() clears the field, so the next connection uses a fresh
     * client.
     */
    private GooglePlayServicesClient getLocationClient() {

        if (mLocationClient == null) {

            // Create a new location client object
            mLocationClient = new LocationClient(mContext, this, this);
        }
        return mLocationClient;
    }

    
    /**
     * Once the connection is available, send a request to add the
     * Geofences
     */
    private void continueAddGeofences() {

        // Create a PendingIntent that Location Services uses to send Geofence transitions back to the app
        mGeofencePendingIntent = createRequestPendingIntent();

        // Send a request to add the current geofences
        mLocationClient.addGeofences(mCurrentGeofences, mGeofencePendingIntent, this);
    }

    /**
     * Status 0 means success. Both branches broadcast the same JSON shape, holding the status code
     * and the ids joined by GEOFENCE_ID_DELIMITER. Both also start the service with startCode 8,
     * so that happens whatever the outcome.
     */
    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        // If adding the geofences was successful
        if (0 == statusCode) {

        	String msg = "Add Geofences: Success GeofenceRequestIds="+Arrays.toString(geofenceRequestIds);
        	
        	Logger.d("Geofence Detection",msg);
        	
        	JSONObject json = new JSONObject();
        	try {
				
				json.put("geofence.ACTION_GEOFENCES_ADDED", statusCode);
				json.put("geofence.KEY_IDS", TextUtils.join(GeofenceUtils.GEOFENCE_ID_DELIMITER,geofenceRequestIds));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	broadcastMessage("addGeofence",json.toString());
        	
			Intent pollingIntent = new Intent(mContext, JuiceLocationService.class);
			pollingIntent.putExtra("startCode", 8);
			mContext.startService(pollingIntent);
            
        } else {
                            
            // If adding the geofences failed
        	String msg = "Add Geofences: Failure, error code "+statusCode+" GeofenceRequestIds="+Arrays.toString(geofenceRequestIds);
        	
        	Logger.e("Geofence Detection",msg);
        	
        	JSONObject json = new JSONObject();
        	try {
				
				json.put("geofence.ACTION_GEOFENCES_ADDED", statusCode);
				json.put("geofence.KEY_IDS", TextUtils.join(GeofenceUtils.GEOFENCE_ID_DELIMITER,geofenceRequestIds));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	broadcastMessage("addGeofence",json.toString());   

			Intent pollingIntent = new Intent(mContext, JuiceLocationService.class);
			pollingIntent.putExtra("startCode", 8);
			mContext.startService(pollingIntent);
        }
        // Turn off the in progress flag and disconnect the client
        requestDisconnection();
    }

    /**
     * The flag is cleared before disconnecting, so addGeofences() can be called again as soon as a
     * result arrives.
     */
    private void requestDisconnection() {
        // Turn off the request flag
        mInProgress = false;
        getLocationClient().disconnect();
    }
	
	/**
	 * The add request is sent only here, because the client must be connected before
	 * addGeofences() is called on it.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		Log.d("Geofence Detection", "connected.");
		continueAddGeofences();
	}

	/**
	 * Dropping the client forces getLocationClient() to build a new one for the next request.
	 */
	@Override
	public void onDisconnected() {
        // Turn off the request flag
        mInProgress = false;
        Log.d("Geofence Detection", "Client disconnected");
        // Destroy the current location client
        mLocationClient = null;
		
	}

    /**
     * Create a PendingIntent that starts JuiceLocationService
     * when a geofence transition occurs.
     */
    private PendingIntent createRequestPendingIntent() {
    	
        // If the PendingIntent already exists
        if (null != mGeofencePendingIntent) {
            // Return the existing intent
            return mGeofencePendingIntent;
            
        // If no PendingIntent exists
        } else {
        	Intent intent = new Intent(mContext, JuiceLocationService.class);
            intent.putExtra("startCode", 6);       	
            // Request code 0 with FLAG_UPDATE_CURRENT makes an equivalent existing PendingIntent
            // be returned, with its extras replaced by these.
            return PendingIntent.getService(mContext, 0 , intent,PendingIntent.FLAG_UPDATE_CURRENT);
            
        }
    }

	/**
	 * Clearing the flag lets the caller retry with a new addGeofences() call.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        // Turn off the request flag
        mInProgress = false;

        /*
         * If the error has a resolution, start a Google Play services
         * activity to resolve it.
         */
        if (connectionResult.hasResolution() && mContext instanceof Activity) {
            try {
            	connectionResult.startResolutionForResult((Activity) mContext, 9000);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
            
        /*
         * If no resolution can be started from this context, broadcast the error code.
         */
        } else {
            
            // Create an Intent to broadcast the error message
            Intent errorBroadcastIntent = new Intent("geofence.ACTION_CONNECTION_ERROR");
            // The error code is sent through LocalBroadcastManager, so only receivers inside this
            // process get it.
            errorBroadcastIntent.addCategory("geofence.CATEGORY_LOCATION_SERVICES")
                    .putExtra("geofence.EXTRA_CONNECTION_ERROR_CODE", connectionResult.getErrorCode());
            // Broadcast the error *locally* to other components in this app
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(errorBroadcastIntent);
        }
	}

	private void broadcastMessage(String messageTo, String message){
		broadcastMessage(messageTo, message, JuiceLocationService.class.getName());
	}
	
	private void broadcastMessage(String messageTo, String message, String action){
		Intent intent = new Intent();
		intent.putExtra(messageTo, message);
		// A null or empty action falls back to the service class name.
		intent.setAction(null == action || 0 >= action.length()
			? JuiceLocationService.class.getName() : action);
        mContext.sendBroadcast(intent);
	}
}
