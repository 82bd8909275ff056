package com.ixmeno.lib.exchange.nezabudka;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixmeno.lib.exchange.R;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.Log;

import java.util.Map;

/**
 * Static wrapper that sends Google Analytics events, screen views, purchases and activity
 * start/stop reports through a single shared tracker.
 */
public class EventCollector extends EventCollectorBase
{
	private static Tracker			oGTracker; //for google analytics events 
	
	/**
	 * создание трекера GA при первом обращении
	 */
	private static void checkTracker()
	{
		// The tracker is created lazily and only when a GA id is configured. With an empty id it
		// stays null, and every send below is silently skipped.
		if(oGTracker == null && !TextUtils.isEmpty(SettingsExchange.GA_ID))
		{
			oGTracker = GoogleAnalytics.getInstance(oContext).newTracker(SettingsExchange.GA_ID);
			// The app name is overridden only when the ga_name_over string is non-empty. Otherwise
			// the tracker keeps its default name.
			if (!TextUtils.isEmpty(oContext.getString(R.string.ga_name_over)))
				oGTracker.setAppName(oContext.getString(R.string.ga_name_over));
		}
	}
	
	/**
	 * регистрация события
	 * @param sEventCategory	Category - обязательный параметр
	 * @param sEventAction		Action	- обязательный параметр
	 * @param sEventLabel		Label	- не обязательный параметр
	 * @param nVal				Value	- не обязательный параметр
	 */
	public static void createGAEvent(String sEventCategory, String sEventAction, String sEventLabel, Long nVal)
	{
		// Events are sent only after checkInstanceOk passes. Screen-view and purchase sends below
		// skip this check and rely only on the tracker being non-null.
		if(checkInstanceOk())
		{
			checkTracker();
			if(oGTracker != null)
			{
				// A null label or value is printed as "null" in this log line.
				Log.i("GA event: "+String.format("%s - %s - %s - %d", sEventCategory, sEventAction, sEventLabel, nVal));
				HitBuilders.EventBuilder oEvent = new HitBuilders.EventBuilder()
						.setCategory(sEventCategory)
						.setAction(sEventAction)
						.setLabel(sEventLabel);
				if(nVal != null)
					oEvent.setValue(nVal);
				oGTracker.send(oEvent.build());
			}
		}
	}

	/**
	 * регистрация просмотра экрана
	 * @param oAct Activity, в которой события произошло
	 * @param activityId	идентификатор activity
	 * @param fragmentId	идентификатор фрагмента
	 */
	public static void createGAEvent(Activity oAct, String activityId, String fragmentId)
	{
		checkTracker();
		if(oGTracker != null)
		{
			// The screen name has the form "/activityId/fragmentId". For example, ids "Main" and
			// "Map" give "/Main/Map".
			oGTracker.setScreenName("/"+activityId+"/"+fragmentId);
			oGTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	/**
	 * 
	 * @param oAct
	 * @param paramsTransaction
	 * @param paramsItem
	 */
	public static void createGAEventSendPurchase(Activity oAct, Map<String, String> paramsTransaction, Map<String, String> paramsItem)
	{
		checkTracker();
		if(oGTracker != null)
		{
			// The transaction hit is sent before its item hit, using the two parameter maps as
			// given.
			oGTracker.send(new HitBuilders.TransactionBuilder().setAll(paramsTransaction).build());
			oGTracker.send(new HitBuilders.ItemBuilder().setAll(paramsItem).build());
		}
	}
	
	/** для GA - старт activity
	 * @param oAct открываемая активити (this)
	 */
	public static void createGAEventActivityStart(Activity oAct)
	{
		if(checkInstanceOk())
		{
			GoogleAnalytics.getInstance(oContext).reportActivityStart(oAct);
			Log.i("GA activity start: "+oAct.getLocalClassName());
		}
	}

	/** для GA - закрытие Activity
	 * @param oAct закрываемая активити (this)
	 */
	public static void createGAEventActivityStop(Activity oAct)
	{
		if(checkInstanceOk())
		{
			GoogleAnalytics.getInstance(oContext).reportActivityStop(oAct);
			Log.i("GA activity stop: "+oAct.getLocalClassName());
		}
	}
	
}
