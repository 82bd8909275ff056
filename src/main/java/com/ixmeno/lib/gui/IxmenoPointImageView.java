/*
 * An ImageView that shows a point's map pin, chosen by the point's spot type and access type.
 */
package com.ixmeno.lib.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmeno.lib.gui.utils.MapBitmapFactory;
import com.ixmeno.lib.wifi.items.Point;

/**
 * Картинка точки: её пин с иконкой места; initByPoint можно звать не из UI-потока
 */
public class IxmenoPointImageView extends ImageView
{
	public IxmenoPointImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void initByPoint(Point oPoint)
	{
		// The bitmap is built on the calling thread, and only setImageBitmap is posted to the
		// view's UI thread.
		final Bitmap oBmp = MapBitmapFactory.getInstance(getResources()).getNetworkImage(oPoint.oProfile.eSpotType, oPoint.nType, false);
		post(new Runnable()
		{
			@Override
			public void run()
			{
				setImageBitmap(oBmp);
			}
		});
	}
}
