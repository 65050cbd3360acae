/*
 * Builds a test screen that starts PkgService and wires buttons that write their results into one
 * shared text area. Most buttons reach the running service through the static PkgService.INSTANCE
 * and silently do nothing while it is null, because the service started in onCreate may not exist
 * yet. Lookups and the debug email run on background threads, and results are posted back with
 * runOnUiThread. Other buttons generate synthetic timing profiles, fire fake geofence broadcasts
 * or toggle location rewriting. The menu reveals developer items by flipping hideDevOption and
 * rebuilding the menu.
 */
package com.teltario.pkgservice.unused;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.teltario.pentagram.Update;
import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.R;
import com.teltario.pkgservice.location.Hotspot;
import com.teltario.pkgservice.location.LocationUtils;
import com.teltario.pkgservice.location.LocationUtils.LocationAggregation;
import com.teltario.sitd.userprofile.timing.TimeCollector;
import com.teltario.sitd.userprofile.timing.TimeProfile;
import com.teltario.sitd.userprofile.timing.TimingPreference;
import com.teltario.sitd.userprofile.timing.TimingPreference.Direction;
import com.teltario.sitd.userprofile.timing.TimingPreference.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class CoordTestActivity extends Activity {
    
    /**
     * Starts true and is set to false only in onOptionsItemSelected; nothing sets it back, so the
     * developer menu items stay visible for the life of this activity once revealed.
     */
    private boolean hideDevOption = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coord_test);
        
        // startService is asynchronous, which is why every handler below checks
        // PkgService.INSTANCE for null instead of assuming the service is up.
        startService(new Intent(this, PkgService.class));
        // Final so that every anonymous listener and Runnable below can capture it; all buttons
        // write their output into this one field.
        final EditText infoArea = (EditText) findViewById(R.id.edittext_info);
        
        Button buttonGet = (Button) findViewById(R.id.button_get_coord_info);
        buttonGet.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                EditText editEvent = (EditText) findViewById(R.id.edittext_eventuri);
                // Read on the UI thread before the worker starts, because the EditText must not be
                // touched from the background thread.
                final String event = editEvent.getText().toString();
                infoArea.setText("");
                
                Thread t = new Thread() {
                    public void run() {
                        // Returns without output; the text area has already been cleared, so the
                        // user simply sees an empty pane.
                        if(PkgService.INSTANCE == null) return;
                        LocationAggregation locAggr = PkgService.INSTANCE.getLocationUtils().getLocationAggregation(event);
                        // print tolerates null, but its "(no data)" text is never shown, because
                        // nothing is appended unless locAggr is non-null.
                        final String msg = print(locAggr);

                        if (locAggr != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    infoArea.append("BEFORE: \n");
                                    infoArea.append(msg);
                                }
                            });
                            
                            // Assigns coordinates 0,0 to the event, then re-reads the aggregation
                            // after a one-second sleep; the AFTER text shows whatever the
                            // aggregation holds at that moment.
                            PkgService.INSTANCE.getLocationUtils().assignRealLocation(event, 0d, 0d);
                            try {
                                // If interrupted, the stack trace is printed and the second read
                                // happens immediately.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            locAggr = PkgService.INSTANCE.getLocationUtils().getLocationAggregation(event);
                            final String msg2 = print(locAggr);
                            
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    infoArea.append("\nAFTER: \n");
                                    infoArea.append(msg2);
                                }
                            });
                        }
                    };
                };
                t.start();
            }
        });
        
        Button buttonAlarm = (Button) findViewById(R.id.button_alarm);
        buttonAlarm.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Same action string the rewrite button sends when it enables rewriting.
                Intent pkgIntent = new Intent("com.teltario.pkgservice.alarm.action_everyday_alarm");
                sendBroadcast(pkgIntent);
            }
        });
        
        Button buttonHotspot = (Button) findViewById(R.id.button_show_hotspot);
        buttonHotspot.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Thread t = new Thread() {
                    public void run() {
                        if (PkgService.INSTANCE == null)
                            return;
                        // The hotspot report is built off the UI thread, and the result replaces
                        // the text area's contents instead of being appended.
                        final String hotspotInfo = PkgService.INSTANCE
                                .getBugReport().showHotspotInfo();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                infoArea.setText(hotspotInfo);
                            }
                        });
                    }
                };
                t.start();
            }
        });
        
        Button buttonDelHotspot = (Button) findViewById(R.id.button_purge_hotspot);
        buttonDelHotspot.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Unlike the other service handlers, this one runs entirely on the UI thread. With
                // no service instance it returns without clearing the text area.
                if (PkgService.INSTANCE == null) return;
                LocationUtils locationUtils = PkgService.INSTANCE.getLocationUtils();
                List<String> uris = new ArrayList<String>();
                // Gathers the URI of every current hotspot into one list and submits them as a
                // single delete update. With no hotspots, a delete with an empty list is still
                // submitted.
                for (Hotspot hotspot : locationUtils.getHotspots()) {
                    uris.add(hotspot.uri);
                }
                PkgService.INSTANCE.getKBService().acceptUpdate(Update.createDelete(uris));
                
                // Already on the UI thread here, so runOnUiThread runs the Runnable immediately.
                runOnUiThread(new Runnable() {
                    public void run() {
                        infoArea.setText("");
                    }
                });
            }
        });
        
        Button genProfile = (Button) findViewById(R.id.btnGenProfile);
        genProfile.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Starts 11 days back, and the loop adds one day before each iteration, so the ten
                // generated days run from ten days ago through yesterday.
                DateTime day = DateTime.now().minusDays(11);
                final int DAYS = 10;
                
                Random rand = new Random();
                
                TimeCollector tc = TimeCollector.getInstances(CoordTestActivity.this);
                infoArea.setText("");
                
                for (int i = 0; i < DAYS; i++) {
                    day = day.plusDays(1);
                    // Hour 7, minute 20–49 and a random second, then plus 0–59 minutes, so
                    // departures fall between 07:20:00 and 08:48:59.
                    DateTime leaveHome = day.withHourOfDay(7).withMinuteOfHour(rand.nextInt(30)+20).withSecondOfMinute(rand.nextInt(60)).plusMinutes(rand.nextInt(60));
                    // Arrival is 0–59 minutes after leaving home, with its seconds re-randomised.
                    DateTime arriveAtOffice = leaveHome.plusMinutes(rand.nextInt(60)).withSecondOfMinute(rand.nextInt(60));
                    // Minute 0–39 of hour 23, plus 0–59 minutes, so office departures range from
                    // 23:00 up to 00:38 of the next day.
                    DateTime leaveOffice = day.withHourOfDay(23).withMinuteOfHour(rand.nextInt(40)).withSecondOfMinute(rand.nextInt(60)).plusMinutes(rand.nextInt(60));
                    // Home arrival follows 0–59 minutes after leaving the office, again with
                    // seconds replaced.
                    DateTime arriveAtHome = leaveOffice.plusMinutes(rand.nextInt(60)).withSecondOfMinute(rand.nextInt(60));
                    
                    // Home samples are built with TimeProfile(0) and office samples with
                    // TimeProfile(1), matching the Place each is added under.
                    TimeProfile prof = new TimeProfile(0);
                    prof.timeInMillis = leaveHome.getMillis();
                    tc.add(Place.HOME, Direction.DEPARTURE, prof);
                    
                    TimeProfile prof2 = new TimeProfile(1);
                    prof2.timeInMillis = arriveAtOffice.getMillis();
                    tc.add(Place.OFFICE, Direction.ARRIVAL, prof2);
                    
                    TimeProfile prof3 = new TimeProfile(1);
                    prof3.timeInMillis = leaveOffice.getMillis();
                    tc.add(Place.OFFICE, Direction.DEPARTURE, prof3);
                    
                    TimeProfile prof4 = new TimeProfile(0);
                    prof4.timeInMillis = arriveAtHome.getMillis();
                    tc.add(Place.HOME, Direction.ARRIVAL, prof4);
                }
                
                // For every Place and Direction pair, this computes the mean through
                // TimeCollector, saves it with TimingPreference, and prints it as a DateTime. The
                // work runs on the UI thread.
                for (Place place : Place.values()) {
                    for (Direction direction : Direction.values()) {
                        TimeProfile avg = tc.computeMean(place, direction);
                        TimingPreference.saveProfile(CoordTestActivity.this, place, direction, avg);
                        switch (direction) {
                        case ARRIVAL:
                            infoArea.append("Arrival at " + place.name().toLowerCase(Locale.ENGLISH) + " = " + new DateTime(avg.getTime()) + "\n");
                            break;
                        case DEPARTURE:
                            infoArea.append("Departure from " + place.name().toLowerCase(Locale.ENGLISH) + " = " + new DateTime(avg.getTime()) + "\n");
                            break;
                        // Prints Error for any Direction value other than ARRIVAL and DEPARTURE.
                        default:
                            infoArea.append("Error\n");
                        }
                    }
                }
            }
        });
        
        Button btnFakeTransitions = (Button) findViewById(R.id.btnFakeTransitions);
        btnFakeTransitions.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Every fake transition is stamped relative to this one "now", so all 32
                // broadcasts share a consistent reference day.
                DateTime d = DateTime.now();
                // Eight office exits, each paired with a home enter exactly one hour later on the
                // same day (for example, 01:00 exit and 02:00 enter six days ago). Each event's
                // time travels in its payload, and the broadcasts go out grouped by type rather
                // than in time order.
                fireFakeBroadcast("Office", "exit", d.minusDays(6).withTime(1, 0, 0, 0).getMillis());
                fireFakeBroadcast("Office", "exit", d.minusDays(5).withTime(1, 0, 0, 0).getMillis());
                fireFakeBroadcast("Office", "exit", d.minusDays(5).withTime(21, 0, 0, 0).getMillis());
                fireFakeBroadcast("Office", "exit", d.minusDays(4).withTime(11, 0, 0, 0).getMillis());
                fireFakeBroadcast("Office", "exit", d.minusDays(4).withTime(21, 0, 0, 0).getMillis());
                fireFakeBroadcast("Office", "exit", d.minusDays(3).withTime(22, 0, 0, 0).getMillis());
                fireFakeBroadcast("Office", "exit", d.minusDays(1).withTime(1, 0, 0, 0).getMillis());
                fireFakeBroadcast("Office", "exit", d.withTime(0, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.minusDays(6).withTime(2, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.minusDays(5).withTime(2, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.minusDays(5).withTime(22, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.minusDays(4).withTime(12, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.minusDays(4).withTime(22, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.minusDays(3).withTime(23, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.minusDays(1).withTime(2, 0, 0, 0).getMillis());
                fireFakeBroadcast("Home", "enter", d.withTime(1,0,0,0).getMillis());
                
                
                // Eight daily home exits, from seven days ago through today, each paired with an
                // office enter one hour later (for example, 08:00 exit and 09:00 enter seven days
                // ago).
                fireFakeBroadcast("Home", "exit", d.minusDays(7).withTime(8,0,0,0).getMillis());
                fireFakeBroadcast("Home", "exit", d.minusDays(6).withTime(7,0,0,0).getMillis());
                fireFakeBroadcast("Home", "exit", d.minusDays(5).withTime(9,0,0,0).getMillis());
                fireFakeBroadcast("Home", "exit", d.minusDays(4).withTime(8,0,0,0).getMillis());
                fireFakeBroadcast("Home", "exit", d.minusDays(3).withTime(8,0,0,0).getMillis());
                fireFakeBroadcast("Home", "exit", d.minusDays(2).withTime(9,0,0,0).getMillis());
                fireFakeBroadcast("Home", "exit", d.minusDays(1).withTime(7,0,0,0).getMillis());
                fireFakeBroadcast("Home", "exit", d.withTime(8,0,0,0).getMillis());
                
                fireFakeBroadcast("Office", "enter", d.minusDays(7).withTime(9,0,0,0).getMillis());
                fireFakeBroadcast("Office", "enter", d.minusDays(6).withTime(8,0,0,0).getMillis());
                fireFakeBroadcast("Office", "enter", d.minusDays(5).withTime(10,0,0,0).getMillis());
                fireFakeBroadcast("Office", "enter", d.minusDays(4).withTime(9,0,0,0).getMillis());
                fireFakeBroadcast("Office", "enter", d.minusDays(3).withTime(9,0,0,0).getMillis());
                fireFakeBroadcast("Office", "enter", d.minusDays(2).withTime(10,0,0,0).getMillis());
                fireFakeBroadcast("Office", "enter", d.minusDays(1).withTime(8,0,0,0).getMillis());
                fireFakeBroadcast("Office", "enter", d.withTime(9,0,0,0).getMillis());
            }
        });
        
        Button btnSendDebugEmail = (Button) findViewById(R.id.btnSendDebugEmail);
        btnSendDebugEmail.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Thread thread = new Thread() {
                    public void run() {
                        if (PkgService.INSTANCE == null) return;
                        // Sends the debug report to one fixed recipient off the UI thread; with no
                        // service instance, nothing is sent and nothing is shown.
                        PkgService.INSTANCE.getBugReport().sendDebugEmail(new String[] {"tester@mail.example"});
                    }
                };
                thread.start();
            }
        });
        
        // Labels the rewrite button from the stored setting before its listener exists, so the
        // label matches the current state on first display.
        toggleRewrite();
        
        Button btnRewriteLoc = (Button) findViewById(R.id.btnRewriteLoc);
        btnRewriteLoc.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Thread thread = new Thread() {
                    public void run() {
                        // Flips the stored rewrite setting. Only the enabling path also fires the
                        // everyday alarm broadcast; disabling sends nothing. The button is
                        // relabelled on the UI thread afterwards.
                        if (LocationUtils.willRewriteLocation(CoordTestActivity.this)) {
                            LocationUtils.shouldRewriteLocation(CoordTestActivity.this, false);
                        } else {
                            LocationUtils.shouldRewriteLocation(CoordTestActivity.this, true);
                            
                            Intent pkgIntent = new Intent("com.teltario.pkgservice.alarm.action_everyday_alarm");
                            sendBroadcast(pkgIntent);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                toggleRewrite();
                            }
                        });
                    }
                };
                thread.start();
            }
        });
    }
    
    /**
     * Only sets the label from the current setting; the actual flip happens in the rewrite
     * button's handler.
     */
    private void toggleRewrite() {
        ((Button) findViewById(R.id.btnRewriteLoc)).setText(
                LocationUtils.willRewriteLocation(CoordTestActivity.this) ? 
                "disable rewrite" : "enable rewrite"
                );
    }
    
    /**
     * Packs the id, transition type and timestamp into a JSON object, then broadcasts it as a
     * string extra under the given action. A JSONException is rethrown unchecked, so no broadcast
     * with a partial payload is sent.
     */
    private void fireFakeBroadcast(String fakeKeyId, String fakeTransitionType, long fakeTime) {
        Intent intent = new Intent("com.teltario.sitd.juice.location.service.JuiceLocationService");
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("geofence.KEY_IDS", fakeKeyId);
            jobj.put("geofence.KEY_TRANSITION_TYPE", fakeTransitionType);
            jobj.put("DEBUG_FAKETIME_KERKER", fakeTime);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("broadcastGetUpdateGeofence", jobj.toString());
        sendBroadcast(intent);
    }
    
    /**
     * The location string line is always written, even when it is null. Hotspot, POI and address
     * lines appear only when their collections are non-empty. Latitude and longitude are printed
     * together, gated on latitude alone.
     */
    private String print(LocationAggregation aggr) {
        StringBuilder sb = new StringBuilder();

        if (aggr != null) {
            sb.append("Location string = ").append(aggr.location).append("\n");
            if (!aggr.hotspots.isEmpty()) sb.append("Hotspot = ").append(aggr.hotspots).append("\n");
            if (!aggr.pois.isEmpty()) sb.append("POI = ").append(aggr.pois).append("\n");
            if (!aggr.formalAddresses.isEmpty()) sb.append("Address = ").append(aggr.formalAddresses).append("\n");
            if (aggr.latitude != null) {
                sb.append("Latitude = ").append(aggr.latitude).append("\n");
                sb.append("Longitude = ").append(aggr.longitude).append("\n");
            }
        } else sb.append("(no data)\n");
        
        return sb.toString();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coord_test, menu);
        // Both developer items stay hidden until the second join-test item clears hideDevOption.
        menu.findItem(R.id.menuDevTest1).setVisible(!hideDevOption);
        menu.findItem(R.id.menuDevTest2).setVisible(!hideDevOption);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 
        case R.id.menuJoinTest1:
            // Opens UserMonitorActivity.
            Intent manageIntent = new Intent(this, UserMonitorActivity.class);
            startActivity(manageIntent);
            break;
        case R.id.menuJoinTest2:
            // Reveal the developer options
            hideDevOption = false;
            ((Button)findViewById(R.id.button_get_coord_info)).setEnabled(true);
            ((Button)findViewById(R.id.button_alarm)).setEnabled(true);
            ((Button)findViewById(R.id.button_purge_hotspot)).setEnabled(true);
            ((Button)findViewById(R.id.btnGenProfile)).setEnabled(true);
            ((Button)findViewById(R.id.btnFakeTransitions)).setEnabled(true);
            ((Button)findViewById(R.id.btnSendDebugEmail)).setEnabled(true);
            ((Button)findViewById(R.id.btnRewriteLoc)).setEnabled(true);
            // Makes the system call onCreateOptionsMenu again, which is how the cleared
            // hideDevOption turns the two hidden items visible.
            invalidateOptionsMenu();
            break;
        default:
            // do nothing
            break;
        }
        
        // Every branch, including the handled ones, ends up returning the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
