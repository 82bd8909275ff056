/*
 * Fixed list of server endpoints, each holding one base URL string built once in the constructor
 * and a flag for whether its HTTPS certificate counts as trusted.
 */
package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

/*
 * Перечисление адресов серверов
 */
public enum SERVERS {	
	//Основные
	SRV_COMMON				("http", 	"nz.server-one.example", 		8080, 	"api"),
	//Рекламные
	SRV_AD					("http", 	"ad.server-one.example", 		8080, 	"api"),
	SRV_AD_SPEC				("http", 	"ad.server-one.example", 		8080, 	"api"),
	SRV_AD_PIC				("http", 	"adv.server-one.example", 		8080, 	""),
	//WiFi
	SRV_WIFI				("http", 	"wifi.server-one.example", 	8080, 	"api"),
	SRV_WIFI_PIC			("http", 	"wifi.server-one.example", 	8080, 	"images"),
	SRV_WIFI_DB				("http", 	"wifi-ds.server-one.example", 	80, 	"city"),

	SRV_WADA_MARKET_VI		("https", 	"market-two.example", 		443, 	"api"),
	SRV_WADA_MARKET_ID		("https", 	"id.market-two.example", 	443, 	"api"),
	SRV_WADA_MARKET_PIC_VI	("http", 	"market-two.example", 		80, 	""),
	SRV_WADA_MARKET_PIC_ID	("http", 	"id.market-two.example", 	80, 	""),

	//Рекламные
	SRV_WADA_MARKET_AD		("https", 	"qc.ads-three.example", 			443, 	"mobile-sdk-api.php"),

	;
	private boolean bTrusted = true;		//признак того, что сертификат выдан доверенным издателем

	private final String url;
	
	SERVERS(String sScheme, String sAddr, int nPort, String sPath)				//конструктор с трастовым сертификатом 
	{
		url = String.format("%s://%s:%d/%s", sScheme, sAddr, nPort, sPath);
	}
	/**
	 * The only way to set bTrusted false; every constant above uses the four-argument form, so
	 * each reports true.
	 */
	SERVERS(String sScheme, String sAddr, int nPort, String sPath, boolean trustedSert)	//конструктор в случае нетрастового сертификата
	{
		this(sScheme, sAddr, nPort, sPath);
		bTrusted = trustedSert;
	}
	
	public boolean isHTTPS() {
		return !TextUtils.isEmpty(url) && url.startsWith("https:");
	}
	
	public boolean isHTTPS_Trusted()
	{
		return bTrusted;
	}
	
	public String get()
	{
		return url;
	}
	
	public String get(String sQuery)
	{
		// The query is appended after "?" exactly as given, with no encoding.
		return url+"?"+sQuery;
	}

}
