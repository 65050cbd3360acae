package com.teltario.sitd.whatsnext.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.providers.TableProvider;
import com.teltario.pkgservice.TrackedIntentService;
import com.teltario.sitd.whatsnext.vipinfo.VIPInfoWatcher;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: plays the part of Android and of the widget host for the widgets: runs the services
 * the app starts, records the lists the app asks the host to reload, and fills a list with the
 * rows of its factory.
 */
public class WidgetHost {

    /** "widgetId:viewId" of each list the app told the host to reload. */
    public static final List<String> reloaded = new ArrayList<String>();

    /** Makes the host record the lists the app asks it to reload. */
    public static void recordListReloads() throws Exception {
        reloaded.clear();
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        Object host = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
                for (int id : (int[]) args[1]) {
                    reloaded.add(id + ":" + args[2]);
                }
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        ReflectionHelpers.setField(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), "mService", host);
    }

    /** A missed VIP call, as the launcher's badge provider reports it, read by a new watcher. */
    public static void missedVipCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.teltario.launcher";
        launcher.versionCode = 1101406250;
        shadowOf(app.getPackageManager()).installPackage(launcher);
        Robolectric.setupContentProvider(TableProvider.class, "com.android.launcher2.asus.settings");
        ContentValues badge = new ContentValues();
        badge.put("package_name", "com.teltario.contacts");
        badge.put("vipcount", 2);
        app.getContentResolver().insert(Uri.parse("content://com.android.launcher2.asus.settings/badge"), badge);
        ReflectionHelpers.setStaticField(VIPInfoWatcher.class, "sWatcher", null);
        ReflectionHelpers.setStaticField(com.teltario.sitd.whatsnext.vipinfo.VIPUpdateService.class, "watcher", null);
        VIPInfoWatcher.getWatcher(app).initVIPCount();
        runStartedServices();
    }

    /**
     * Places a widget of the provider as a host binds it: with the provider's info and options
     * of the given host category and size in dp.
     */
    public static int place(Class<? extends AppWidgetProvider> provider, int layout, int category, int height) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        deliverWidgetBroadcasts();
        int id = shadowOf(awm).createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.initialLayout = layout;
        shadowOf(awm).putWidgetInfo(id, info);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, category);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        awm.updateAppWidgetOptions(id, options);
        return id;
    }

    /** The texts of each row of the widget's list container, each row's texts joined. */
    public static List<String> rows(int widgetId, int containerId) {
        ViewGroup list = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(widgetId).findViewById(containerId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)).trim());
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    /**
     * Runs each started service (see start) and hands the app's broadcasts to the widget
     * providers they address, until neither is left.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while (deliverWidgetBroadcasts() | (next = shadowOf(app).getNextStartedService()) != null) {
            if (next != null) {
                start(next);
            }
        }
    }

    /** Broadcasts of the app already handed to the widget providers. */
    private static int delivered;

    /**
     * Android hands a broadcast addressed to a component to that component only; the test host
     * matches manifest receivers on actions, so the widget providers are taken off it and given
     * the app's broadcasts here, by package-manager resolution.
     */
    private static boolean deliverWidgetBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
                delivered = shadowOf(app).getBroadcastIntents().size();
            }
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        boolean any = false;
        for (; delivered < sent.size(); delivered++) {
            Intent intent = sent.get(delivered);
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                Class<?> receiver = Class.forName(info.activityInfo.name);
                if (AppWidgetProvider.class.isAssignableFrom(receiver)) {
                    ((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, new Intent(intent));
                    any = true;
                }
            }
        }
        return any;
    }

    /** Creates the service of the intent, hands it the intent and waits until it is handled. */
    public static Service start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            Looper looper = service instanceof TrackedIntentService
                    ? ((Handler) ReflectionHelpers.getField(service, "mServiceHandler")).getLooper()
                    : service instanceof IntentService ? (Looper) ReflectionHelpers.getField(service, "mServiceLooper") : null;
            if (looper != null) {
                shadowOf(looper).idleFor(Duration.ofSeconds(2));
            }
            shadowOf(Looper.getMainLooper()).idle();
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the list with the factory's rows, applied as collection items, and lays it out. */
    public static void fill(ListView list, final RemoteViewsService.RemoteViewsFactory factory) {
        factory.onCreate();
        factory.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), new FrameLayout(parent.getContext()));
            }
        });
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
