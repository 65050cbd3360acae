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
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.PkgApplication;
import com.teltario.sitd.whatsnext.core.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        KnowledgeBase.quietProfileProvider();
    }

    private void address(String place, String address) {
        ContentValues v = new ContentValues();
        v.put("ADDRESS", address);
        app.getContentResolver().update(
                Uri.parse("content://com.teltario.pkgservice.locationprovider/single-entry"), v, place, null);
    }

    @Test
    public void onAnEulaSkuTheDeckAsksForAssentAndOkTurnsTheAppOn() {
        ShadowSystemProperties.override("persist.sys.cta.security", "1");
        // Offline, so the addresses wait for a network before their coordinates are looked up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        address("HOME", "2 Station Street");
        address("OFFICE", "9 Harbour Road");

        CardDeckActivity deck = Robolectric.buildActivity(CardDeckActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Intent setupIntent = shadowOf(deck).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setupIntent.getComponent().getClassName());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView eula = dialog.findViewById(R.id.text_eula);
        assertTrue(eula.getText().toString(), eula.getText().toString().contains("End user licence agreement"));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(PkgApplication.isEnable(app));

        ((CheckBox) dialog.findViewById(R.id.check_agree)).setChecked(true);
        assertEquals("2 Station Street", ((TextView) dialog.findViewById(R.id.text_home)).getText().toString());
        assertEquals("9 Harbour Road", ((TextView) dialog.findViewById(R.id.text_office)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferencesManager.getDeclarationAssent(app));
        assertTrue(PkgApplication.isEnable(app));
        assertEquals(CardDeckActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }
}
