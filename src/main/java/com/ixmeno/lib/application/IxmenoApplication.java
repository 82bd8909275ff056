/*
 * Runs once at process start to set up shared state: it saves the application context for static
 * access through getContext, builds the map file path under the app's external folder, creates the
 * mapsforge graphic factory and starts the event collector. getContext returns null until onCreate
 * has run.
 */
package com.ixmeno.lib.application;

import android.app.Application;
import android.content.Context;

import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.utils.SettingsCommon;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Приложение: общий контекст, графика mapsforge, сборщик событий
 */
public class IxmenoApplication extends Application
{
	private static Context oContext;

	public static Context getContext()
	{
		return oContext;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		oContext = getApplicationContext();
		SettingsCommon.sMapFileName = Files.getExternalPath(this) + "/maps/" + "moscow.map";
		AndroidGraphicFactory.createInstance(this);
		EventCollectorBase.init(this);
	}
}
