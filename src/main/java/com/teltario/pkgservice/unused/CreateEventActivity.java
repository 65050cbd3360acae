/*
 * Provides a test screen that creates calendar events through CalendarManager. The initialise
 * handler creates three short events dated one day back. Three seconds later it sends PkgService
 * one start intent per created event id, carrying the event's calendar URI and fixed coordinates.
 * The other two handlers create one event or four events, starting in the near future, using the
 * typed location text.
 */
package com.teltario.pkgservice.unused;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pkgservice.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CreateEventActivity extends Activity {
    
    EditText editTextLocation;
    EditText editTextInterval;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);
        
        editTextInterval =  (EditText) findViewById(R.id.editTexteInterval);
        editTextLocation =  (EditText) findViewById(R.id.editTexteLocation);
    }
    
    
    
    /**
     * Written by onButtonInitialze. Each delayed runnable reads the list created by its own tap,
     * so a second tap within 3 s does not change what the first runnable reads.
     */
    List<Long> dummyIds;
    /**
     * Events start at this moment one day ago, and each loop pass shifts both start and end by two
     * minutes. The three one-minute events therefore cover minutes 2–3, 4–5 and 6–7 after that
     * time.
     */
    public void onButtonInitialze(View v){        
        // The local final alias is what the delayed Runnable captures, so the Runnable reads only
        // the ids created by this tap.
        final List<Long> ids = dummyIds = new ArrayList<Long>();
        Toast.makeText(this, "Wait...", Toast.LENGTH_SHORT).show();
        try {
            DateTime today = new DateTime(System.currentTimeMillis());
            today = today.minusDays(1);
            DateTime start = new DateTime(today);
            DateTime end = new DateTime(start).plusMinutes(1);
            String loc[] = new String[3];
            loc[0] = "北車";
            loc[1] = "火車頭";
            loc[2] = "高鐵總站";
            for(int i = 0 ; i < 3; i++){
                start = start.plusMinutes(2);
                end = end.plusMinutes(2);
                // Id -1 is passed in; the real id comes from the Event that createEvent returns.
                Event event = new Event(-1, loc[i]+"會議", loc[i], "auto test...", 
                        start.getMillis(), end.getMillis());
                event = CalendarManager.getInstance(this).createEvent(event);
                dummyIds.add(event.id);
            }
            
            // Created on the UI thread, so the Runnable runs there after 3 s. Its 300 ms sleep per
            // id blocks the UI for about 0.9 s with three ids before the Finish toast appears.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {            
                @Override
                public void run() {
                    for(long id:ids){
                        double latitude =Double.valueOf("25.0461");
                        double longitude =Double.valueOf("121.5175");
                    
                        Intent pkgIntent = new Intent();
                        // The explicit component plus action addresses PkgService directly with
                        // the same action string used by CoordTestActivity's fake geofence
                        // broadcasts.
                        pkgIntent.setClassName("com.teltario.pkgservice", "com.teltario.pkgservice.PkgService");
                        pkgIntent.setAction("com.teltario.sitd.juice.location.service.JuiceLocationService");
                        
                        // Builds the event URI by appending the numeric id to
                        // CalendarContract.Events.CONTENT_URI.
                        String eventString = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(id)).toString();
                        pkgIntent.putExtra("event", eventString);
                        pkgIntent.putExtra("latitude", latitude);
                        pkgIntent.putExtra("longitude", longitude);

                        Log.d("Calendar", "Dummy Start PKG Service (" + latitude + ", " + longitude + ") uri=" + eventString);
                        startService(pkgIntent);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(CreateEventActivity.this, "Finish!", Toast.LENGTH_LONG).show();
                }
            }, 3 * 1000L);        
        } catch(Exception e){
            // If any createEvent call throws, the stack trace is printed and no delayed start is
            // posted. Events created before the failure remain in the calendar.
            e.printStackTrace();
        }
        
    }
    
    public void onButtonCreateOne(View v){  
        String location = editTextLocation.getText().toString();
        
        // Creates one event starting one minute from now and lasting one minute. It has no
        // try/catch, and the returned Event is ignored.
        DateTime today = new DateTime(System.currentTimeMillis());
        DateTime start = new DateTime(today);
        start = start.plusMinutes(1);
        DateTime end = new DateTime(start);
        end = end.plusMinutes(1);
        Event event = new Event(-1, "one event ", location, "auto test...", 
                start.getMillis(), end.getMillis());
        
        CalendarManager.getInstance(this).createEvent(event);
    }
    
    public void onButtonCreateMulti(View v){  
        String location = editTextLocation.getText().toString();
        try {
            DateTime today = new DateTime(System.currentTimeMillis());
            DateTime start = new DateTime(today);
            DateTime end = new DateTime(start).plusMinutes(1);
            
            // Creates four one-minute events starting 2, 4, 6 and 8 minutes from now. Their
            // locations are the typed text plus "00" through "03", so "Room" becomes "Room00" up
            // to "Room03".
            for(int i = 0 ; i < 4; i++){
                start = start.plusMinutes(2);
                end = end.plusMinutes(2);
                Event event = new Event(-1, "Multi event "+ i, location+"0"+i, "auto test...", 
                        start.getMillis(), end.getMillis());
                CalendarManager.getInstance(this).createEvent(event);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

}
