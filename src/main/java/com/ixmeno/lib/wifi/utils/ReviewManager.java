/*
 * Reads and writes Wi-Fi point reviews by combining local database caches with requests to the
 * Wi-Fi server, built by PacketsWifi. Lookups answer at once from a cache. Server requests run
 * either on the caller's thread or on a background thread or executor. Reviews fetched in the
 * background go into the online cache and to a listener held by weak reference. Sending a review
 * uploads its images first.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.utils.ImageCache;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.wifi_new.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**Manager class, that operates with reviews: sends, gets, stores, etc.*/
public class ReviewManager
{
	/**
	 * The application context lets the manager outlive an activity; it is used to get the database
	 * singletons.
	 */
	private Context oContext;
	/**
	 * Stays null until setOnGetReviewsListener is called; callbacks are skipped while it is null
	 * or cleared.
	 */
	private WeakReference<OnGetReviewsListener> oGetReviewsListener	= null;

	public ReviewManager(Context oContext)
	{
		this.oContext = oContext.getApplicationContext();
		// getSpotTypeName indexes this array by enum ordinal, so its order must match
		// Point.EPointSpotType.
		oSpotTypeNames	= oContext.getResources().getStringArray(R.array.spottypes);
		sSpotTypeComment	= oContext.getResources().getString(R.string.reviews_my_spottype_unknw);
	}

	/** Always returns null; if it is time to request, starts a thread that requests the point profile from server*/
	public Review getLastReview(final Point oPoint)
	{
		if (oPoint.isTimeToRequest())
		{
			new Thread(new Runnable()
			{
			
				@Override
				public void run()
				{
					// The request runs on the new thread, not the caller's; a null response leaves
					// the message null.
					Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.prepareGetPointProfilePacket(oPoint));
					JSONObject oMessage = oResponce != null ? PacketsWifi.getMessage(oResponce.getAnswer(), 0) : null;

					if (oMessage != null)
					{
						if(oMessage.optString("a").equals("wifi profile"))
						{
						}
					}
				}
			
			}).start();
		}

