/*
 * Checks address lookups in Places. In the first test the Google Play services package is
 * installed, and GooglePlace's static geocoder is replaced by reflection with one whose shadow
 * returns a fixed Address. In the second test the baidu_geocoder_url preference points at a local
 * GeocoderServer that serves both forward and reverse lookups. Each result is a JSON string that
 * echoes the caller's id.
 */
package com.teltario.sitd.juice.location.place;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import com.baidu.geocoder.GeocoderServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void googleBackendGivesFineAndRoughAddress() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registers a package named com.google.android.gms with the shadow package manager.
        shadowOf(app.getPackageManager()).installPackage(gms);
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "10 Downing Street");
        address.setCountryName("United Kingdom");
        address.setLocality("London");
        Geocoder geocoder = new Geocoder(app);
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // Sets the static "geocoder" field of GooglePlace by reflection, passing null as the
        // target because the field is static. getAddress then uses this Geocoder.
        Field shared = GooglePlace.class.getDeclaredField("geocoder");
        shared.setAccessible(true);
        shared.set(null, geocoder);

        JSONObject json = new JSONObject(new Places().getAddress(app, 51.5034, -0.1276, "home"));

        assertEquals("home", json.getString("id"));
        // The address line, then " ---", then the country and locality separated by a space.
        assertEquals("10 Downing Street ---United Kingdom London", json.getString("address"));
    }

    @Test
    public void baiduBackendAsksTheGeocoderTheSettingNames() throws Exception {
        GeocoderServer server = new GeocoderServer(getClass().getResourceAsStream("/baidu-places.txt"));
        // The finally block stops the server even when an assertion fails.
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("baidu_geocoder_url", server.url()).commit();

            JSONObject location = new JSONObject(new Places().getLocationByAddress(app, "台北市信義路五段7號", "e1"));
            assertEquals("e1", location.getString("id"));
            assertEquals(25.0339, location.getDouble("latitude"), 1e-9);
            JSONObject address = new JSONObject(new Places().getAddress(app, 22.61, 120.30, "e2"));
            // The reverse-lookup result is the detailed address, then "---", then the broader
            // address.
            assertEquals("高雄市前鎮區成功二路39號---台灣高雄市前鎮區成功二路", address.getString("address"));
        } finally {
            server.stop();
        }
    }
}
