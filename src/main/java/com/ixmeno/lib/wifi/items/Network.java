/*
 * A plain holder for a connected Wi-Fi network.
 */
package com.ixmeno.lib.wifi.items;

/**
 * Сеть Wi-Fi, к которой подключен телефон
 */
public class Network
{
	private String sSSID;
	private String sBSSID;
	private int nType;
	private boolean bHasAdditionalInfo;

	public Network(String sSSID, String sBSSID, int nType, boolean bHasAdditionalInfo)
	{
		this.sSSID = sSSID;
		this.sBSSID = sBSSID;
		this.nType = nType;
		this.bHasAdditionalInfo = bHasAdditionalInfo;
	}

	public int getType()
	{
		return nType;
	}

	public String getKey()
	{
		// This uses the same "ssid:bssid" format as Point.NetID.getKey, so a network can be
		// matched to a map point by key.
		return sSSID + ":" + sBSSID;
	}

	public String getSSID()
	{
		return sSSID;
	}

	public String getBSSID()
	{
		return sBSSID;
	}

	public boolean getHasAdditionalInfo()
	{
		return bHasAdditionalInfo;
	}
}
