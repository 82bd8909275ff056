/*
 * A started service that records traffic totals for today on each start command, unless the app's
 * exit flag is set.
 */
package com.ixmeno.lib.wifi.service;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.IBinder;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.utils.DbTraffic;

/**
 * Фоновый сервис: при каждом запуске записывает трафик за сегодня; по признаку выхода останавливается
 */
public class WifiService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With the exit flag set, the service stops at once and returns START_NOT_STICKY, so the
		// system does not restart it.
		if (SimpleDataCommon.getInstance(this).getIsExit())
		{
			Log.d("exit flag set, stopping service");
			stopSelf();
			return START_NOT_STICKY;
		}
		// Received plus sent bytes from TrafficStats, counted since boot, for mobile and for all
		// interfaces.
		long nMobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
		long nTotal = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
		DbTraffic.getInstance(this).putToday(nMobile, nTotal);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported, so only startService works.
		return null;
	}
}
