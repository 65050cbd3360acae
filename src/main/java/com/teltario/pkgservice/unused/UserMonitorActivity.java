/*
 * Shows a debug screen with the stored home and office addresses, the learned departure times and
 * the geofence history, and lets a tester send control and simulated-location broadcasts. onCreate
 * only binds views. Each onResume rereads the location and timing preferences and TimingMonitor's
 * static geofence history, so the screen shows the latest stored state whenever it comes to the
 * front. The address-update button goes through managed dialog 11 to startFindCoordnate, which
 * registers a receiver on the application context; onDestroy unregisters it. The simulation
 * buttons build a small JSON string, from either the shuffled SimulateGpsData table or a shifted
 * stored address, and broadcast it.
 */
package com.teltario.pkgservice.unused;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.pkgservice.R;
import com.teltario.sitd.userprofile.location.AddressProfile;
import com.teltario.sitd.userprofile.location.LocationPreference;
import com.teltario.sitd.userprofile.location.LocationProfile;
import com.teltario.sitd.userprofile.timing.GeoFenceResult;
import com.teltario.sitd.userprofile.timing.TimeProfile;
import com.teltario.sitd.userprofile.timing.TimingMonitor;
import com.teltario.sitd.userprofile.timing.TimingMonitoringListener;
import com.teltario.sitd.userprofile.timing.TimingPreference;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Debug activity that shows the stored home/office locations, departure times
 * and geofence history, and offers buttons that broadcast simulated GPS updates.
 */
public class UserMonitorActivity extends Activity implements TimingMonitoringListener {

    /**
     * Application context from onCreate. It is used for preference reads, broadcasts, toasts and
     * receiver registration, so a registered receiver is tied to the application rather than this
     * activity and must be removed explicitly.
     */
    private Context context;

    private TextView textViewLocationConvincible;

    private TextView textViewHomeCoordinate;
    private TextView textViewOfficeCoordinate;

    private EditText editHomeAddress;
    private EditText editOfficeAddress;

    private TextView textViewTimeConvincible = null;
    private TextView textViewLog = null;
    private TextView textViewDetailLog = null;
    private TextView textViewLeavingHomeTime = null;
    private TextView textViewLeavingOfficeTime = null;

    private TextView textHomeGeofenceHistory = null;
    private TextView textOfficeGeofenceHistory = null;

    /**
     * Set on each onResume from LocationPreference and read later by onCreateDialog to pick the
     * confirmation title, so the title depends on the last resume.
     */
    boolean bLocationMonitorFinished;

    private final Handler _handler = new Handler();
    /**
     * Full date-time pattern used only for the log lines of the leave-home and leave-office
     * simulations.
     */
    private final SimpleDateFormat _format = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    /**
     * Shorter pattern without the year, used for each line of the geofence history lists.
     */
    private final SimpleDateFormat _simpleFormat = new SimpleDateFormat(
            "MM/dd  HH:mm:ss", Locale.getDefault());

    /**
     * Tracks whether mLocationReceiver is registered, so repeated searches don't register it twice
     * and onDestroy doesn't unregister a receiver that was never added.
     */
    private boolean bLocationReceiverIsRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below; otherwise every lookup
        // returns null and onResume fails on its first setText.
        setContentView(R.layout.activity_user_monitor);

        context = getApplicationContext();

        textViewLocationConvincible = (TextView) findViewById(R.id.textViewLocationConvincible) ;

        textViewHomeCoordinate =  (TextView) findViewById(R.id.textViewHomeCoordinate);
        textViewOfficeCoordinate =  (TextView) findViewById(R.id.textViewOfficeCoordinate);

        editHomeAddress =  (EditText) findViewById(R.id.editHomeAddress);
        editOfficeAddress = (EditText) findViewById(R.id.editOfficeAddress);

        textViewTimeConvincible = (TextView) findViewById(R.id.textViewTimeConvincible) ;
        textViewLog         = (TextView) findViewById(R.id.textViewLog);
        textViewDetailLog   = (TextView) findViewById(R.id.textViewDetailLog);
        textViewLeavingHomeTime = (TextView) findViewById(R.id.textViewLeavingHomeTime);
        textViewLeavingOfficeTime = (TextView) findViewById(R.id.textViewLeavingOfficeTime);

