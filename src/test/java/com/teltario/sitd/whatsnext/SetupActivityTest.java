/*
 * Checks the first-run setup that the deck hands over to when a system property calls for an EULA.
 * eula() sets that property, launches the deck from the launcher intent, follows its start of
 * SetupActivity and returns the dialog shown. One test prefills the home and office fields from
 * stored addresses and checks that agreeing enables the app and saves an edited address. The other
 * shadows Android's geocoder and checks that the location buttons fill the fields from a device
 * fix, and tearDown resets shared helper state after each test.
 */
package com.teltario.sitd.whatsnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.juice.location.service.JuiceLocationServiceTest;
import com.teltario.sitd.whatsnext.core.PreferencesManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds the setup activity built by eula(), so the tests can check what it started and whether
     * it finished.
     */
    private SetupActivity setup;

    @After
    public void tearDown() throws Exception {
        // Resets the profile provider and the location service's client so the next test starts
        // without either.
        KnowledgeBase.quietProfileProvider();
        JuiceLocationServiceTest.forgetBaiduClient();
    }

    /** The setup screen's dialog, as the deck from the launcher hands over to it on an EULA SKU. */
    private AlertDialog eula() {
        // With this property set, the deck is expected to start SetupActivity, which the next
        // lines assert.
        ShadowSystemProperties.override("persist.sys.cta.security", "1");
        CardDeckActivity deck = Robolectric.buildActivity(CardDeckActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent setupIntent = shadowOf(deck).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        // Idling lets the setup screen show its dialog, which is then taken as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Writes an address for one place into the location provider's single-entry table, passing the
     * place name as the selection.
     */
    private void address(String place, String address) {
        ContentValues v = new ContentValues();
        v.put("ADDRESS", address);
        app.getContentResolver().update(
                Uri.parse("content://com.teltario.pkgservice.locationprovider/single-entry"), v, place, null);
    }

    @Test
    public void onAnEulaSkuTheDeckAsksForAssentAndOkTurnsTheAppOn() {
        // Offline, so the addresses wait for a network before their coordinates are looked up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Both addresses are stored before the dialog opens so it can prefill them.
        address("HOME", "2 Station Street");
        address("OFFICE", "9 Harbour Road");

        AlertDialog dialog = eula();
        TextView eula = dialog.findViewById(R.id.text_eula);
        assertTrue(eula.getText().toString(), eula.getText().toString().contains("End user licence agreement"));
        // OK stays disabled until the agree box is checked, and the app is still off at this
        // point.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(PkgApplication.isEnable(app));

        ((CheckBox) dialog.findViewById(R.id.check_agree)).setChecked(true);
        assertEquals("2 Station Street", ((TextView) dialog.findViewById(R.id.text_home)).getText().toString());
        assertEquals("9 Harbour Road", ((TextView) dialog.findViewById(R.id.text_office)).getText().toString());
        ((TextView) dialog.findViewById(R.id.text_home)).setText("5 New Road");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK records assent, enables the app, opens the deck and finishes setup.
        assertTrue(PreferencesManager.getDeclarationAssent(app));
        assertTrue(PkgApplication.isEnable(app));
        assertEquals(CardDeckActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        // The home entry is read back with HOME as the selection, the same form address() writes
        // with.
        Cursor home = app.getContentResolver().query(
                Uri.parse("content://com.teltario.pkgservice.locationprovider/single-entry"), new String[] {"ADDRESS"}, "HOME", null, null);
        home.moveToNext();
        assertEquals("5 New Road", home.getString(0));
        home.close();
    }

    /** Android's geocoder, knowing the two places of the test: home at latitude 25.03, the office elsewhere. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, latitude == 25.03 ? "12 Garden Lane" : "40 Market Square");
            return Collections.singletonList(address);
        }
    }

    /**
     * Puts a fresh network fix at the given latitude, presses a location button and runs the
     * location service. It then polls the field up to 200 times, 50 ms apart (about 10 seconds),
     * idling the main looper each time so results posted from other threads reach the view. If
     * nothing arrives, the empty text is returned.
     */
    private String tap(AlertDialog dialog, int button, int field, double latitude) throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(121.56);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        dialog.findViewById(button).performClick();
        // ServiceDriver runs the location service here so the request made by the button gets
        // served.
        ServiceDriver.run(JuiceLocationService.class);
        TextView text = dialog.findViewById(field);
        for (int i = 0; i < 200 && text.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    @Test
    @Config(shadows = Places.class)
    public void theLocationButtonsFillTheFieldsWithTheAddressOfTheDevicesFix() throws Exception {
        // Enables the network provider, which is the provider tap() puts its fixes on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AlertDialog dialog = eula();
        ((CheckBox) dialog.findViewById(R.id.check_agree)).setChecked(true);

        assertEquals("12 Garden Lane", tap(dialog, R.id.btn_home_location, R.id.text_home, 25.03));
        // 25.08 is not 25.03, so Places answers with the office line.
        assertEquals("40 Market Square", tap(dialog, R.id.btn_office_location, R.id.text_office, 25.08));
    }
}
