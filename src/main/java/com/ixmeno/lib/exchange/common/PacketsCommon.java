package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmeno.lib.application.IxmenoApplication;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Общая часть исходящих пакетов
 */
public class PacketsCommon
{
	/**
	 * Пакет с заголовком клиента; сообщения кладутся в него под ключом "messages"
	 */
	public static JSONObject preparePacket()
	{
		// The packet is returned even if filling fails, so the "client" header may be missing or
		// partial.
		JSONObject oRes = new JSONObject();
		try
		{
			// Requires IxmenoApplication.onCreate to have run; before that the context is null.
			Context oContext = IxmenoApplication.getContext();
			JSONObject oClient = new JSONObject();
			oClient.put("uid", getClientUid(oContext));
			oClient.put("app", oContext.getPackageName());
			oRes.put("client", oClient);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return oRes;
	}

	/**
	 * uid клиента: создаётся при первом обращении и хранится в настройках
	 */
	private static String getClientUid(Context oContext)
	{
		SharedPreferences oPrefs = oContext.getSharedPreferences("packets_common", Context.MODE_PRIVATE);
		String sUid = oPrefs.getString("uid", null);
		if (sUid == null)
		{
			sUid = UUID.randomUUID().toString();
			// commit() writes synchronously, so the uid is stored before it is first sent.
			oPrefs.edit().putString("uid", sUid).commit();
		}
		return sUid;
	}
}
