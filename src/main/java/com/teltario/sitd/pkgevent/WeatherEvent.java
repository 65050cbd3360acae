/*
 * Models a weather card: it holds forecast strings and flags, converts to and from the JSON kept
 * in a stored row's extra info, and renders itself as an app list card or a widget card. The two
 * static factories build cards from a WeatherForecast, toEvent rebuilds one from stored JSON, and
 * isSameForecastAs compares a fresh card with a stored one. needToNotify reports the
 * abnormal-weather flag. onDismissed flags matching juice rows with DEL_RECORD, deletes matching
 * coffee rows and refreshes the notification when any were removed. The TYPE used by those
 * dismissal queries comes from getEventParserCardType, which subclasses may override.
 */
package com.teltario.sitd.pkgevent;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.view.CountDownView;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;
import com.teltario.sitd.whatsnext.view.ViewUtility;
import com.teltario.sitd.whatsnext.weather.WeatherForecast;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherEvent extends EventInfo implements Dismissable {
	int weather = -1;
	String title = null;
	String city = null;
	String location = null;
	String temperature = null;
	String humidity = null;
	String precip = null;
	String realFeel = null;
	/**
	 * Index of the weather icon. It is stored under weatherStatus in the JSON and passed to
	 * WeatherForecast.getIconDrawable when rendering.
	 */
	int iconIndex = 0;

	private boolean isLocalForecast = true;// is it now local forecast?
	private boolean isAbnormalWeather = false;
	/**
	 * Long.MIN_VALUE until a last-update time is set.
	 */
	private long mLastUpdate = Long.MIN_VALUE;
	/**
	 * Set only by the two-argument toEvent and returned by getEventParserCardType, which feeds the
	 * TYPE filter in onDismissed. It stays 0 otherwise.
	 */
	private int eventParserType = 0;

	/** display name of the forecast's locale **/
	private String locale =  Locale.getDefault().getDisplayName();
	
	@Override
	public String toString() {
		// Leaves out hint, the start and end times, locale and eventParserType.
		return "WeatherEvent [weather=" + weather + ", title=" + title
				+ ", city=" + city + ", location=" + location
				+ ", temperature=" + temperature + ", humidity=" + humidity
				+ ", precip=" + precip + ", realFeel=" + realFeel
				+ ", iconIndex=" + iconIndex + ", isLocalForecast="
				+ isLocalForecast + ", isAbnormalWeather=" + isAbnormalWeather
				+ ", mLastUpdate=" + mLastUpdate + "]";
	}


	public WeatherEvent() {
		super();
		type = 6;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getPrecip() {
		return precip;
	}

	public void setPrecip(String precip) {
		this.precip = precip;
	}

	public String getRealFeel() {
		return realFeel;
	}

	public void setRealFeel(String realFeel) {
		this.realFeel = realFeel;
	}
	
	/**
	 * Performs the same parse as the one-argument form, then records eventType so that a later
	 * dismissal filters rows by that TYPE.
	 */
	public static WeatherEvent toEvent(String extra_info , int eventType){
		WeatherEvent e=toEvent(extra_info);
		e.eventParserType=eventType;
		return e;
	}

	/**
	 * Only weatherStatus is read with getInt, so a missing or non-numeric value throws. That
	 * exception, like invalid JSON, is logged, and the event is returned with whatever fields were
	 * set before it; the rest keep their defaults.
	 */
	public static WeatherEvent toEvent(String extra_info) {
		WeatherEvent e = new WeatherEvent();
		try {
			JSONObject jsObj = new JSONObject(extra_info);
			e.setStartTime(jsObj.optLong("startTime"));
			e.setEndTime(jsObj.optLong("endTime"));
			e.contactUri = jsObj.optString("contactUri");
			e.name = jsObj.optString("name");
			e.eventUri = jsObj.optString("eventUri");
			e.eventTitle = jsObj.optString("eventTitle");
			e.eventName = jsObj.optString("eventName");
			e.iconIndex = jsObj.getInt("weatherStatus");
			e.weather = jsObj.optInt("weather");
			// asJSON writes the event title under the title key, and it is applied here after the
			// eventTitle key.
			e.setEventTitle(jsObj.optString("title"));
			e.city = jsObj.optString("cityName");
			e.location = jsObj.optString("location");
			e.temperature = jsObj.optString("temperature");
			e.humidity = jsObj.optString("humidity");
			// Reads precip first and falls back to precipitation, the key that asJSON writes, so
			// precipitation survives a round trip through asJSON and toEvent.
			e.precip = jsObj.optString("precip", jsObj.optString("precipitation"));
			e.realFeel = jsObj.optString("realFeel");
			e.hint = jsObj.optString("hint");
			e.hint2 = jsObj.optString("hint2");
			// Missing flags default to local forecast and not abnormal, matching the field
			// initialisers.
			e.isLocalForecast = jsObj.optBoolean("isLocalForecast", true);
			e.isAbnormalWeather = jsObj.optBoolean("isAbnormalWeather", false);
			e.setLastUpdate(jsObj.optLong("lastUpdate"));
			// Falls back to the default locale's display name. A stored card without a locale key
			// therefore matches a freshly built card in isSameForecastAs as long as the default
			// locale has not changed.
			e.locale = jsObj.optString("locale", Locale.getDefault().getDisplayName());
			
		} catch (JSONException e1) {
			Log.d("Weather Event", e1.getMessage());
			e1.printStackTrace();
		}

		return e;
	}

	@Override
	public View renderAsAppCard(View convertView, Context ctx, int groupPosition,
		OnExpandOrCollapseIndicatorClickListener onCardClickListener, boolean isExpand,
		int firstCountdownableCardPosition, TimestampType timelineTyp) {

		ViewHolder viewHolder /*cache for fast view*/;
		// Views are inflated and looked up only when no recycled view is given; a recycled view
		// reuses the ViewHolder stored in its tag.
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.whatsnext_v6_calendar_event_article,	null);
			viewHolder = new ViewHolder();
			// replace viewStub with countDown view
			if(timelineTyp != TimestampType.NONE){
				final ViewStub stub = (ViewStub) convertView.findViewById(R.id.whatsnext_v6_calendar_date_view);//show start time and date of event
				viewHolder.countDown = (CountDownView) stub.inflate().findViewById(R.id.time_stamp_text_view);
				viewHolder.showTimeStamp = true;
			}else{viewHolder.showTimeStamp = false;}
			
			viewHolder.title = (TextView) convertView.findViewById(R.id.whatsnext_v6_calendar_title);
			viewHolder.hint = (TextView) convertView.findViewById(R.id.whatsnext_v6_calendar_hint);
			viewHolder.icon=(ImageView)convertView.findViewById(R.id.whatsnext_v6_calendar_icon_image_view);
			viewHolder.city = (TextView) convertView.findViewById(R.id.whatsnext_v6_weather_city);
			viewHolder.temp = (TextView) convertView.findViewById(R.id.whatsnext_v6_weather_Temp);
			viewHolder.realFeel = (TextView) convertView.findViewById(R.id.whatsnext_v6_weather_real_feel);
			viewHolder.precip=(TextView) convertView.findViewById(R.id.whatsnext_v6_weather_precip_text_view);
			viewHolder.timelineIndicator = convertView.findViewById(R.id.whatsnext_v6_timeline_indicator);
			viewHolder.timelineTopConnector = convertView.findViewById(R.id.timeline_top_connector);
			convertView.setTag(viewHolder);
		} 
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//bind view
		if(viewHolder.showTimeStamp){viewHolder.countDown.setBase(this.getStartTime());}//countdown view		  
		viewHolder.icon.setImageResource(WeatherForecast.getIconDrawable(iconIndex, WeatherForecast.CardHolderType.APP,0));
		viewHolder.title.setText(getEventTitle());
		viewHolder.hint.setText(getHint());
		viewHolder.city.setText(getCity());
		viewHolder.temp.setText(getTemperature());
		viewHolder.realFeel.setText(ctx.getString(R.string.whatsnext_weather_feels_like) + " " + getRealFeel());
		viewHolder.precip.setText( ctx.getString(R.string.precip) + " " + getPrecip());
	
		//Find the tag, then hide it
		List<View> precipView = ViewUtility.getViewsByTag((ViewGroup) convertView, convertView.getContext().getString(R.string.precip));
		// Every view tagged with the precip string is hidden when precip is empty. Both factories
		// set precip to an empty string, so their cards show no precipitation row. getPrecip must
		// be non-null here.
		for (View v : precipView) {
			v.setVisibility(this.getPrecip().isEmpty() ? View.GONE : View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches the child views so that rebinding a recycled card skips the findViewById lookups.
	 */
	static class ViewHolder extends CardHolder{
		TextView title = null;
		TextView hint = null;
		ImageView icon=null;
		TextView city = null;
		TextView temp = null;
		TextView realFeel = null;
		TextView precip=null;
	}

	/**
	 * Writes the keys that toEvent reads, with precip stored under precipitation. weather,
	 * location, contactUri, name, eventUri, eventName and eventParserType are not written, so
	 * after a round trip they come back as defaults. A JSONException is swallowed and the partly
	 * filled object is returned.
	 */
	public JSONObject asJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put("humidity", getHumidity());
			result.put("weatherStatus", iconIndex);
			result.put("realFeel", getRealFeel());
			result.put("temperature", getTemperature());
			result.put("precipitation", getPrecip());
			result.put("cityName", getCity());
			result.put("startTime", getStartTime());
			result.put("endTime", getEndTime());
			result.put("title", getEventTitle());
			result.put("hint", getHint());
			result.put("hint2", getHint2());
			result.put("isLocalForecast", isLocalForecast());
			result.put("isAbnormalWeather", isAbnormalWeather());
			result.put("lastUpdate", getLastUpdate());
			result.put("locale", locale);
		} catch (JSONException e) {
		}

		return result;
	}

	public int getIconIndex() {
		return iconIndex;
	}

	public void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}

	/**
	 * Weather cards have no appendix cards, so this method and the next two report 0, 0 and null.
	 */
	@Override
	public int getAppendixCardCount() {
		return 0;
	}

	@Override
	public int getAppendixCardType(int appendixCardPos) {
		return 0;
	}

	@Override
	public View getAppendixCardAtChildPos(int groupPosition, int appendixCardPos, boolean isExpand,
			View convertView, Context ctx, OnExpandOrCollapseIndicatorClickListener onCardClickListener) {
		return null;
	}


	/**
	 * Returns the same card type whatever the argument.
	 */
	@Override
	public int getCardType(boolean needTimeLineAtStartPoint) {
		return CardType.WEATHER_FULL.ordinal();
	}

	@Override
	public boolean onCardClick(Context ctx) {
		// FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity context, and
		// FLAG_ACTIVITY_CLEAR_TASK clears the target's existing task first.
		final Intent launchSetting = new Intent("com.teltario.weathertime.launchSetting");
		launchSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(launchSetting);
		return super.onCardClick(ctx);
	}

	public boolean isLocalForecast() {
		return isLocalForecast;
	}

	public void setLocalForecast(boolean isLocalForecast) {
		this.isLocalForecast = isLocalForecast;
	}

	public boolean isAbnormalWeather() {
		return isAbnormalWeather;
	}

	public void setAbnormalWeather(boolean isAbnormalWeather) {
		this.isAbnormalWeather = isAbnormalWeather;
	}

	public long getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.mLastUpdate = lastUpdate;
	}
	/**
	 * @param card: the card to compare with, may be null
	 * @return true if card is same, false if not same.
	  */
	public boolean isSameForecastAs(WeatherEvent card) {
		// Requires exact start and end times, unlike PollutedAirWarning's day-only check. A null
		// eventTitle on this card matches any title. City, temperature, realFeel and locale on
		// this card must be non-null.
		boolean isSame = card != null
						 && this.getCity().equals(card.getCity())
						 && this.getIconIndex() == card.getIconIndex()
						 && this.getStartTime() == card.getStartTime()
						 && this.getEndTime() == card.getEndTime()
						 && this.getTemperature().equals(card.getTemperature())
						 && this.getRealFeel().equals(card.getRealFeel())
						 && (this.eventTitle==null||this.eventTitle.equals(card.eventTitle))
						 && this.isAbnormalWeather == card.isAbnormalWeather
						 && this.locale.equals(card.locale);
		return isSame;
	}

	
	@Override
	public void onDismissed(Context context) {
		// With a null context nothing happens.
		if(context !=null){
			//mark weather card as delete in JUICE
			ContentValues v=new ContentValues();
			v.put("DEL_RECORD", 1);
			// Matches rows by the TYPE from getEventParserCardType and by exact start and end
			// times. The same selection is used on both juice and coffee, with values inlined,
			// hence the null selectionArgs.
			String selection="TYPE" + "="
						     + this.getEventParserCardType()
						     + " AND "
						     + "TIME"+ "="+ this.getStartTime()
						     +" AND "
						     + "END_TIME" +" = "+this.getEndTime() ;
			String[] selectionArgs= null;

			// The juice row is only flagged with DEL_RECORD = 1, not deleted, and observers are
			// then notified so the list refreshes.
			context.getContentResolver().update(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"),
				v,
				selection,
				selectionArgs);
			//notify content changed for update UI
			context.getContentResolver().notifyChange(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"), null);

			//check if remove from stack
			Uri CoffeeURI = Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "coffee");
			// The notification is rebuilt only when the delete removed at least one coffee row.
			int deleted = context.getContentResolver().delete(CoffeeURI, selection, selectionArgs);
			//update notification
			if(deleted>0) UtilityTools.createWhatsNextNoficitaionFromStack(context, false);
		}

	}



	/**
	 * return a Weather card which indicate "tomorrow" will be abnormal weather(where it's
	 * different from today's weather). If no difference between days, we return null
	 * @param ctx : context for getString
	 * @param forecast :WeatherForecast with all dates info.
	 * @return a Weather Card
	 */

	public static WeatherEvent createTomorrowAbnormalWeatherCard(Context ctx, WeatherForecast forecast) {
		// Built up front, then replaced by null when today's and tomorrow's forecasts do not
		// differ.
		WeatherEvent weatherCard = new WeatherEvent();
		WeatherForecast.Weather w0 = forecast.getForcast(0);
		WeatherForecast.Weather w1 = forecast.getForcast(1);

		if(w0.isDifferentFrom(w1)) {
			weatherCard.setAbnormalWeather(true);
			weatherCard.setLocalForecast(true);
			weatherCard.setTemperature(w1.getDayTempRangString());
			weatherCard.setHumidity("");
			// The card runs from 21:00 until the next midnight of the current day.
			weatherCard.setStartTime(DateTime.now().withMillisOfDay(0).plusHours(21).getMillis());
			weatherCard.setEndTime(DateTime.now().withMillisOfDay(0).plusHours(24).getMillis());
			weatherCard.setIconIndex(w1.getIcon());
			weatherCard.setCity(forecast.getCityName());
			// isAbnormalWeather was just set to true, so each of these ternaries takes its first
			// branch. The title and event title become the abnormal_weather string, the hint
			// becomes tomorrow's weather text, and the remind text goes into hint2.
			weatherCard.setEventTitle(weatherCard.isAbnormalWeather() ? ctx.getString(R.string.abnormal_weather) : w1.getWeatherText());
			weatherCard.setHint(weatherCard.isAbnormalWeather() ? w1.getWeatherText() : w1.getWeatherRemindText(ctx));
			weatherCard.setHint2(w1.getWeatherRemindText(ctx));
			weatherCard.setTitle(weatherCard.isAbnormalWeather() ? ctx.getString(R.string.abnormal_weather) : w1.getWeatherText());
			weatherCard.setCity(forecast.getCityName());
			// Unlike PollutedAirWarning, no Integer.MAX_VALUE check is made, so the low/high pair
			// is always written.
			weatherCard.setRealFeel(w1.getFeelLowTemp() + "/" +w1.getFeelHightTemp() + forecast.getTempUnitString());
			weatherCard.setPrecip("");
			weatherCard.setLastUpdate(forecast.getLastUpdate());
			weatherCard.setType(0);
		} else {
			weatherCard = null;
		}
		return weatherCard;
	}

	/** return an weather card for the daily summary notification, or null if the
	 * forecast for that day is out of range.
	 *
	 * @param ctx
	 * @param forecast : the weatherForecast
	 * @param daysOffset a offset of days of the weather forecast to be shown (today is 0).
	 *
	 */
	public static WeatherEvent createWeatherCardForDailySummary(
			Context ctx, WeatherForecast forecast, int daysOffset) {
		WeatherEvent weatherCard = new WeatherEvent();
		// Start is 09:00 on the target day; for daysOffset 1 that is 09:00 tomorrow. End is set to
		// that day's midnight.
		DateTime t =DateTime.now().withMillisOfDay(0).plusDays(daysOffset).plusHours(9);
		WeatherForecast.Weather w = forecast.getForcast(daysOffset);


		// A day whose forecast is the OUT_OF_RANGE constant, compared by identity, yields null.
		if(w == WeatherForecast.Weather.OUT_OF_RANGE){
			weatherCard=null;
		}else{
			// isAbnormalWeather stays false, so needToNotify returns false for these cards.
			weatherCard.setLocalForecast(true);
			weatherCard.setTemperature(w.getDayTempRangString());
			weatherCard.setHumidity("");
			weatherCard.setStartTime(t.getMillis());
			weatherCard.setEndTime(DateTime.now().withMillisOfDay(0).plusDays(daysOffset).plusHours(0).getMillis());
			weatherCard.setIconIndex(w.getIcon());
			weatherCard.setCity(forecast.getCityName());
			weatherCard.setEventTitle(w.getWeatherText());
			weatherCard.setHint(w.getWeatherRemindText(ctx));
			weatherCard.setEventTitle(w.getWeatherText());
			weatherCard.setTitle(w.getWeatherText());
			weatherCard.setCity(forecast.getCityName());
			weatherCard.setRealFeel(w.getFeelLowTemp() + "/" +w.getFeelHightTemp() + forecast.getTempUnitString());
			weatherCard.setPrecip("");
			weatherCard.setHint(w.getWeatherRemindText(ctx));
			weatherCard.setLastUpdate(forecast.getLastUpdate());
			weatherCard.setType(0);
		}


		return weatherCard;
	}

	/**
	 * Returns 0 unless the two-argument toEvent set it. PollutedAirWarning overrides this method.
	 */
	protected int getEventParserCardType() {
		return eventParserType;
	}
	
	/**
	 * show weather info in widget
	 */
	@Override
	public RemoteViews renderAsWidgetCard(Context context, int groupPos, boolean firstCard, boolean displayTimeline) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.hourly_weather_layout_details);
		rv.setImageViewResource(R.id.hourly_weather_icon_image_view, WeatherForecast.getIconDrawable(iconIndex, WeatherForecast.CardHolderType.WIDGET,0));
		// Clears the content container first, so repeated renders do not stack child views.
		rv.removeAllViews(R.id.hourly_weather_content_view);
		rv.setTextViewText(R.id.hourly_weather_real_feel, context.getString(R.string.whatsnext_weather_feels_like) + " " + this.getRealFeel());
		rv.setTextViewText(R.id.hourly_weather_title_tv,this.getEventTitle());
		rv.setTextViewText(R.id.hourly_weather_hint_tv, this.getHint());
		rv.setTextViewText(R.id.hourly_weather_city, this.getCity());
		rv.setTextViewText(R.id.hourly_weather_temp, this.getTemperature());
		return addTimeFrameToRemoteView(context, rv, getStartTime(),displayTimeline);
	}

	@Override
	public int getRequiredDisplayUnitCountInWidget(boolean whatsnextWidgetCard) {
		return whatsnextWidgetCard ? 3 : 2;
	}
	/**
	 * Only abnormal-weather cards notify. PollutedAirWarning replaces this with its flag based on
	 * comparing against the stored card.
	 */
	public boolean needToNotify() {
		return this.isAbnormalWeather();
	}
}
