package com.ixmeno.lib.gui.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Files;

/**
 * Папка кэша картинок
 */
public class ImageCache
{
	/**
	 * Shared by all callers; stays null until init().
	 */
	private static String sPath = null;

	public static void init(Context oContext)
	{
		sPath = Files.getFilesPath(oContext, "images");
	}

	/**
	 * путь к папке картинок (с разделителем в конце) или null до init()
	 */
	public static String getPath()
	{
		return sPath;
	}
}
