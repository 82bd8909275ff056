/*
 * Collects a snapshot of the current Wi-Fi connection, waits for a location fix, and sends both to
 * the Wi-Fi server. sendInfo stores a ConnectionInfo in an atomic slot and calls send, which
 * clears the best location and schedules a 10-second timer. Meanwhile the geo callback keeps the
 * most accurate location it receives. When the timer fires, the snapshot gets that location and is
 * packed and sent, but only if some fix arrived. destroy then unregisters the callback and clears
 * the singleton. ConnectionInfo reads the WifiManager through the static context, so it must be
 * built while that context is set.
 */
package com.ixmeno.lib.wifi.service.units;

import android.content.Context;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.utils.PacketsWifi;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionInfoUnit{
	private static ConnectionInfoUnit oSelf;
	/**
	 * Static and overwritten by every getInstance call; the nested ConnectionInfo constructor
	 * reads it, and destroy sets it to null.
	 */
	private static Context oContext;
	
	/**
	 * Holds only the latest snapshot: a second sendInfo before the timer fires replaces it, and
	 * both pending timers then read the newer one.
	 */
	private AtomicReference<ConnectionInfo> oInfoToSend = new AtomicReference<ConnectionInfo>();
	
	private Location oBestLocation;

	private ConnectionInfoUnit(Context oCont) {
		oContext = oCont;
		GeoStateUnit.getInstance(oContext).addCallback(oGeoCallback);
	}
	
	public static ConnectionInfoUnit getInstance(Context oCont) {
		oContext = oCont;
		if (oSelf==null) oSelf = new ConnectionInfoUnit(oCont);
		return oSelf;
	}
	
	/**
	 * Unregisters the geo callback and clears the static context and oSelf, so the next
	 * getInstance builds an instance with its callback registered again.
	 */
	public void destroy() {	
		GeoStateUnit.getInstance(oContext).removeCallback(oGeoCallback);
		oContext = null;
		oSelf = null;
	}
	
	public void sendInfo(Network oNetwork, String sPublicIP) {
		oSelf.oInfoToSend.set(new ConnectionInfo(oNetwork, sPublicIP));
		oSelf.send();
	}
	
	private void send() {
		// Cleared on each send so that a fix from an earlier round is never attached to a new
		// snapshot.
		oBestLocation = null;
		
		//делаем паузу немного, чтобы подождать обновления локации
		final Timer oTimer = new Timer();
		oTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// Without any location update during the 10-second wait, nothing is sent for this
				// snapshot.
				if(oBestLocation!=null)
				{
					ConnectionInfo oInfo = oInfoToSend.get();
					oInfo.setLocation(oBestLocation);
					ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.prepareConnectionInfoPacket(oInfo.getJson()));
				}
				// Runs whether or not a packet was sent, so every send ends the geo subscription
				// and its timer thread.
				destroy();
				oTimer.cancel();
			}
		}, 10000);
	}
	
	private GeoStateUnit.GeoStateCallback oGeoCallback = new GeoStateUnit.GeoStateCallback() {
		@Override
		public void onUpdateStatus(String sProvider, int nStatus, Bundle oExtras) {
		}
		@Override
		public void onUpdateLocation(Location oLocation) {
			// A lower getAccuracy value is a tighter radius. With a best of 50 m, a 20 m fix
			// replaces it and an 80 m fix is ignored.
			if (oBestLocation==null || oBestLocation.getAccuracy()>oLocation.getAccuracy())
				oBestLocation = oLocation;
		}
	};

	//описание информации о сети для отправки на сервер
	public static class ConnectionInfo{
		private String sSSID, sBSSID, sLocalIP, sLocalMask, sPublicIP, sLocProv;
		private long nTS, nLocTS;
		private boolean bHasAdditionalInfo;
		private double nLat, nLon;
		private float nAcc;
		private int nType;
		private String sKey;
		
		public ConnectionInfo(Network oNetwork, String sPublicIP) {
			nType = oNetwork.getType();
			sKey = oNetwork.getKey();
			sSSID = oNetwork.getSSID();
			sBSSID = oNetwork.getBSSID();
			bHasAdditionalInfo = oNetwork.getHasAdditionalInfo();
			nTS = Dates.getTimeNow();
			// Local IP and mask come from the current DHCP info at construction time, not at send
			// time.
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo d = wifi.getDhcpInfo();
			sLocalIP = FormatIP(d.ipAddress);
			sLocalMask = FormatIP(d.netmask);
			this.sPublicIP = sPublicIP;
		}
		
		/**
		 * Until this is called, the location fields keep their defaults of 0 and null; send only
		 * calls it when a fix exists.
		 */
		public void setLocation(Location oLoc) {
			sLocProv = oLoc.getProvider();
			nLat = oLoc.getLatitude();
			nLon = oLoc.getLongitude();
			nAcc = oLoc.getAccuracy();
			nLocTS = oLoc.getTime();
		}
		
		//преобразование numeric Ip адреса (как он хранится в Android),
		//в IP адрес (как он людям показывается)
		private String FormatIP(int ip) {
			return String.format("%d.%d.%d.%d",
					(ip & 0xff),
					(ip >> 8 & 0xff),
					(ip >> 16 & 0xff),
					(ip >> 24 & 0xff)
					);
		}
		
		public String getKey() {
			return sKey;
		}
		
		//получение в виде json пакета
		public JSONObject getJson() {
			JSONObject oData = new JSONObject();
			try {
				oData.put("ssid", sSSID);
				oData.put("bssid", sBSSID);
				oData.put("local_ip4", sLocalIP);
				oData.put("local_mask4", sLocalMask);
				oData.put("public_ip", sPublicIP);
				oData.put("ts", nTS);
				oData.put("lat", nLat);
				oData.put("lon", nLon);
				oData.put("acc", nAcc);
				oData.put("loc_ts", nLocTS);
				oData.put("loc_prov", sLocProv);
				oData.put("type", nType);
				oData.put("man", bHasAdditionalInfo?1:0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return oData;
		}
		
		@Override
		public String toString() {
			return getJson().toString();
		}
	}
}
