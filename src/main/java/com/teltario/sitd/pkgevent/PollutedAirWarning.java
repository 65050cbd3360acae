/*
 * Builds an air-quality warning card from a WeatherForecast and decides whether that card should
 * raise a notification. newAQIWarningCard fills the card from today's forecast, but only when the
 * air is polluted and time remains in the day. It then queries the juice table for stored cards of
 * type 16 that have not yet ended, and compares the last one read against the new card through
 * isSameForecastAs. The result is kept in needToNotify, which the overridden needToNotify returns.
 * getEventParserCardType supplies the same 16, so dismissals match those stored rows.
 */
package com.teltario.sitd.pkgevent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.sitd.whatsnext.contentprovider.ContentProviderUtils;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;
import com.teltario.sitd.whatsnext.weather.WeatherForecast;

import java.util.Calendar;

import org.joda.time.DateTime;

public class PollutedAirWarning extends WeatherEvent{
	/**
	 * Starts true so that a card with no stored counterpart notifies; only newAQIWarningCard can
	 * clear it.
	 */
	private boolean needToNotify = true;
	public PollutedAirWarning() {
		super();
		type = 7;
	}

	public static WeatherEvent newAQIWarningCard(Context context, WeatherForecast forecast) {
		PollutedAirWarning aqiWarnCard = null;
		WeatherForecast.Weather todayForecast = forecast.getForcast(0);

		if(forecast.isAirPolluted()){
			aqiWarnCard = new PollutedAirWarning();
			aqiWarnCard.setAbnormalWeather(true);
			aqiWarnCard.setLocalForecast(true);
			aqiWarnCard.setTemperature(todayForecast.getDayTempRangString());
			aqiWarnCard.setHumidity("");
			// Start is one minute after now, and end is four hours later, clamped to the coming
			// midnight. For example, at 22:30 the card runs from 22:31 to 00:00. At 23:59:30 the
			// start lands past midnight, so the else branch returns null.
			DateTime startTime=DateTime.now().plusMinutes(1);
			DateTime endOfToday=DateTime.now().withMillisOfDay(0).plusDays(1);

			if(startTime.isBefore(endOfToday)){
				DateTime endTime = startTime.plusHours(4);
				if(endTime.isAfter(startTime.withMillisOfDay(0).plusDays(1)))
					endTime=startTime.withMillisOfDay(0).plusDays(1);

				aqiWarnCard.setStartTime(startTime.getMillis());
				aqiWarnCard.setEndTime(endTime.getMillis());
				aqiWarnCard.setIconIndex(todayForecast.getIcon());
				aqiWarnCard.setCity(forecast.getCityName());
				aqiWarnCard.setHint(forecast.getAQI_implication(context));
				aqiWarnCard.setEventTitle(forecast.getAQI_description(context));
				aqiWarnCard.setTitle(forecast.getAQI_description(context));
				aqiWarnCard.setCity(forecast.getCityName());

				// Integer.MAX_VALUE marks a missing feels-like high. In that case the single
				// realFeel value is shown instead of a low/high pair such as 18/25 followed by the
				// unit string.
				int feelHightTemp = todayForecast.getFeelHightTemp();
				if (feelHightTemp != Integer.MAX_VALUE) {
					aqiWarnCard.setRealFeel( todayForecast.getFeelLowTemp() + "/" + feelHightTemp + forecast.getTempUnitString());
				} else {
					aqiWarnCard.setRealFeel( todayForecast.getRealFeel() + forecast.getTempUnitString());
				}
				aqiWarnCard.setPrecip("");
				aqiWarnCard.setLastUpdate(forecast.getLastUpdate());
				aqiWarnCard.setType(16);

				//find existing card, compare aqiWarnCard with it
				final String cardType = " AND TYPE = 16";
				final String selection = "END_TIME>="+Calendar.getInstance().getTimeInMillis() +cardType +ContentProviderUtils.sevenDaysRestrict(context);
				WeatherEvent existedAqiWarnCard = null;
				
				// Rows come back in ascending TIME, and each row overwrites existedAqiWarnCard, so
				// only the card with the latest start is compared. The finally block closes the
				// cursor even if parsing throws.
				Cursor c = context.getContentResolver().query(Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI, "juice"),
						new String[]{"TYPE", "EXTRA_INFO", "END_TIME", "TIME"}, selection, null, "TIME ASC");
				try {
					if (c != null) {
						while (c.moveToNext()) {
							String extraInfo = c.getString(c.getColumnIndex("EXTRA_INFO"));
							existedAqiWarnCard=WeatherEvent.toEvent(extraInfo);
						}
					}
				} finally {
					if (c != null)
						c.close();
				}
				// With no stored card the flag stays true; otherwise it turns false when the new
				// card matches the stored one.
				if (existedAqiWarnCard !=null) aqiWarnCard.needToNotify = !aqiWarnCard.isSameForecastAs(existedAqiWarnCard);
			} else {
				aqiWarnCard = null;
			}
		}
		return aqiWarnCard;
	}

	@Override
	protected int getEventParserCardType() {
		return 16;
	}

	@Override
	public boolean isSameForecastAs (WeatherEvent card){
		boolean isSame = false;
		if (card != null && this.getCity().equals(card.getCity()) && this.getIconIndex() == card.getIconIndex()){
			DateTime tobeInsertStartTime =new DateTime(this.getStartTime());
			DateTime existingStartTime =new DateTime(card.getStartTime());

			if (tobeInsertStartTime.withMillisOfDay(0).equals(existingStartTime.withMillisOfDay(0))
					&& this.getHint().equals(card.getHint())
					&&this.getTemperature().equals(card.getTemperature()) && this.getRealFeel().equals(card.getRealFeel())
					&& this.isAbnormalWeather() == card.isAbnormalWeather() &&  (this.getType()==card.getType()))   //day only
				isSame=true;
		}
		return isSame;
	}
	@Override
	public boolean needToNotify() {return needToNotify;}

}
