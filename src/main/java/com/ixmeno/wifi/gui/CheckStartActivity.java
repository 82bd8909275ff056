/*
 * Startup screen that puts the map file and the offline point and review databases in place, then
 * opens the main map. onCreate decides whether anything needs installing. If nothing does, no
 * layout is set and onPostCreate goes straight to the map. Otherwise the steps run as a chain of
 * ExchangeCommander background tasks: map (only when missing), then points, then reviews. Each
 * step reports through Files.OnStatus callbacks that update its progress bar and label on the UI
 * thread. A points or reviews failure still moves the chain on, while a map copy error only shows
 * a toast.
 */
package com.ixmeno.wifi.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.lib.exchange.base.ExchangeCommander;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.net.URI;

public class CheckStartActivity extends Activity
{
	private ProgressBar oPbMap, oPbPnt, oPbRvs;
	private TextView oBtnUpdateMap, oBtnUpdatePnt, oBtnUpdateRvs;
	private boolean purchCheck;
	private File checkFile;
	private boolean toSkipActivity = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		EventCollector.createEventActivityOpen(ACTIVITIES.ACT_PORTAL);
		// True when the map exists and the no-ads purchase is set but the downloaded full points
		// file is absent, so the screen must run to fetch the full database.
		purchCheck = isMapExists() && SettingsCommon.bNoAdvPurchased && !isFullDbFileExist();
		// Example: map present, no purchase, geo DB ready gives purchCheck false and
		// toSkipActivity true, so no layout is shown.
		toSkipActivity = !purchCheck && isMapExists() && isDbDownloaded();
		if (!toSkipActivity)
		{
			setContentView(R.layout.activity_checkstart);
			
			oPbMap 			= (ProgressBar) findViewById(R.id.pb_map);
			oPbPnt	 		= (ProgressBar) findViewById(R.id.pb_points);
			oPbRvs	 		= (ProgressBar) findViewById(R.id.pb_reviews);
	
			oBtnUpdateMap 	= (TextView) findViewById(R.id.btn_map);
			oBtnUpdatePnt 	= (TextView) findViewById(R.id.btn_points);
			oBtnUpdateRvs 	= (TextView) findViewById(R.id.btn_reviews);
	
			// These views act only as status labels whose text changes from installing to
			// installed.
			oBtnUpdateMap.setEnabled(false);
			oBtnUpdatePnt.setEnabled(false);
			oBtnUpdateRvs.setEnabled(false);
			
	        
	        // With the map already present, the chain starts at points, so both databases are
	        // reinstalled.
	        if (!isMapExists())
	        	startCopyMap();
	        else
	        	startCopyPoints();
		}
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        // Navigation waits until onPostCreate; in the skip case findViewById was never called and
        // the views are null.
        if(toSkipActivity)
        	StartMapActivity();
    }
    
    private void startCopyMap()
	{
		ExchangeCommander.execute(new Runnable(){
			@Override
			public void run()
			{
				Files.OnStatus onStatus = new Files.OnStatus(){
					@Override
					public void onStart()
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								oBtnUpdateMap.setText(R.string.update_win_installing);
								oPbMap.setVisibility(View.VISIBLE);
							}});
					}
					@Override
					public void onProgress(long nPos, long nSize)
					{
						// Fraction of bytes done, for example 512 of 2048 gives 0.25, which
						// setProgress shows as 25.
						CheckStartActivity.this.setProgress(oPbMap, 1f * nPos / nSize);
					}
					@Override
					public void onFinish()
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								oBtnUpdateMap.setText(R.string.update_win_installed);
							}});
						// Called on the callback's thread; the next step queues its own background
						// task.
						startCopyPoints();
					}
					@Override
					public void onError(final String sReason)
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								Toast.makeText(getApplicationContext(), "ERROR:" + sReason, Toast.LENGTH_LONG).show();
							}});
					}
				};
				// The asset is "maps/" plus the file-name part of sMapFileName, and the
				// destination is the full sMapFileName path.
				Files.copyFileFromAssets(getApplicationContext(), "maps/" + Files.extractFileName(SettingsCommon.sMapFileName), SettingsCommon.sMapFileName, onStatus);
			}
		}, 0);
	}

    private void startCopyPoints()
	{
		ExchangeCommander.execute(new Runnable(){
			@Override
			public void run()
			{
				Files.OnStatus onStatus = new Files.OnStatus(){
					@Override
					public void onStart()
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								oBtnUpdatePnt.setText(R.string.update_win_installing);
								oPbPnt.setVisibility(View.VISIBLE);
							}});
					}
					@Override
					public void onProgress(long nPos, long nSize)
					{
						CheckStartActivity.this.setProgress(oPbPnt, 1f * nPos / nSize);
					}
					@Override
					public void onFinish()
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								oBtnUpdatePnt.setText(R.string.update_win_installed);
				    			startCopyReviews();
							}});
					}
					@Override
					public void onError(final String sReason)
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								Toast.makeText(getApplicationContext(), "ERROR:" + sReason, Toast.LENGTH_LONG).show();
								startCopyReviews();
							}});
					}
				};
				
				// The geo database is closed before its file is replaced and reopened below once
				// the copy or download call returns, all on this background thread.
				DbGeoArchiveCache.getInstance().close();
				// Free users get the bundled "<map file>_free_map.sql" asset. Purchasers download
				// the full archive into the external databases folder and extract it to the geo DB
				// path.
				if (!SettingsCommon.bNoAdvPurchased)
				{
					Files.copyFileFromAssets(getApplicationContext(), "maps/" + Files.extractFileName(SettingsCommon.sMapFileName) + "_free_map.sql", DbGeoArchiveCache.getPath(getApplicationContext()), onStatus);
				}
				else
				{
					try{
						// The URL is the server base plus "/" plus sMapName and the full-points
						// suffix, saved under that same name, which is the path isFullDbFileExist
						// checks.
						if(ConnectionUnit.getFileGet(
								new URI(SERVERS.SRV_WIFI_DB.get() +  "/" + SettingsCommon.sMapName + SettingsCommon.sMapPointsSuffix_full),
								Files.getExternalPath(getApplicationContext()) + "/databases/",
								SettingsCommon.sMapName + SettingsCommon.sMapPointsSuffix_full)){
							Files.extractDBFile(Files.getExternalPath(getApplicationContext())+ "/databases/" + SettingsCommon.sMapName + SettingsCommon.sMapPointsSuffix_full, DbGeoArchiveCache.getPath(getApplicationContext()), onStatus);
						}else{
							// The failure goes through the callback so that onError still moves on
							// to reviews.
							onStatus.onError("Download error");
						}
					}catch (Exception e){e.printStackTrace(); onStatus.onError(e.getLocalizedMessage());}
				}
				DbGeoArchiveCache.getInstance().open();
			}
		}, 0);
	}
    private void startCopyReviews()
	{
		ExchangeCommander.execute(new Runnable(){
			@Override
			public void run()
			{
				Files.OnStatus onStatus = new Files.OnStatus(){
					@Override
					public void onStart()
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								oBtnUpdateRvs.setText(R.string.update_win_installing);
								oPbRvs.setVisibility(View.VISIBLE);
							}});
					}
					@Override
					public void onProgress(long nPos, long nSize)
					{
						CheckStartActivity.this.setProgress(oPbRvs, 1f * nPos / nSize);
					}
					@Override
					public void onFinish()
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								oBtnUpdateRvs.setText(R.string.update_win_installed);
			    				// Reviews ending in success or error both lead to the map.
			    				StartMapActivity();
							}});
					}
					@Override
					public void onError(final String sReason)
					{
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								Toast.makeText(getApplicationContext(), "ERROR:" + sReason, Toast.LENGTH_LONG).show();
			    				StartMapActivity();
							}});
					}
				};

				// Same pattern as points, using the reviews database, the "_free_reviews.sql"
				// asset and the full-reviews suffix.
				DbReviewArchiveCache.getInstance(getApplicationContext()).close();
				if (!SettingsCommon.bNoAdvPurchased)
				{
					Files.copyFileFromAssets(getApplicationContext(), "maps/" + Files.extractFileName(SettingsCommon.sMapFileName) + "_free_reviews.sql", DbReviewArchiveCache.getPath(getApplicationContext()), onStatus);
				}
				else
				{
					try{
						if(ConnectionUnit.getFileGet(
								new URI(SERVERS.SRV_WIFI_DB.get() + "/" + SettingsCommon.sMapName + SettingsCommon.sMapReviewsSuffix_full),
								Files.getExternalPath(getApplicationContext()) + "/databases/",
								SettingsCommon.sMapName + SettingsCommon.sMapReviewsSuffix_full)){
							Files.extractDBFile(Files.getExternalPath(getApplicationContext())+ "/databases/" + SettingsCommon.sMapName + SettingsCommon.sMapReviewsSuffix_full, DbReviewArchiveCache.getPath(getApplicationContext()), onStatus);
						}else{
							onStatus.onError("Download error");
						}
					}catch (Exception e){e.printStackTrace(); onStatus.onError(e.getLocalizedMessage());}
				}
				DbReviewArchiveCache.getInstance(getApplicationContext()).open();
			}
		}, 0);
	}
	
	private boolean isMapExists()
	{
		return new File(SettingsCommon.sMapFileName).exists();
	}
	private boolean isDbDownloaded()
	{
		return DbGeoArchiveCache.getInstance().isReady();
	}
	

	private void StartMapActivity()
	{
		// When started with the boolean extra "child" set true, the map activity is not launched;
		// this screen only finishes and returns to its caller.
		if (( null == getIntent()) || (!getIntent().getBooleanExtra("child", false)))
		{
	        Intent oIkInet = new Intent(getApplicationContext(), MainMapActivity.class);
	        startActivity(oIkInet);
		}
        finish();
	}
	
	private void setProgress(final ProgressBar oPb, final float nPos)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				// Converts the 0..1 fraction to a 0..100 integer.
				oPb.setProgress((int) (100f * nPos));
			}});
	}
	
	// проверяет наличие скачанного файла полной базы точек
	private boolean isFullDbFileExist(){
		// Points at the external "databases" folder and the sMapName plus full-points suffix, the
		// same target the purchase download writes to.
		checkFile = new File(Files.getExternalPath(getApplicationContext()) + "/databases/", SettingsCommon.sMapName + SettingsCommon.sMapPointsSuffix_full);
		return checkFile.exists();
	}
}
