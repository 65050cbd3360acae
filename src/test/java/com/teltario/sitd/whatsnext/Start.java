/*
 * Launches the app the way the launcher would and dumps what ends up on screen. It registers the
 * content providers the app reads, builds the launcher activity, then follows each screen that
 * finishes after starting another until one stays open. The visible view tree and any dialog still
 * showing are printed with indentation, and the root view is drawn into a PNG under target.
 */
package com.teltario.sitd.whatsnext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.android.providers.TableProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;
import com.android.providers.weather.WeatherProvider;
import com.teltario.pkgservice.KnowledgeBase;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the manifest's Application, then its launcher activity, with
 * the stand-ins of stubs/ as the host's providers. Prints the screen's view tree and writes
 * target/start.png. Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Sets up calendar data before any screen is created.
        KnowledgeBase.calendar();
        // Registers providers under the contacts, media, weather, call log, SMS, email and
        // launcher-settings authorities, with TableProvider serving the last four.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(WeatherProvider.class, "com.teltario.weathertime.provider");
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(TableProvider.class, "sms");
        Robolectric.setupContentProvider(TableProvider.class, "com.android.email.provider");
        Robolectric.setupContentProvider(TableProvider.class, "com.android.launcher2.asus.settings");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.teltario.sitd.whatsnext");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // A screen that hands over to another (the tutorial, setup) finishes: show the next one.
        Intent next;
        // Only a finishing activity with a pending start is followed, so the loop ends at the
        // first screen that stays open.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println(activity.getClass().getSimpleName() + " opens " + next.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // A dialog lives in its own window, so it is printed separately, and only while still
        // showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        try {
            // Width and height are raised to at least 1 because a bitmap cannot be created with a
            // zero size, which happens if layout gave the root none.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote target/start.png");
        } catch (RuntimeException e) {
            System.out.println("no picture on this machine: " + e);
        }
    }

    /**
     * Prints one line per visible view, adding the quoted text for text views, and recurses two
     * spaces deeper for children. A hidden view skips its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
