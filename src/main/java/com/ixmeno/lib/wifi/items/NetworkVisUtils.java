/*
 * Maps a point's spot type and access type to resource ids, with a fallback resource for values
 * not listed.
 */
package com.ixmeno.lib.wifi.items;

import com.ixmeno.wifi_new.R;

/**
 * Картинки и описания точек
 */
public class NetworkVisUtils
{
	/**
	 * белая иконка типа места
	 */
	public static int getSpotImageIdWhite(Point.EPointSpotType eSpotType)
	{
		// PST_UNKNOWN and any other unlisted type get the "unknown" icon.
		switch (eSpotType)
		{
		case PST_CAFE:
			return R.drawable.spot_white_cafe;
		case PST_HOTEL:
			return R.drawable.spot_white_hotel;
		case PST_SHOP:
			return R.drawable.spot_white_shop;
		case PST_TRANSPORT:
			return R.drawable.spot_white_transport;
		default:
			return R.drawable.spot_white_unknown;
		}
	}

	/**
	 * строка, описывающая тип доступа точки
	 */
	public static int getDescriptionRes(Point oPoint)
	{
		// Types 2 and 5 share the private text. 0 and any value not listed here fall to "closed".
		switch (oPoint.nType)
		{
		case 1:
			return R.string.point_desc_open;
		case 2:
		case 5:
			return R.string.point_desc_private;
		case 3:
			return R.string.point_desc_pay;
		case 4:
			return R.string.point_desc_corporate;
		default:
			return R.string.point_desc_closed;
		}
	}
}
