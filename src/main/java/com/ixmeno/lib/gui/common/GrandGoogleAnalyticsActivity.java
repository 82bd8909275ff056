package com.ixmeno.lib.gui.common;

import android.support.v7.app.AppCompatActivity;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

/**
 * Activity, сообщающая о своём старте и остановке в Google Analytics
 */
public abstract class GrandGoogleAnalyticsActivity extends AppCompatActivity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		EventCollector.createGAEventActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		// Reported before super.onStop, mirroring onStart, where the report comes after
		// super.onStart.
		EventCollector.createGAEventActivityStop(this);
		super.onStop();
	}
}
