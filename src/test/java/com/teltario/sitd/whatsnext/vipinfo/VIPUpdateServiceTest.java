/*
 * Feeds VIP badge counts, from a launcher settings table and from a badge broadcast, through
 * VIPUpdateService, and checks that the VIP bar in CardDeckActivity shows them. The static watcher
 * fields are reset before and after each test, so the watcher is chosen again with the launcher
 * package that setUp installs. The test runs VIPUpdateService, rebroadcasts the count-changed
 * intent it sends and expects a CardUpdater start. Only then does it open the deck and read the
 * bar.
 */
package com.teltario.sitd.whatsnext.vipinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.providers.TableProvider;
import com.teltario.pkgservice.KnowledgeBase;
import com.teltario.pkgservice.ServiceDriver;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.CardUpdater;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VIPUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The watcher is chosen once per process: this test runs as a process with the launcher in place. */
    @Before
    @After
    public void newProcess() throws Exception {
        // Both static fields are cleared through reflection; leaving either set would keep the
        // watcher chosen in an earlier test.
        for (Field watcher : new Field[] {VIPInfoWatcher.class.getDeclaredField("sWatcher"),
                VIPUpdateService.class.getDeclaredField("watcher")}) {
            watcher.setAccessible(true);
            watcher.set(null, null);
        }
    }

    @Before
    public void setUp() {
        // A launcher package with this version code is installed and its settings provider is
        // registered, so the badge table below can be written and read.
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.teltario.launcher";
        launcher.versionCode = 1101406250;
        shadowOf(app.getPackageManager()).installPackage(launcher);
        Robolectric.setupContentProvider(TableProvider.class, "com.android.launcher2.asus.settings");
    }

    private void badge(String pkg, int vipCount) {
        ContentValues v = new ContentValues();
        v.put("package_name", pkg);
        v.put("vipcount", vipCount);
        app.getContentResolver().insert(Uri.parse("content://com.android.launcher2.asus.settings/badge"), v);
    }

    @Test
    public void launcherBadgeCountsShowInTheDeckVipBar() throws Exception {
        // Message has two VIP items and email none, and the broadcast reports three for contacts;
        // the assertions below expect the message line visible and the email line hidden.
        badge("com.teltario.message", 2);
        badge("com.teltario.email", 0);
        List<Intent> changed = KnowledgeBase.listen("com.teltario.stid.whatsnext.VIPInfoCountChanged");
        ServiceDriver.broadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count_package_name", "com.teltario.contacts").putExtra("badge_vip_count", 3));
        ServiceDriver.run(VIPUpdateService.class);
        ServiceDriver.broadcast(KnowledgeBase.await(changed));
        assertEquals(CardUpdater.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.getSharedPreferences("Juice", 0).edit().putBoolean("tutorial", false).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CardDeckActivity deck = Robolectric.buildActivity(CardDeckActivity.class, launch).setup().get();
        // The missed-call text may not exist right after setup, so up to 20 passes of idling and
        // 50 ms sleeps, about 1 s, are allowed for it to appear.
        for (int i = 0; i < 20 && deck.findViewById(R.id.sub_actionbar_missCall_text) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        TextView call = deck.findViewById(R.id.sub_actionbar_missCall_text);
        assertEquals(app.getString(R.string.has_vip_info_hint), call.getText().toString());
        assertEquals(View.VISIBLE, deck.findViewById(R.id.sub_actionbar_message_text).getVisibility());
        assertEquals(View.GONE, deck.findViewById(R.id.sub_actionbar_email_text).getVisibility());
        // Clicking the call line must start a dial activity.
        call.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(deck).getNextStartedActivity().getAction());
    }
}