        textHomeGeofenceHistory = (TextView) findViewById(R.id.textHomeGeofenceHistory);
        textOfficeGeofenceHistory = (TextView) findViewById(R.id.textOfficeGeofenceHistory);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so a receiver registered on the application context does not
        // outlive the activity; the flag check inside makes this a no-op when no search was
        // started.
        unregisterLocationReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myprofile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_wakeup:

                // The wake-up item sends two separate broadcasts, one for the location monitor and
                // one for the timing monitor, and then still falls through to the superclass
                // handler.
                Intent intent = new Intent("com.teltario.userprofile.location.SELF_WAKEUP_MONITOR");
                sendBroadcast(intent);

                Intent timingIntent = new Intent("com.teltario.userprofile.timing.DELAY_WAKEUP");
                sendBroadcast(timingIntent);

                break;
        }
        // Every item, handled or not, returns the superclass result, so the wake-up item is not
        // reported as consumed by this method.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check Monitor Finished
        bLocationMonitorFinished = LocationPreference.loadMonitorFinished(context);
        String strLocationMonitorFinished;

        if (bLocationMonitorFinished) {
            strLocationMonitorFinished = "偵測已停止，";
        } else {
            strLocationMonitorFinished = "偵測進行中，";
        }

        // Check LocationMonitor Convincible
        boolean bConvincible = LocationPreference.loadConvincible(context);
        int locationDataCount = -1;

        String convincibleText;
        if (bConvincible) {
            convincibleText = strLocationMonitorFinished + "資料已足夠，已有" + locationDataCount + "筆";
        } else {
            convincibleText = strLocationMonitorFinished + "資料不夠，只有" + locationDataCount + "筆";
        }

        textViewLocationConvincible.setText(convincibleText);

        // Home/Office Coordinate
        AddressProfile homeAddressProfile = LocationPreference.loadHomeAddress(context);
        AddressProfile officeAddressProfile = LocationPreference.loadOfficeAddress(context);

        // A null profile means no address is stored yet, and the coordinate and address fields
        // keep their layout defaults. Coordinates are cut to 11 characters by shorten, and the
        // address field shows the rough address in brackets before the full one.
        if (homeAddressProfile != null) {
            textViewHomeCoordinate.setText(" (" + shorten(homeAddressProfile.latitude) + ", " + shorten(homeAddressProfile.longitude) + ")");
            editHomeAddress.setText("[" + homeAddressProfile.roughAddress + "]" + homeAddressProfile.address);
        }

        if (officeAddressProfile != null) {
            textViewOfficeCoordinate.setText(" (" + shorten(officeAddressProfile.latitude) + ", " + shorten(officeAddressProfile.longitude) + ")");
            editOfficeAddress.setText("[" + officeAddressProfile.roughAddress + "]" + officeAddressProfile.address);
        }

        // Timing Convincible
        boolean isHomeConvincible = TimingPreference.loadConfident(context,
                TimingPreference.Place.HOME, TimingPreference.Direction.DEPARTURE);
        boolean isOfficeConvincible = TimingPreference.loadConfident(context,
                TimingPreference.Place.OFFICE, TimingPreference.Direction.DEPARTURE);

        int leavingHome = TimingPreference.getDataCount(context,
                TimingPreference.Place.HOME, TimingPreference.Direction.DEPARTURE);
        int leavingOffice = TimingPreference.getDataCount(context,
                TimingPreference.Place.OFFICE, TimingPreference.Direction.DEPARTURE);
        // Integer division of the two departure sample counts: with 3 home and 4 office samples
        // the average shown is 3.
        int avg = (leavingHome + leavingOffice) / 2;

        // The text says the data is sufficient if either place is confident, even when the other
        // is not.
        if (isHomeConvincible || isOfficeConvincible) {
            textViewTimeConvincible.setText("資料已足夠，已有" + avg + "筆");
        } else {
            textViewTimeConvincible.setText("資料不足，僅" + avg + "筆");
        }

        // Fills the two departure-time fields before the history section, which may be skipped
        // entirely.
        loadTime();

        // When the static history is null the two history views are left with whatever they showed
        // before, including text from an earlier resume.
        if (TimingMonitor.geoFenceHistory != null) {
            List<GeoFenceResult> homeGeoFenceResults = new ArrayList<>();
            List<GeoFenceResult> officeGeoFenceResults = new ArrayList<>();

            // Splits results by id substring. An id holding both "Home" and "Office" lands only in
            // the home list because that test runs first, and ids with neither are dropped.
            for (GeoFenceResult geoFenceResult : TimingMonitor.geoFenceHistory) {
                if (geoFenceResult.id.contains("Home")) {
                    homeGeoFenceResults.add(geoFenceResult);

                } else if (geoFenceResult.id.contains("Office")) {
                    officeGeoFenceResults.add(geoFenceResult);
                }
            }

            StringBuilder sbHome = new StringBuilder();
            StringBuilder sbOffice = new StringBuilder();
            sbHome.append("-----Home-----\n");
            sbOffice.append("-----Office-----\n");

            // buildGeofenceHistory returns a new builder copied from the header one, so the
            // reassignment is needed to keep the appended lines.
            sbHome   = buildGeofenceHistory(homeGeoFenceResults, sbHome);
            sbOffice = buildGeofenceHistory(officeGeoFenceResults, sbOffice);

            textHomeGeofenceHistory.setText(sbHome);
            textOfficeGeofenceHistory.setText(sbOffice);
        }
    }

    // Appends at most the last 48 geofence results, one per line
    StringBuilder buildGeofenceHistory(List<GeoFenceResult> geoFenceResults, StringBuilder sbIn) {
        // Copies the header into a new builder, so the caller's builder is never changed in place.
        StringBuilder sbOut = new StringBuilder(sbIn);
        // Shows only the newest 48 entries. With 60 results the loop starts at index 12 and a
        // "..." line marks the skipped ones. With 30 results the start is -18, clamped to 0, and
        // no marker is added. The marker appears whenever there are more than 48 entries.
        int initialIndex = geoFenceResults.size() - 48;

        if (initialIndex <= 0) {
            initialIndex = 0;
        } else {
            sbOut.append("...\n");
        }

        for (int i = initialIndex; i < geoFenceResults.size(); i++) {
            GeoFenceResult geoFenceResult = geoFenceResults.get(i);

            // Each line is the short timestamp, a space and the transition value.
            StringBuilder sb = new StringBuilder(_simpleFormat.format(geoFenceResult.time) + " " + geoFenceResult.transition);
            // An id containing "500" but no comma gets a "?" after its transition; all other
            // entries end with a plain newline.
            if (geoFenceResult.id.contains("500") && !geoFenceResult.id.contains(","))
                sb.append("?\n");
            else
                sb.append("\n");

            sbOut.append(sb);
        }

        return sbOut;
    }

    // Button View
    public void onUpdateAddress(View v) {
        // Both fields must be non-blank after trimming; if either is empty, a toast is shown and
        // no dialog opens.
        if (!editHomeAddress.getText().toString().trim().equals("") &&
            !editOfficeAddress.getText().toString().trim().equals("")) {
            // Id 11 is the only case handled by onCreateDialog; any other id would yield a null
            // dialog.
            showDialog(11);
        } else {
            Toast.makeText(context, "無法更新空白地址", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickHomeCandidate(View v) {
    }

    public void onClickOfficeCandidate(View v) {
    }

    // -------------------------------------------------------------------------
    // Dialog
    // -------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog alertDialog = null;
        AlertDialog.Builder adb;

        // The title chosen here depends on bLocationMonitorFinished as last loaded in onResume. OK
        // starts the coordinate search, and Cancel only closes the dialog.
        switch (id) {
            case 11: {
                String title;

                if (bLocationMonitorFinished) {
                    title = "確定要更新嗎?";
                } else {
                    title = "將會停止自動偵測地點功能，確定要手動更新嗎?";
                }

                adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(title)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        startFindCoordnate();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                    }
                                });
                alertDialog = adb.create();
                break;
            }
        }
        return alertDialog;
    }

    private void loadTime() {
        // Both profiles are loaded and dereferenced directly, so this relies on loadProfile
        // returning an object even when nothing is stored. A time of zero or less is treated as
        // unset.
        long leavingHomeTime = TimingPreference.loadProfile(this, TimingPreference.Place.HOME,
                TimingPreference.Direction.DEPARTURE).getTime();
        long leavingOfficeTime = TimingPreference.loadProfile(this, TimingPreference.Place.OFFICE,
                TimingPreference.Direction.DEPARTURE).getTime();
        // Only hour and minute in the default time zone are shown, so a stored time of 08:00 on
        // any date displays as "08:00".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        if (leavingHomeTime > 0) {
            textViewLeavingHomeTime.setText( sdf.format(leavingHomeTime));
        } else {
            textViewLeavingHomeTime.setText( "--");
        }

        if (leavingOfficeTime > 0) {
            textViewLeavingOfficeTime.setText( sdf.format(leavingOfficeTime));
        } else {
            textViewLeavingOfficeTime.setText( "--");
        }
    }

    // -------------------------------------------------------------------------
    // CollectionProfile and LoadPreference or SavePreference
    // -------------------------------------------------------------------------
    private void startFindCoordnate() {

        // The placeholder text stays until something else sets these views; the next onResume
        // overwrites it from the stored profiles.
        textViewHomeCoordinate.setText(" searching...");
        textViewOfficeCoordinate.setText(" searching...");

        // Monitor Location Receiver
        registerLocationReceiver();
    }

    private void registerLocationReceiver() {
        // Guarded so that pressing OK repeatedly does not register the same receiver instance more
        // than once.
        if (!bLocationReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            // The receiver listens only for this single action string.
            filter.addAction("com.teltario.pkgservice.usermonitoractivity.action_address_to_coordinate");
            context.registerReceiver(mLocationReceiver, filter);

            bLocationReceiverIsRegistered = true;
        }
    }

    private void unregisterLocationReceiver() {
        if (bLocationReceiverIsRegistered) {
            // Calling unregisterReceiver for a receiver that is not registered throws
            // IllegalArgumentException, hence the guard and the flag reset.
            context.unregisterReceiver(mLocationReceiver);

            bLocationReceiverIsRegistered = false;
        }
    }

    private void stopTimingMonitoringLocation() {
        // Sent on the application context. The two listeners below send it only once both home and
        // office departure are in manual mode.
        Intent intent = new Intent("com.teltario.userprofile.timing.ACTION_STOP_TIMING_MONITOR");
        context.sendBroadcast(intent);
    }

    /**
     * Converts the double to text and cuts it to 11 characters: 25.045612345678 becomes
     * "25.04561234". If anything throws, the full text is used instead.
     */
    private String shorten(double value) {
        String shortened;
        try {
            shortened = shorten(String.valueOf(value));
        } catch (Exception ex) {
            shortened = String.valueOf(value);
        }

        return shortened;
    }

    private String shorten(String text) {
        try {
            // A string shorter than 11 characters makes substring throw; the exception is
            // swallowed and the text is returned unchanged, so "25.05" stays "25.05".
            text = text.substring(0, 11);
        } catch (Exception ex) {}

        return text;
    }

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context cxt, Intent intent) {
        }
    };

    // -------------------------------------------------------------------------
    // Brocast Test Method 1 ~ 2
    // -------------------------------------------------------------------------
    String dummyTime = "1382584906395";
    String dummyLatitude = "77.120401";
    String dummyLongitude = "188.5014676";

    /**
     * Shared generator for the random offsets in createLeavingGPS.
     */
    Random random = new Random();

    // Toggles between automatic and manual detection of the home departure time
    View.OnClickListener _btnLeavingHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setting is the current manual flag for home departure: false means automatic
            // detection is on. It is captured once when the button is clicked and used again by
            // the OK handler.
            final boolean setting = TimingPreference.loadCustom(context,
                    TimingPreference.Place.HOME, TimingPreference.Direction.DEPARTURE);
            AlertDialog.Builder builder = new AlertDialog.Builder(UserMonitorActivity.this);

            if (!setting) {
                builder.setTitle("將停止上班時間自動偵測，確定要改為手動更新嗎?");
            } else {
                builder.setTitle("將啟動上班時間自動偵測，確定要改為自動更新嗎?");
            }

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Flips the stored flag. On the switch to manual mode, a default profile is
                    // also saved, and the timing monitor may be stopped.
                    TimingPreference.saveCustom(context, TimingPreference.Place.HOME,
                            TimingPreference.Direction.DEPARTURE, !setting);

                    if (!setting) {
                        // Manual mode: default departure from home at 08:00
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, 8);
                        c.set(Calendar.MINUTE, 0);
                        TimingPreference.saveProfile(context, TimingPreference.Place.HOME,
                                TimingPreference.Direction.DEPARTURE,
                                TimeProfile.create(0, c.getTimeInMillis(), "exit"));

                        // The manual flag is read back after saving. The stop broadcast goes out
                        // only when both home and office departure are manual, so one automatic
                        // place keeps the monitor running.
                        if (TimingPreference.loadCustom(context, TimingPreference.Place.HOME,
                                TimingPreference.Direction.DEPARTURE)
                                && TimingPreference.loadCustom(context, TimingPreference.Place.OFFICE,
                                TimingPreference.Direction.DEPARTURE)) {
                            stopTimingMonitoringLocation();
                        }
                    }
                }
            });

            builder.show();
        }
    };

    // Toggles between automatic and manual detection of the office departure time
    View.OnClickListener _btnLeavingOfficeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as the home listener but for office departure: false means automatic
            // detection is currently on.
            final boolean setting = TimingPreference.loadCustom(context,
                    TimingPreference.Place.OFFICE, TimingPreference.Direction.DEPARTURE);
            AlertDialog.Builder builder = new AlertDialog.Builder(UserMonitorActivity.this);

            if (!setting) {
                builder.setTitle("將停止下班時間自動偵測，確定要改為手動更新嗎?");
            } else {
                builder.setTitle("將啟動下班時間自動偵測，確定要改為自動更新嗎?");
            }

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Flips the stored office flag, and on the switch to manual mode saves a
                    // default departure time.
                    TimingPreference.saveCustom(context, TimingPreference.Place.OFFICE,
                            TimingPreference.Direction.DEPARTURE, !setting);

                    if (!setting) {
                        // Manual mode: default departure from office at 17:00
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, 17);
                        c.set(Calendar.MINUTE, 0);
                        TimingPreference.saveProfile(context, TimingPreference.Place.OFFICE,
                                TimingPreference.Direction.DEPARTURE,
                                TimeProfile.create(1, c.getTimeInMillis(), "exit"));

                        // Stops the timing monitor only when both places are now in manual mode,
                        // mirroring the home listener.
                        if (TimingPreference.loadCustom(context, TimingPreference.Place.HOME,
                                TimingPreference.Direction.DEPARTURE)
                                && TimingPreference.loadCustom(context, TimingPreference.Place.OFFICE,
                                TimingPreference.Direction.DEPARTURE)) {
                            stopTimingMonitoringLocation();
                        }
                    }
                }
            });

            builder.show();
        }
    };

    public void onSimulateLocationChanged(View v) {

        // Each click takes the next entry of the shuffled static table, wrapping to the start
        // after the last.
        SimulateGpsData simulateGpsData = SimulateGpsData.generate();
        // The fields are already strings and are inserted unquoted, giving text such as
        // {"time":1700000000000,"longitude":121.50161,"latitude":25.12001}.
        String jsonStr = "{\"time\":"+simulateGpsData.timeInMillis
                +",\"longitude\":"+simulateGpsData.longitude
                +",\"latitude\":"+simulateGpsData.latitude+"}";

        // Sent as a broadcast with the JSON in the getUpdateLocation extra; the two leave
        // simulations below use the same action and extra.
        Intent intent = new Intent("com.teltario.sitd.juice.location.service.JuiceLocationService");
        intent.putExtra("getUpdateLocation", jsonStr);
        context.sendBroadcast(intent);
    }

    /**
     * Fixed table of simulated positions shared across all instances through static fields. It is
     * built and shuffled once when the class loads, and then read in order by generate.
     */
    static class SimulateGpsData {
        private static List<SimulateGpsData> simulateGpsDatas;
        /**
         * Position of the next entry to return. It is static, so the cycle continues across
         * activity instances until the process restarts.
         */
        private static int index = 0;
        public String latitude;
        public String longitude;
        public String timeInMillis;

        static {
            initialTestData();
        }

        private SimulateGpsData(String latitude, String longitude, String timeInMillis) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timeInMillis = timeInMillis;
        }

        public static SimulateGpsData generate() {

            // The static initializer has already filled the list, so this branch is a fallback
            // that rebuilds and reshuffles only if the list is null.
            if (simulateGpsDatas == null) {
                initialTestData();
            }

            // Wraps around after the last entry: with 24 entries the 25th call returns entry 0
            // again.
            if (index >= simulateGpsDatas.size()) index = 0;
            SimulateGpsData simulateGpsData = simulateGpsDatas.get(index);
            // Incremented before logging, so the logged number is the 1-based position of the
            // returned entry.
            index++;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            Log.d("Juice: UserMonitorActivity", index + " generate Lat: " + simulateGpsData.latitude + "   Lon: " + simulateGpsData.longitude + "  Time: "
                                                                + sdf.format(new Date(Long.valueOf(simulateGpsData.timeInMillis)))          );

            return simulateGpsData;
        }

        private static void initialTestData() {
            // Today, hour set to 10
            DateTime         workTime = DateTime.now();
            // Subtracting the current hour and adding 10 keeps today's date and the current
            // minutes and seconds: at 15:42:10 this gives 10:42:10 today.
            String workTimeStr = String.valueOf(workTime.minusHours(workTime.getHourOfDay()).plusHours(10).getMillis());

            // Today, hour set to 2
            DateTime       sleepTime = DateTime.now();
            // Same method with 2: at 15:42:10 this gives 02:42:10 today.
            String sleepTimeStr = String.valueOf(sleepTime.minusHours(sleepTime.getHourOfDay()).plusHours(2).getMillis());

            // TPE A (公司)
            SimulateGpsData office_1 = new SimulateGpsData("25.1200", "121.5016", workTimeStr);
            SimulateGpsData office_2 = new SimulateGpsData("25.1246", "121.4714", workTimeStr);

            // TPE B (家裡)
            SimulateGpsData home_1 = new SimulateGpsData("25.0456", "121.5161", sleepTimeStr);
            SimulateGpsData home_2 = new SimulateGpsData("25.0850", "121.5236", sleepTimeStr);

            // TPE C (其他)
            SimulateGpsData other_1 = new SimulateGpsData("25.1042", "121.5246", workTimeStr);
            SimulateGpsData other_2 = new SimulateGpsData("25.1329", "121.4995", sleepTimeStr);
            SimulateGpsData other_3 = new SimulateGpsData("25.1094", "121.5195", workTimeStr);

            // Office points carry the 10 o'clock timestamp, home points the 2 o'clock one, and the
            // other points mix both; 24 entries in all.
            simulateGpsDatas = new ArrayList<>();

            // Data: 公司
            simulateGpsDatas.add(new SimulateGpsData(office_1.latitude + "1", office_1.longitude + "1", office_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(office_1.latitude + "2", office_1.longitude + "2", office_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(office_1.latitude + "3", office_1.longitude + "3", office_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(office_1.latitude + "4", office_1.longitude + "4", office_1.timeInMillis));

            simulateGpsDatas.add(new SimulateGpsData(office_2.latitude + "1", office_2.longitude + "1", office_2.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(office_2.latitude + "2", office_2.longitude + "2", office_2.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(office_2.latitude + "3", office_2.longitude + "3", office_2.timeInMillis));

            // Data: 家裡
            simulateGpsDatas.add(new SimulateGpsData(home_1.latitude + "1", home_1.longitude + "1", home_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_1.latitude + "2", home_1.longitude + "2", home_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_1.latitude + "3", home_1.longitude + "3", home_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_1.latitude + "4", home_1.longitude + "4", home_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_1.latitude + "5", home_1.longitude + "5", home_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_1.latitude + "6", home_1.longitude + "6", home_1.timeInMillis));

            simulateGpsDatas.add(new SimulateGpsData(home_2.latitude + "1", home_2.longitude + "1", home_2.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_2.latitude + "2", home_2.longitude + "2", home_2.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_2.latitude + "3", home_2.longitude + "3", home_2.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_2.latitude + "4", home_2.longitude + "4", home_2.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(home_2.latitude + "5", home_2.longitude + "5", home_2.timeInMillis));

            // Data: 其他
            simulateGpsDatas.add(new SimulateGpsData(other_1.latitude + "1", other_1.longitude + "1", other_1.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(other_1.latitude + "2", other_1.longitude + "2", other_1.timeInMillis));

            simulateGpsDatas.add(new SimulateGpsData(other_2.latitude + "1", other_2.longitude + "1", other_2.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(other_2.latitude + "2", other_2.longitude + "2", other_2.timeInMillis));

            simulateGpsDatas.add(new SimulateGpsData(other_3.latitude + "1", other_3.longitude + "1", other_3.timeInMillis));
            simulateGpsDatas.add(new SimulateGpsData(other_3.latitude + "2", other_3.longitude + "2", other_3.timeInMillis));

            // Shuffled once per build, so the order differs between process runs but stays fixed
            // within one run.
            Collections.shuffle(simulateGpsDatas);
        }
    }

    public void onSimulateLeaveHome(View v) {
        Log.d("Juice: UserMonitorActivity", "-------------Simulate Leaving Home-------------");
        // The profile is loaded fresh on every click, so each simulation starts from the stored
        // home coordinates instead of accumulating earlier offsets.
        AddressProfile home = LocationPreference.loadHomeAddress(context);
        LocationProfile nextLoc = createLeavingGPS(home);

        // Null means no home address is stored; nothing is broadcast and only a log line is
        // written.
        if (nextLoc == null) {
            Log.d("Juice: UserMonitorActivity", "Return null from SharedPreferences.");

        } else {
            // The coordinates are doubles here, so their string form is written into the JSON
            // unquoted.
            String jsonStr = "{\"time\":" + nextLoc.timeInMillis
                    + ",\"longitude\":" + nextLoc.longitude
                    + ",\"latitude\":" + nextLoc.latitude + "}";
            Intent intent = new Intent("com.teltario.sitd.juice.location.service.JuiceLocationService");
            intent.putExtra("getUpdateLocation", jsonStr);
            context.sendBroadcast(intent);

            Log.d("Juice: UserMonitorActivity", _format.format(nextLoc.timeInMillis)+ "\t Lat: " + nextLoc.latitude + "\t Lon: " + nextLoc.longitude);
        }
    }

    public void onSimulateLeaveOffice(View v) {
        Log.d("Juice: UserMonitorActivity", "-------------Simulate Leaving Office-------------");
        // Office counterpart of onSimulateLeaveHome, with the same flow and the same broadcast.
        AddressProfile office = LocationPreference.loadOfficeAddress(context);
        LocationProfile nextLoc = createLeavingGPS(office);

        if (nextLoc == null) {
            Log.d("Juice: UserMonitorActivity", "Return null from SharedPreferences.");

        } else {
            String jsonStr = "{\"time\":" + nextLoc.timeInMillis
                    + ",\"longitude\":" + nextLoc.longitude
                    + ",\"latitude\":" + nextLoc.latitude + "}";
            Intent intent = new Intent("com.teltario.sitd.juice.location.service.JuiceLocationService");
            intent.putExtra("getUpdateLocation", jsonStr);
            context.sendBroadcast(intent);

            Log.d("Juice: UserMonitorActivity", _format.format(nextLoc.timeInMillis)+ "\t Lat: " + nextLoc.latitude + "\t Lon: " + nextLoc.longitude);
        }
    }

    // Moves the profile slightly away and to a random time within the next week
    LocationProfile createLeavingGPS(LocationProfile profile) {
        // The passed profile object is modified in place and returned. The callers pass an
        // AddressProfile freshly loaded from preferences.
        LocationProfile leaving;

        if (profile == null) {
            leaving = null;
        } else {
            // US symbols make the rounded text always use "." so Double.valueOf can parse it
            // whatever the device locale is.
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
            // Rounds to two decimals, then adds 0, 0.01 or 0.02 plus up to 0.000999. For example,
            // 25.04561 rounds to 25.05; adding 0.01 and 0.000437 gives 25.060437. The offset is
            // never negative.
            profile.latitude =  Double.valueOf(df.format(profile.latitude)) + random.nextInt(3) / 100.0 + random.nextInt(1000) / 1E06;
            profile.longitude = Double.valueOf(df.format(profile.longitude)) + random.nextInt(3) / 100.0 + random.nextInt(1000) / 1E06;

            // The new time is now plus 0–6 days, 0–23 hours and 0–59 minutes, so it is always in
            // the future, by as much as about a week.
            DateTime now = DateTime.now().plus(Period.days(random.nextInt(7)));
            now = now.plus(Period.hours(random.nextInt(24)));
            profile.timeInMillis = now.plus(Period.minutes(random.nextInt(60))).getMillis();

            leaving = profile;
        }

        return leaving;
    }
}
