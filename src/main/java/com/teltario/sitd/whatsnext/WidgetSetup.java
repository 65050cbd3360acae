/*
 * Lets the user choose a background darkness for one home-screen widget instance and saves it.
 * onCreate reads the widget id from the launching intent, loads the stored value for that id, and
 * shows it on the seek bar and in a preview image. Each slider move repaints the preview through
 * onProgressChanged. Any options item other than home calls onSetupDone, which stores the slider
 * value under a per-widget key, returns RESULT_OK with the id, and sends an update broadcast for
 * that id to the widget provider before finishing.
 */
package com.teltario.sitd.whatsnext;

import android.app.ActionBar;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.service.AnalyticsService;
import com.teltario.sitd.whatsnext.widget.WhatsNextWidgetProvider;

public class WidgetSetup extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Set from the launching intent, or INVALID_APPWIDGET_ID if absent; the preference key is
	 * still built from whichever value results.
	 */
	int widgetId;
	private SeekBar mBackgroundTransparencySeekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(getResources().getInteger(R.integer.default_screen_orientation));
		setContentView(R.layout.widget_setup_layout);

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

        updateColorfulTextView();

		setColorMaskEffectIfNeeded();

		mBackgroundTransparencySeekBar = (SeekBar) findViewById(R.id.alpha_adjust);

        // Device-specific thumb offset adjustment; -1 keeps the default.
        final int thumOffsetAdjustment = getResources().getInteger(R.integer.widgetpreview_seeker_thum_position_adjust);
        if( thumOffsetAdjustment != -1 ) {
            mBackgroundTransparencySeekBar.setThumbOffset(thumOffsetAdjustment);
        }

		mBackgroundTransparencySeekBar.setOnSeekBarChangeListener(this);

		widgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The key is the prefix plus the widget id, so id 42 gives "WIDGET_TRANSPARENT_BG_ID_42".
		// A missing key yields 0, a fully transparent preview. onSetupDone writes to the same key.
		int initialAlpha = prefs.getInt("WIDGET_TRANSPARENT_BG_ID_" + widgetId, 0);
		// Paints the preview directly; onProgressChanged never reads its seekBar argument, so
		// passing null is fine.
		onProgressChanged(null, initialAlpha, false);
		mBackgroundTransparencySeekBar.setProgress(initialAlpha);
	}

	private void setColorMaskEffectIfNeeded() {
		// When the system setting "color_mask" is 1, the layout root takes the color stored in
		// "color_mask_value"; otherwise the background is left unchanged.
		int setting = Settings.System.getInt(getContentResolver(),"color_mask", 0);
		if(setting == 1) {
			int value = Settings.System.getInt(getContentResolver(),"color_mask_value", 0);

			View root = findViewById(R.id.widget_setup_layer);
			root.setBackgroundColor(value);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsService.addScreenPage(this, AnalyticsService.ScreenPage.WIDGET_SETUP_SCREEN);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// progress is used directly as the alpha of a black fill; for example, 128 gives roughly
		// half-opaque black.
		GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.widget_background_overlay);
		d.setColor(Color.argb(progress, 0, 0, 0));
		((ImageView)findViewById(R.id.alpha_copy)).setBackground(d);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(getResources().getInteger(R.integer.default_screen_orientation));
        updateColorfulTextView();
    }

    private void updateColorfulTextView() {
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        textViewColorful.setVisibility(getResources().getBoolean(R.bool.notchDevice) ? View.VISIBLE : View.GONE);
        int statusH = ColorfulActionBarUtility.getStatusBarHeight(WidgetSetup.this);
        int actionbarH = ColorfulActionBarUtility.getActionBarHeight(WidgetSetup.this);
        textViewColorful.setHeight(statusH + actionbarH);
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.asus_colorful_actionbar));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_widget_setup, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Home finishes without saving or setting a result, while every other item saves through
	 * onSetupDone.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			onSetupDone();
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Sends ACTION_APPWIDGET_UPDATE aimed explicitly at the given provider class and carrying only
	 * this widget's id, so only that instance is asked to redraw.
	 */
	private void updateWidgetByClassName(Context context, Class<?> className) {
		ComponentName thisWidget = new ComponentName(context, className);
		int[] appWidgetIds = new int[] { widgetId };
		
	    Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        widgetUpdate.setComponent(thisWidget);
        context.sendBroadcast(widgetUpdate);
	}
	
	public void onSetupDone() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the value is stored before the update broadcast below is
		// sent.
		editor.putInt("WIDGET_TRANSPARENT_BG_ID_" + widgetId, mBackgroundTransparencySeekBar.getProgress()).commit();
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// RESULT_OK with the widget id is the result a widget host expects from a configuration
		// activity before it places the widget.
		setResult(RESULT_OK, resultValue);
		
		updateWidgetByClassName(this, WhatsNextWidgetProvider.class);
		
		AnalyticsService.adjustWidgetTransparency(this, mBackgroundTransparencySeekBar.getProgress());
		finish();
	}
}
