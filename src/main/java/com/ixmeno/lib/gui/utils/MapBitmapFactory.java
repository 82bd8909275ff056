/*
 * Builds marker bitmaps for a Wi-Fi map: "bulk" pins showing a count drawn over the pin_spots
 * image, and network pins made of a coloured background with a white spot-type icon centred on it.
 * A single shared instance is made by getInstance. Its constructor decodes the source bulk image
 * and reads the screen density. Each getter builds an Android Bitmap, then wraps it as a Google
 * Maps BitmapDescriptor, a Drawable or a mapsforge bitmap.
 */
package com.ixmeno.lib.gui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.ixmeno.lib.wifi.items.NetworkVisUtils;
import com.ixmeno.lib.wifi.items.Point.EPointSpotType;
import com.ixmeno.wifi_new.R;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class MapBitmapFactory {

	/**
	 * Holds 1.0 until the first instance is built, then the display density, which getNetworkImage
	 * uses to turn 12dp into pixels.
	 */
	public static float fScaleDensity 						= 1.0f;
	private static MapBitmapFactory oSelf					= null;
	/**
	 * Keyed by the rounded count, as getBulkImage looks it up.
	 */
	private SparseArray<Bitmap> oBulkBitmaps = new SparseArray<Bitmap>(300);
	/**
	 * Keyed by the composite index that getNetworkImage computes.
	 */
	private SparseArray<Bitmap> oNetBitmaps = new SparseArray<Bitmap>(300);
	private Resources oResources 							= null;
	/**
	 * Every bulk image takes this bitmap's width and height.
	 */
	private Bitmap					oSrcBulkBmp 			= null;
	private int						nBulkW, nBulkH; 
	
	/**
	 * Needs oResources to be set first, which the constructor does before calling it.
	 */
	private void initFields()
	{
		fScaleDensity = oResources.getDisplayMetrics().density;
		oSrcBulkBmp = BitmapFactory.decodeResource(oResources, R.drawable.pin_spots);
		nBulkW = oSrcBulkBmp.getWidth();
		nBulkH = oSrcBulkBmp.getHeight();
		
	}
	
	/**
	 * Only the Resources from the first call are kept; later calls return the same object and
	 * ignore their argument.
	 */
	public static MapBitmapFactory getInstance(Resources oResources)
	{
		if(oSelf == null)
			oSelf = new MapBitmapFactory(oResources);
		
		return oSelf;
	}
	
	public MapBitmapFactory(Resources oResources)
	{
		this.oResources = oResources;
		initFields();
	}
	
	public Bitmap getBulkImage(int nCount)
	{
		//больше 2000 - округляем до тысяч
		if(nCount > 2000)
		{
			// nCount/1000 is integer division, so counts are truncated to whole thousands: 2750
			// gives 2*1000 = 2000.
			nCount = Math.round(nCount/1000)*1000;
		}
		
		Bitmap oRes = oBulkBitmaps.get(nCount);
		if(oRes == null)
		{
			String s;
			// A count of exactly 2000 skips the rounding above but is still labelled "2K"; 1999 is
			// labelled "1999".
			if(nCount >= 2000)
				s = Integer.toString(Math.round(nCount/1000))+"K";
			else
				s = Integer.toString(nCount);
			
			oRes = Bitmap.createBitmap(nBulkW, nBulkH, Bitmap.Config.ARGB_8888);
			Canvas cs = new Canvas(oRes); 
			
			Paint oPaint = new Paint();
			// getDimension returns the size already converted to pixels.
			oPaint.setTextSize(oResources.getDimension(R.dimen.wifi_bubble_text)); //in pixels
			oPaint.setFakeBoldText(true);

			oPaint.setColor(oResources.getColor(R.color.dark_text));
            oPaint.setStyle(Paint.Style.FILL);
			
			// The pin background is drawn before the text so the label stays on top.
			cs.drawBitmap(oSrcBulkBmp, 0,0, null);
			
			// The width of "Y" stands in for the text height. For example, with nBulkH 60 and a
			// value of 20, the baseline is (60+20)/2 = 40, which roughly centres the glyphs
			// vertically.
			float fTextHeight = oPaint.measureText("Y");
			float fTextWidth = oPaint.measureText(s);
			float fTextX = (nBulkW - fTextWidth) / 2;
			float fTextY = (nBulkH + fTextHeight) / 2;
			cs.drawText(s, fTextX, fTextY, oPaint);
		}
		return oRes;
	}
	
	public BitmapDescriptor getBulkImageDescriptor(int nCount)
	{
		return BitmapDescriptorFactory.fromBitmap(getBulkImage(nCount));
	}

	public org.mapsforge.core.graphics.Bitmap getBulkImageMapsForgeBitmap(Resources oRes, int nCount)
	{
		Bitmap oBmp = getBulkImage(nCount);
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(oRes, oBmp));
	}
	
	/**
	 * A mutable width/height pair; set returns this so calls can be chained.
	 */
	public static class BmpSize
	{
		public int W;
		public int H;
		
		public BmpSize set(Bitmap oBmp)
		{
			H = oBmp.getHeight();
			W = oBmp.getWidth();
			return this;
		}
	}
	
	public Drawable getBulkImageDrawable(int nCount)
	{
		return new BitmapDrawable(oResources, getBulkImage(nCount));
	}
	
	/**
	 * @param eSpotType
	 * @param n_IconId: 0 - tZakrita, 1 - tOpen, 2 - ePrivate, 3 - tPay, 4 - tCorporateAccess, 5 - ePrivate
	 * @param bPressed
	 */
	public Bitmap getNetworkImage(EPointSpotType eSpotType, int n_IconId, boolean bPressed)
	{
		Bitmap oRes = null;
		// Icon id fills the tens, spot type ordinal the hundreds and pressed state the units.
		// Ordinal 2, icon 3, pressed gives 200+30+1 = 231. Keys stay distinct only while n_IconId
		// is 0..9.
		int nIndex = n_IconId * 10 + eSpotType.ordinal() * 100 + (bPressed ? 1 : 0);
		oRes = oNetBitmaps.get(nIndex);
		if(oRes == null)
		{
			// An unknown spot type gets a ready-made Wi-Fi pin. Icon 0 picks gray, 3 picks orange
			// and every other id picks green, the same rule as the background choice below.
			if(eSpotType == EPointSpotType.PST_UNKNOWN)
			{
				if(n_IconId == 0) 
				{
					oRes = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.pin_wi_fi_gray_pr : R.drawable.pin_wi_fi_gray_np);
				} else
				if(n_IconId == 3) 
				{
					oRes = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.pin_wi_fi_orange_pr : R.drawable.pin_wi_fi_orange_np);
				} else 
				{
					oRes = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.pin_wi_fi_green_pr : R.drawable.pin_wi_fi_green_np);
				}
			} else
			{
				//создадим большой битмап
				Bitmap oBgBitmap = null;
				
				//фон пина
				if(n_IconId == 0) 
				{
					oBgBitmap = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.pin_gray_pr : R.drawable.pin_gray_np);
				} else
				if(n_IconId == 3) 	//3 - tPay
				{
					oBgBitmap = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.pin_orange_pr : R.drawable.pin_orange_np);
				} else 
				{
					oBgBitmap = BitmapFactory.decodeResource(oResources, bPressed ? R.drawable.pin_green_pr : R.drawable.pin_green_np);
				}

				oRes = Bitmap.createBitmap(oBgBitmap.getWidth(),  
						oBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas oCanvas = new Canvas(oRes);
				Drawable draw = new BitmapDrawable(oResources, oBgBitmap);
				draw.setBounds(0, 0, oBgBitmap.getWidth() - 1, oBgBitmap.getHeight() - 1);
	            draw.draw(oCanvas);

				//рисуем иконку посередине (в гпрнице)
				int nWidth = oBgBitmap.getWidth();
				int nHeight = oBgBitmap.getHeight();
				
				// The icon is centred in the height left after removing 12dp from the bottom. For
				// height 60 at density 2, nH is 36, so a 20px icon spans 8 to 28.
				int nH = (int) (nHeight - 12.0f * fScaleDensity);
				
				//получим битмап иконки в белой заливке
				Bitmap oSpotBitmap = BitmapFactory.decodeResource(oResources, NetworkVisUtils.getSpotImageIdWhite(eSpotType));
				
				if(oSpotBitmap != null)
				{
					int nSpotW = oSpotBitmap.getWidth();
					int nSpotH = oSpotBitmap.getHeight();
					draw = new BitmapDrawable(oResources, oSpotBitmap);
					draw.setBounds((nWidth-nSpotW)/2, (nH-nSpotH)/2, (nWidth+nSpotW)/2, (nH+nSpotH)/2);
					draw.draw(oCanvas);
					// The icon has already been painted into oRes, so its own bitmap is released.
					oSpotBitmap.recycle();
				}
			}
		}
		
		return oRes;
	}
	
	public org.mapsforge.core.graphics.Bitmap getNetworkMapsForgeBitmap(Resources oRes, EPointSpotType eSpotType, int n_IconId, boolean bPressed)
	{
		Bitmap oBmp = getNetworkImage(eSpotType, n_IconId, bPressed);
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(oRes, oBmp));
	}
	
	public BitmapDescriptor getNetworkImageDescriptor(EPointSpotType eSpotType, int n_IconId, boolean bPressed)
	{
		Bitmap oBmp = getNetworkImage(eSpotType, n_IconId, bPressed);
		BitmapDescriptor oRes = BitmapDescriptorFactory.fromBitmap(oBmp);
		// The bitmap from getNetworkImage is recycled once the descriptor is made, so callers get
		// only the descriptor.
		oBmp.recycle();
		
		return oRes;
	}

	
	public Bitmap getCurrenPositionImage(Resources resources, boolean bPressed)
	{
		// Decodes a new bitmap on every call, using the instance's Resources rather than the
		// argument.
		return BitmapFactory.decodeResource(oResources, bPressed? R.drawable.seek_thumb_pressed : R.drawable.seek_thumb_normal);
	}
	
	public org.mapsforge.core.graphics.Bitmap getCurrenPositionForgeBitmap(Resources oRes, boolean bPressed)
	{
		Bitmap oBmp = getCurrenPositionImage(oRes, bPressed);
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(oRes, oBmp));
	}
}