		return null;
	}

	public String getSpotTypeName(Point.EPointSpotType eType)
	{
		// Ordinals past the end of the array give an empty string: with three names loaded,
		// ordinal 3 returns "".
		return (eType.ordinal()<oSpotTypeNames.length) ? oSpotTypeNames[eType.ordinal()] : "";
	}
	
	private String[] oSpotTypeNames;
	private	String	sSpotTypeComment;
	
	public String getSpotTypeNameWithComment(Point.EPointSpotType eType)
	{
		return (eType!=Point.EPointSpotType.PST_UNKNOWN) ? getSpotTypeName(eType) : sSpotTypeComment; 
	}

	public void updateMyReview(Review oReview)
	{
		// The singleton database is opened on demand, only when it is not already online.
		DbMyReviewCache oDb = DbMyReviewCache.getInstance(oContext);
		if (!oDb.isOnline())
		{
			oDb.open();
		}

		oDb.updateReview(oReview);
	}

	public void injectReview(Review oReview)
	{
		DbReviewOnlineCache oDb = DbReviewOnlineCache.getInstance(oContext);
		if (!oDb.isOnline())
		{
			oDb.open();
		}

		oDb.insertReview(oReview);
	}
	
	/**Get last my review to the specified point*/
	public Review getMyReview(final Point.NetID oNetID)
	{
		Review oRes	= null;

		try
		{
			DbMyReviewCache oDb	= DbMyReviewCache.getInstance(oContext);
			if(!oDb.isOnline())
				oDb.open();
			// Cache errors are caught, so the method still falls back to phone data and then the
			// server.
			oRes = oDb.getReadItem(oNetID.getKey());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if (oRes == null)
		{ //take from phone !
			oRes = new Review(oNetID).processMyReviewData(oContext);
		}

		// This call runs on the caller's thread. A review in the answer's first message replaces
		// the cached or phone-derived one.
		Responce oResponce	= ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.prepareGetMyReviewPacket(oNetID));
		if(oResponce != null)
		{
			JSONObject oMessage	= PacketsWifi.getMessage(oResponce.getAnswer(), 0);
			if(oMessage != null)
			{
				JSONObject oJReview	= oMessage.optJSONObject("review");
				if(oJReview != null)
				{
					Log.d("initiated my review by " + oMessage);
					oRes	= new Review(oJReview);
					//TODO: save server review to my review (if not forever empty)
				}
			}
		}

		return oRes;
	}
	
	
	/**Get my review to the specified network from the local cache*/
	public Review getMyReview(final Network network)
	{
		Review oRes	= null;

		try
		{
			DbMyReviewCache oDb	= DbMyReviewCache.getInstance(oContext);
			if(!oDb.isOnline())
				oDb.open();
			// Reads the cache only. The key joins SSID and BSSID with a colon; a miss or error
			// returns null.
			oRes = oDb.getReadItem(network.getSSID() + ":" + network.getBSSID());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return oRes;
	}

	public Review[] getReviews(final Point oPoint, boolean bArcMode, IExecutorActivity oExecutor)
	{
		IDbReviewsCache oDb = null;
		oDb = DbReviewArchiveCache.getInstance(oContext);
		Log.d("Using archive database. Size = " + oDb.getSize());
		oDb.open();
		// Archive reviews, read at once by point key, are the return value on every path.
		Review[] oReviews = oDb.getReadItems(oPoint.oID.getKey());
		Log.d("kestrel o Reviews " + oReviews + " " + oPoint.oID.getKey());
		if (bArcMode || oExecutor == null)
		{
			return oReviews;
		}
		oExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Thread.currentThread().setName("RevMan-getreviews");
				// Asks for up to MAX_REVIEWS_IN_PACKET reviews from timestamp 0. The results go to
				// the online cache and the listener, not to the caller.
				Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.prepareGetReviewsPacket(oPoint, 0, PacketsWifi.MAX_REVIEWS_IN_PACKET));
				JSONObject oMessage = oResponce != null ? PacketsWifi.getMessage(oResponce.getAnswer(), 0) : null;

				if (oMessage != null)
				{
					if (oMessage.optString("a").equals("wifi reviews") && !oMessage.isNull("reviews"))
					{
						try
						{
							JSONArray aRevArray = oMessage.getJSONArray("reviews");
							DbReviewOnlineCache oDb = DbReviewOnlineCache.getInstance(oContext);
							if (!oDb.isOnline())
							{
								oDb.open();
							}
							Review[] aReviews = new Review[aRevArray.length()];
							for(int i = 0; i < aRevArray.length(); i++)
							{
								aReviews[i] = new Review(aRevArray.getJSONObject(i));
								oDb.insertReview(aReviews[i]);
							}
							if(oGetReviewsListener != null && oGetReviewsListener.get() != null)
							{
								oGetReviewsListener.get().onGetReviews(oPoint.oID, aReviews);
							}
						} catch (Exception e)
						{
							// An error drops the rest of the batch. Reviews inserted before it
							// stay cached, and the listener is not called.
							e.printStackTrace();
						}
					}
	
				}
			}
		});
		return oReviews;
	}

	public void sendMyReview(Context oContext, Review oReview)
	{
		// Reviews already marked as sent are skipped, so repeat calls do nothing.
		if (!oReview.isSendToServer())
		{
			if (ImageCache.getPath() == null)
			{
				ImageCache.init(oContext);
			}
			String sPath = ImageCache.getPath();

			for (Image oImage : oReview.getFilesToTransmit())
			{
				// Each image is read from the cache directory as its full key plus ".png". A "file
				// upload res" reply swaps the local id for the server key; a failed upload keeps
				// the old key.
				Responce oResponce = ConnectionUnit.sendFilePost(SERVERS.SRV_WIFI, sPath + oImage.getFullKey() + ".png", oImage.getKey(), PacketsWifi.preparePostFilePacket(oImage).toString());
				if (oResponce != null)
				{
					JSONObject oMessage = PacketsWifi.getMessage(oResponce.getAnswer(), 0);
					if (oMessage != null)
					{
						if (oMessage.optString("a").equals("file upload res"))
						{
							oReview.replaceImageKey(oMessage.optString("id"), oMessage.optString("key"));
						}
					}
				}
			}

			// Posted only after all uploads, so the review JSON carries the replaced image keys.
			ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.preparePostMyReviewPacket(oReview));
			oReview.setSendToServer(true);
		}
	}
	
	public void setOnGetReviewsListener(OnGetReviewsListener oGetReviewsListener)
	{
		this.oGetReviewsListener	= new WeakReference<ReviewManager.OnGetReviewsListener>(oGetReviewsListener);
	}
	
	public static abstract class OnGetReviewsListener
	{
		/**
		 * Called from the executor's Runnable with the point id and the reviews just cached.
		 */
		public abstract void onGetReviews(Point.NetID mNetID, Review[] aReviews);
	}
}
