/*
 * Starts or stops the service class held in SettingsCommon.cServiceClass in response to
 * broadcasts. Boot completion, a replaced package whose data string contains "com.ixmeno.wifi",
 * and an hourly alarm action all lead to startService. A minute alarm action leads to stopService,
 * but only when SimpleDataCommon reports the exit flag.
 */
package com.ixmeno.lib.wifi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

public class BReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("com.ixmeno.wifi receiver", "intent received: " +intent.getAction());

		//загрузка при запуске системы
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			Log.d("com.ixmeno.wifi", "intent SYSTEM START received");
			startService(context);
		}
		else
		//загрузка при обновлении приложения
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
			// For ACTION_PACKAGE_REPLACED the data string has the form "package:<name>", so this
			// substring test also matches any other package whose name contains "com.ixmeno.wifi".
			if(intent.getDataString().contains("com.ixmeno.wifi"))
				try{
					startService(context);
				}
				catch( Exception E)
				{
					Log.e("BReceiver on receive", E.toString());
				}
		}
		else
			// проверка сервиса при пробуждении
			if(intent.getAction().contains("com.ixmeno.wifi") && intent.getAction().contains("intents.ALARM_HOUR")){
			Log.d("com.ixmeno.wifi", "intent alarm received");
			startService(context);
		}
		else
			//завершение работы
			if(intent.getAction().contains("com.ixmeno.wifi") && intent.getAction().contains("intents.ALARM_MINUTE")){
			if (SimpleDataCommon.getInstance(context).getIsExit())
				stopService(context);
		}

	}
	
	private void startService(Context context) {
		// Failures are only logged, so a refused service start cannot crash the receiver.
		try{
			Intent oServiceIntent = new Intent(context, SettingsCommon.cServiceClass);
			context.startService(oServiceIntent);
		}
		catch( Exception E)
		{
			Log.e("BReciever start", E.toString());
		}

	}

	private void stopService(Context context) {
		try{
			Intent oServiceIntent = new Intent(context, SettingsCommon.cServiceClass);
			context.startService(oServiceIntent);

		}
		catch( Exception E)
		{
			Log.e("BReciever stop", E.toString());
		}
	}

}
