/*
 * Shows an offline mapsforge map from a bundled map file and asset render theme, with a geo
 * manager object owning markers, the user's position and filter mode, plus address search and a
 * route panel. onViewCreated hands route-panel setup to the activity's executor and polls until
 * the map view exists, then initMap builds the geo manager, which setFilter or getFilter may also
 * build on first use. Lifecycle calls pause and resume the manager, or record the wanted state in
 * a flag while it is absent, and start or stop GPS and network updates that feed the shared
 * myLocation. Search runs the platform Geocoder in an AsyncTask, then either jumps to the single
 * hit or offers a popup menu of hits with their distances.
 */
package com.ixmeno.wifi.gui.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.gui.MenuPopupWindow;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.wifi.gui.map.utils.GoogleMapGeoManager;
import com.ixmeno.wifi.gui.map.utils.OnMarkerClickListener;
import com.ixmeno.wifi_new.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class MapFragment extends MapsForgeMapFragment implements OnMarkerClickListener
{
	private MapView oMap;
	private Point oCurrentPoint;

	/**
	 * Shared with the lifecycle methods and the geo manager constructors in initMap, setFilter and
	 * getFilter, so a manager built late starts in the state the fragment is actually in.
	 */
	private boolean bResumeGeoManAtInit; 
	
	private View oRouteFrame;
	private View oRouteCarFrame;
	private View oRouteWalkFrame;
	private View oRouteWait;
	private View oRouteNo;
	
	private TextView oTvRouteName;
	private TextView oTvRouteCar;
	private TextView oTvRouteWalk;

	private boolean bFirstRefresh = true;
	
	private Polyline oLine1 = null;//Polyline
	private Polyline oLine2 = null;//Polyline
	private PolylineOptions oLineOp1 = null;//polylineOptions
	private PolylineOptions oLineOp2 = null;//polylineOptions
	
	private String sRouteCarText = "";
	private String sRouteWalkText = "";

	private Marker oSearchMarker = null;//Marker
	private MarkerOptions oSearchMarkerOptions;

	private SearchTask oSearchTask;

	/**
	 * Passed to the geo manager by reDrawMarkers together with mClickedIndex.
	 */
	private LatLong mClickedPosition;
	private int mClickedIndex;

	private GoogleMapGeoManager oGeoMan;

	private LocationManager locationmanager;//LocationManager
	/**
	 * Latest fix from locationlistener; stays null until the first update, and is what search
	 * distances and gotoMyPlacement use.
	 */
	private Location myLocation = null;

	private SharedPreferences sharedPreferences;

	public MapFragment()
	{
		// Stays false until onResume runs before initMap, then tells the geo manager constructor
		// to start in the resumed state; onPause clears it again.
		bResumeGeoManAtInit = false;
	}

	@Override
	public void onCreate(Bundle oState)
	{
	 	super.onCreate(oState);
	}

	@Override
	protected int getLayoutId()
	{
	  return R.layout.fragment_map;
	}

	@Override
	protected int getMapViewId()
	{
	  return R.id.osmapview;
	}

	@Override
	protected String getMapFileName()
	{
	  return "moscow.map";
	}
	  
	@Override
	protected XmlRenderTheme getRenderTheme()
	{
		AssetsRenderTheme theme = null;
		try
		{
	      theme = new AssetsRenderTheme(getActivity(), getRenderThemePrefix(), getRenderThemeFile(), new XmlRenderThemeMenuCallback() 
	      {
	          @Override
	          public Set<String> getCategories(XmlRenderThemeStyleMenu style) 
	          {
	            return null;
	          }
	      });
		}
		catch (IOException e)
		{
	      Log.e("Render theme failure " + e.toString());
	    }
	    return theme;
	}
	  
	protected String getRenderThemePrefix()
	{
		return "";
	}
	  
	protected String getRenderThemeFile()
	{
	  return "renderthemes/rendertheme-v4.xml";
	}

	@Override
	protected void createLayers()
	{
	    // Reads tileCaches.get(0), so createTileCaches must already have added its cache, or this
	    // throws an index error.
	    TileRendererLayer tileRendererLayer = AndroidUtil.createTileRendererLayer(tileCaches.get(0), 
	    		    mapView.getModel().mapViewPosition, getMapFile(), getRenderTheme(), false, true);
	    mapView.getLayerManager().getLayers().add(tileRendererLayer);
	}

	@Override
	protected void createTileCaches()
	{
	    boolean threaded = sharedPreferences.getBoolean("tilecache_threading", true);
	    int queueSize = Integer.parseInt(sharedPreferences.getString("tilecache_queuesize", "4"));
	    // Only this preference reaches the cache: when true (the default) rendered tiles are kept
	    // on storage between sessions.
	    boolean persistent = sharedPreferences.getBoolean("tilecache_persistence", true);
	    tileCaches.add(AndroidUtil.createTileCache(getActivity(), getPersistableId(), mapView.getModel().displayModel.getTileSize(), 
	        getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor(), persistent));
	}
	
	@Override
	protected void createSharedPreferences() 
	{
	    super.createSharedPreferences();
	    //for default preference
	    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    sharedPreferences.edit().clear();
	    // With readAgain set to true the XML defaults are read again on every call, filling keys
	    // that have no value yet without overwriting values already stored.
	    PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
	}

	@Override
	public void onViewCreated(View oRoot, final Bundle savedInstanceState) 
	{
		Log.d("ST: view created. initiating map fragment. savedInstanceState="+savedInstanceState);
		
	 	super.onViewCreated(oRoot, savedInstanceState);
	 	
	 	((IExecutorActivity)getActivity()).execute(new Runnable() {
			
			@Override
			public void run() {
				// Caches the route panel views; until this has run those fields are null, which is
				// why hideRoutes checks oRouteFrame.
				initRoutes();
				
			}
		});
  locationmanager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
  
  // Both scale buttons in the layout are hidden, so zooming is left to the map view's own
  // gestures.
  oRoot.findViewById(R.id.btn_scale_plus).setVisibility(View.GONE);
  oRoot.findViewById(R.id.btn_scale_minus).setVisibility(View.GONE);
  
  // poll until the map view exists, then initialize the map
  final Handler handler = new Handler();
  handler.postDelayed(new Runnable() 
  {
    @Override
    public void run() {
        if (getMapView() != null)
        {
        	initMap(savedInstanceState);
        	handler.removeCallbacksAndMessages(null);
        }
        else
            if (getActivity() != null && !getActivity().isFinishing())
            {
            	handler.postDelayed(this, 200);
            }
    }
  }, 100);
	}

	@SuppressLint("NewApi")
	public void performSearch(String sSearchString)
	{
		// The task takes myLocation as it is now; a fix arriving during the search does not change
		// its distances.
		oSearchTask = new SearchTask(myLocation, sSearchString);
		oSearchTask.execute();
	}

	protected void initRoutes()
	{
		final View oFragView = getView();
		
		oRouteFrame = oFragView.findViewById(R.id.frame_route);
		oRouteCarFrame = oFragView.findViewById(R.id.route_car_frame);
		oRouteWalkFrame = oFragView.findViewById(R.id.route_walk_frame);
		oRouteWait = oFragView.findViewById(R.id.tv_route_wait);
		oRouteNo = oFragView.findViewById(R.id.tv_route_no);
		
		oTvRouteName = (TextView)oFragView.findViewById(R.id.tv_route_name);
		oTvRouteCar = (TextView)oFragView.findViewById(R.id.tv_route_car);
		oTvRouteWalk = (TextView)oFragView.findViewById(R.id.tv_route_walk);
		
        oFragView.findViewById(R.id.btn_route_clear).setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
              // Clearing the route hands the bottom area back to the point info panel that
              // showRouteWaiting hides.
              hideRoutes();
              ((MainMapActivity)getActivity()).showPointInfoPanel();
            }});
	}

	protected void initMap(Bundle oState)
	{
		Bundle oGeoManState = null; 

		if (oState != null)
			oGeoManState = oState.getBundle("geo_man_state");
		
		// setFilter or getFilter may have built it already; setState below gives it the saved state.
		if (oGeoMan == null)
			oGeoMan = new GoogleMapGeoManager(this, getMapView(), oGeoManState, bResumeGeoManAtInit);

		setMyLocationReset();
		
		if (oState != null)
			setState(oState);
	}
	
	private void reDrawMarkers()
	{
		// Delegates to the geo manager with the last clicked position and index.
		oGeoMan.reDrawMarkers(mClickedPosition, mClickedIndex);
	}

	@Override
	public boolean onMarkerClick(LatLong geopoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint)
	{
		Log.d("OnMarkerClick "+geopoint+" viewPosition = "+viewPosition+" tapPoint = "+tapPoint);
		// Taps during a camera animation return false so they are not consumed and no point is
		// selected.
		if(mapView.getModel().mapViewPosition.animationInProgress())
			  return false;
		try
		{
            // The marker is resolved in two steps: its snippet is found from the tapped position,
            // then the point is looked up by that snippet.
            String sSnippet = oGeoMan.getSnippet(geopoint);
            Point oPoint = oGeoMan.getPoint(sSnippet);
            ((MainMapActivity)getActivity()).setCurrentPoint(oPoint);
		} catch(Exception e) {Log.e("onMarkerClick exception: "+e.toString());}

		// Returns true even when the lookup threw, so the tap is always consumed once the
		// animation check passes.
		return true;
	}

	@Override
	public boolean onBubbleClick(LatLong geopoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint)
	{
		if(mapView.getModel().mapViewPosition.animationInProgress())
		  return false;
		try
		{
		  ((MainMapActivity)getActivity()).setCurrentPoint(null);
		  int zoom = oGeoMan.getCurrentZoomlevel() + 1;
		  goToLocation(geopoint, (byte) zoom);
		} catch(Exception e) {Log.d("bubbleClick exception");}
		
		return true;
	}
	
	@Override
	public boolean onMapClick()
	{
	  try
	  {
	    ((MainMapActivity)getActivity()).setCurrentPoint(null);
	  } catch(Exception e) {Log.e("onMapClick exception");}
	  // Returns false after clearing the selection so the tap is not consumed by this listener.
	  return false;
	  
	}

	public void gotoPlacement(SearchResult oPlace)
	{
        // Only one search pin is shown at a time: the previous one is removed before the new
        // options are built.
        if (oSearchMarker != null)
        {
            try
            {
                oSearchMarker.remove();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The result is stored as marker options first; showSearchMarker turns their position and
        // icon resource into a mapsforge overlay.
        oSearchMarkerOptions = new MarkerOptions()
                .position(oPlace.oLatLng)
                .title(oPlace.sName)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_findlocation));

        showSearchMarker();
	}
	
	public void gotoMyPlacement()
	{
		gotoMyPlacement(16);
	}
	public void gotoMyPlacement(int zoom)
	{
		try 
		{
			// When myLocation is null the first test fails and the else branch calls extremumCheck
			// with null; any exception there or in the move ends in the null_location toast.
			if(myLocation != null && oGeoMan.extremumCheck(myLocation) == false)
			{
                // The geo manager is paused for 2000 before the move to the user's position.
                oGeoMan.setPause(2000);
                goToLocation(new LatLong(myLocation.getLatitude(), myLocation.getLongitude()) , (byte) zoom);
			}
			else if(oGeoMan.extremumCheck(myLocation))
				Toast.makeText(getActivity(), getString(R.string.out_of_range_location), Toast.LENGTH_SHORT).show();
		} 
		catch (Exception e) 
		{
			Log.e("gotoMyPlacement error: "+e.toString());
			Toast.makeText(getActivity(), getString(R.string.null_location), Toast.LENGTH_SHORT).show();
		}
	}


	//Проверка сервисов геолокации
	private void locationCheckEnabled(View v)
	{
		if( locationmanager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && locationmanager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))
		{
		}
	}

	private void gotoPointLocation(String sPointName)
	{
	}
	
	private void startGPSSettingsActivity()
	{
	  // Opens the system screen for choosing location sources.
	  Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	  startActivity(intent);	
	}
	
	@Override 
	public void onPause() 
	{
		// The geo manager is paused before super.onPause; if it does not exist yet the flag is
		// cleared so a manager built later starts paused.
		if(oGeoMan != null)
			oGeoMan.pause();			
		else
		    bResumeGeoManAtInit = false;
	    
		super.onPause();

	  try{
	    // Stops both providers registered in onResume; a failure here is only logged.
	    locationmanager.removeUpdates(locationlistener);
	  }
	  catch(Exception e){Log.e("onPause exception: "+e.toString());}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The geo manager may not exist yet because initMap runs from the delayed poll after
		// onResume. The flag, cleared again by onPause, makes the manager start resumed when it is
		// finally built.
		if(oGeoMan != null)
			oGeoMan.resume();			
		else 
		    bResumeGeoManAtInit = true;

		try
		{
		  // Both providers share one listener with at least 500 ms and 10 m between updates, so
		  // fixes from GPS and network interleave and the latest one wins.
		  locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, locationlistener);
          locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 10, locationlistener);
		} catch (Exception e) {Log.e("onResume Exeption " + e.toString());}
	}
	
	public LocationListener locationlistener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location) 
		{
			try 
			{
			    // myLocation is stored before the geo manager is touched, so it is kept even when
			    // the manager does not exist yet and the following calls throw and are logged.
			    myLocation = location;
			    oGeoMan.setCurrentLocation(location);
			    oGeoMan.redrawMyLocationPoint(location);

			} catch (Exception e) {Log.e("onLocationChanged error: "+e.toString());}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
	      try 
          {
	        // Whichever provider was enabled, the last known network fix is used to seed the
	        // manager and to add the position marker.
	        oGeoMan.setCurrentLocation(locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
	        oGeoMan.addMyLocationPoint(locationmanager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
          } 
	      catch (Exception e){Log.e("onProviderEnabled error: "+e.toString());}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle oState) 
	{
		Log.i("save instance state");
		if (oGeoMan != null)
		{
			// Only the geo manager's state is saved; with no manager nothing is written under this
			// key.
			oState.putBundle("geo_man_state", oGeoMan.getState());
		}
		super.onSaveInstanceState(oState);
	}

	public void setState(Bundle oState) 
	{
		try
		{
			// Applies saved state to an existing manager; any exception, including a missing
			// manager, is swallowed.
			if (oState.containsKey("geo_man_state"))
				oGeoMan.setState(oState.getBundle("geo_man_state"));
		} 
		catch (Exception e){}				 
	}

	private void setMyLocationReset()
	{

	}
	
	public void openRoutes(PointFragment fragment)
	{
	}

	private void showRouteWaiting()
	{
		((MainMapActivity)getActivity()).hidePointInfoPanel();
		
		// Waiting state: the frame and its wait view are shown while the car, walk and no-route
		// views are hidden.
		oRouteFrame.setVisibility(View.VISIBLE);
		oRouteWait.setVisibility(View.VISIBLE);
		oRouteCarFrame.setVisibility(View.GONE);
		oRouteWalkFrame.setVisibility(View.GONE);
		oRouteNo.setVisibility(View.GONE);
	}

	
	public void hideRoutes()
	{
		// Each polyline is removed from the map and both it and its options are nulled, so a later
		// route starts from nothing.
		if (oLine1 != null)
		{
		  oLine1.remove();
		  oLine1 = null;
		  oLineOp1 = null;
		}
		
		if (oLine2 != null)
		{
		  oLine2.remove();
		  oLine2 = null;
		  oLineOp2 = null;
		}

		if (oRouteFrame != null)
		  oRouteFrame.setVisibility(View.GONE);
	}
	
	public void showRoutes()
	{
	}
	public void showSearchMarker()
	{
		// The stored options are converted to mapsforge types: the position becomes a LatLong and
		// the icon resource becomes a graphics bitmap.
		LatLong oPos = new LatLong(oSearchMarkerOptions.getPosition().latitude, oSearchMarkerOptions.getPosition().longitude);
		org.mapsforge.core.graphics.Bitmap oBmp = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(oSearchMarkerOptions.getIcon().getResourceId()));
		// The vertical offset of minus half the bitmap height lifts the image so its bottom edge,
		// the pin tip, sits on the position rather than its centre.
		final org.mapsforge.map.layer.overlay.Marker oPin = new org.mapsforge.map.layer.overlay.Marker(oPos, oBmp, 0, -oBmp.getHeight() / 2);
		mapView.getLayerManager().getLayers().add(oPin);
		// The wrapper holds a callback that takes the overlay pin off the layer list, which lets
		// gotoPlacement remove the previous pin.
		oSearchMarker = new Marker(new Runnable()
		{
			@Override
			public void run()
			{
				mapView.getLayerManager().getLayers().remove(oPin);
			}
		});
		// Centres the map on the result at zoom level 16.
		goToLocation(oPos, (byte) 16);
	}

	public void setCurrentPoint(Point oPoint)
	{
		oCurrentPoint = oPoint;
		// Clearing the selected point also clears any drawn route and hides the route frame.
		if (oPoint == null)
			hideRoutes();
	}
	

	/**
	 * Forwards the filter mode to the geo manager, building it without saved state first if
	 * needed; if that build throws, the mode is silently not applied.
	 */
	public void setFilter(int nFilterVal)
	{
		if (oGeoMan != null)
			oGeoMan.setMode(nFilterVal);
		else
			try 
			{
				oGeoMan = new GoogleMapGeoManager(this, getMapView(), null, bResumeGeoManAtInit);
				oGeoMan.setMode(nFilterVal);
			} catch (Exception e) {}	
	}

	public int getFilter()
	{
		// Falls back to 0 when the manager cannot be built, since the exception is swallowed.
		int nRet = 0;
		if (oGeoMan != null)
			nRet = oGeoMan.getMode();
		else
			try 
			{
				oGeoMan = new GoogleMapGeoManager(this, getMapView(), null, bResumeGeoManAtInit);
				nRet = oGeoMan.getMode();
			} catch (Exception e) {}	
		
		return nRet;
	}

	public class SearchResult
	{
	    String sName;
	    LatLng oLatLng;
	    /**
	     * Metres from the user's position; stays 0 when no fix was known at search time.
	     */
	    float fDist;

	    public SearchResult(Address oAddr, Location oCurLoc)
	    {
	        Location oLoc = new Location("");
	        oLoc.setLatitude(oAddr.getLatitude());
	        oLoc.setLongitude(oAddr.getLongitude());
	        if (oCurLoc != null)
	            fDist = oCurLoc.distanceTo(oLoc);
	        
	        oLatLng = new LatLng(oAddr.getLatitude(), oAddr.getLongitude());
	        sName = "";
	        // Address lines are joined with a separator and the leading one removed, e.g. lines A
	        // and B give ", A, B" and then "A, B"; with no lines the name stays empty.
	        for (int i=0; i<=oAddr.getMaxAddressLineIndex(); i++)
	        {
	            sName += ", " + oAddr.getAddressLine(i);
	        }
	        if (!TextUtils.isEmpty(sName))
	            sName = sName.substring(2);
	    }

        @Override
        public String toString()
        {
            return sName + ", distance: "+ fDist+", location:"+oLatLng;
        }
	    
	}

	private class SearchTask extends AsyncTask <Void, Void, List<SearchResult>>
	{
	    private Location oCurLoc;
	    private String sSearchString;

	    public SearchTask(Location myLocation, String sSearchString)
	    {
	        oCurLoc = myLocation;
	        this.sSearchString = sSearchString;
	        Log.d("MyLocation is:" + myLocation);
	    }

	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @Override
	    protected void onCancelled(List<SearchResult> result)
	    {
	        Log.d("Searching for ONCANCELLED ");
	        // The base method forwards to the no-argument onCancelled, which does nothing here.
	        super.onCancelled(result);
	    }
	    
	    @Override
	    protected void onCancelled()
	    {
	    }
	    
	    @Override
	    protected List<SearchResult> doInBackground(Void... params)
	    {
	        Log.d("Searching for " + sSearchString);
			// An analytics event with the query is sent only when the common setting enables it.
			if (SettingsCommon.bUseGoogleAnalytics)
				EventCollector.createGAEvent("search", "google maps search", sSearchString, 1l);
	        Geocoder oCoder = new Geocoder(getActivity());
            List<SearchResult> oList = new ArrayList<MapFragment.SearchResult>();
	        try
	        {
                // The geocoder is asked for at most 10 matches; results without both latitude and
                // longitude are dropped.
                List<Address> oAddrs = oCoder.getFromLocationName(sSearchString, 10);
                for (Address oAddr : oAddrs)
                {
                    if (oAddr.hasLatitude() && oAddr.hasLongitude())
                    {
                        oList.add(new SearchResult(oAddr, oCurLoc));
                        Log.d("ADDRESS: "+oAddr);
                    }
                }
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();

	            if (getActivity() != null)
	            {
	                getActivity().runOnUiThread(new Runnable()
	                {
	                    @Override
	                    public void run()
	                    {
	                        // A toast cannot be shown from the background thread, so it is posted
	                        // to the UI thread, and only while the fragment is still attached.
	                        Toast.makeText(getActivity(), getString(R.string.map_search_torestart), Toast.LENGTH_LONG).show();
	                    }
	                });
	            }
	            // Null marks a failed lookup, so onPostExecute returns without a second message;
	            // an empty list instead means no match.
	            return null;
	        }

	        return oList;
	    }
	    
	    @Override
	    protected void onPostExecute(final List<SearchResult> oList)
	    {
	        if (oList == null)
                return;

            if (oList.size() == 0)
            {
                Toast.makeText(getActivity(), getString(R.string.map_search_noresult_), Toast.LENGTH_LONG).show();
                return;
            }
            for (SearchResult oItem : oList)
            {
                Log.d("GOT SEARCH RESULT: "+oItem);
            }

            // A single match moves the map straight to it without showing a menu.
            if (oList.size() == 1)
            {
                gotoPlacement(oList.get(0));
                return;
            }

            String[] oMenu = new String[oList.size()];
            String[] oMenuDist = new String[oList.size()];
            int[] oIds = new int[oList.size()];

            for (int i=0; i<oList.size(); i++)
            {
                // Each menu id is the result's index in oList, which the click handler reads back
                // from the item view's tag.
                oIds[i] = i;
                oMenu[i] = oList.get(i).sName;
                float fDist = oList.get(i).fDist;
                // Over 1000 m the distance is whole kilometres by integer division, e.g. 2345
                // rounds to 23, divided by 10 gives 2km; otherwise it is rounded to 10 m, e.g. 456
                // gives 460m, and exactly 1000 shows as 1000m.
                oMenuDist[i] = fDist>1000 ? (Math.round(fDist/100)/10)+"km" : (Math.round(fDist/10)*10)+"m";
            }

            final MenuPopupWindow oMenuWindow = new MenuPopupWindow(getActivity(), R.layout.menu_common, R.layout.menu_item_search,
                    oMenu, oMenuDist, oIds, -1);
            oMenuWindow.setOnClick(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int nId = ((Integer)v.getTag()).intValue();
                    Log.d("SELECTED ITEM "+nId);
                    gotoPlacement(oList.get(nId));
                }
            });

            // The menu is anchored to the fake action bar card so it matches its width and opens
            // at the top right.
            View oAnchorView = getActivity().findViewById(R.id.cardview_fakeactionbar);
            oMenuWindow.setWidth(oAnchorView.getWidth());
            oMenuWindow.setWindowLayoutMode(oAnchorView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            oMenuWindow.showAtLocation(oAnchorView, Gravity.RIGHT | Gravity.TOP, 0, 0);
            oMenuWindow.setClippingEnabled(true);
            oMenuWindow.setOutsideTouchable(true);
            oMenuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            oMenuWindow.setFocusable(true);
            // Passing -1 for width and height keeps the current size while re-applying the
            // settings made after showAtLocation.
            oMenuWindow.update(oAnchorView, -1, -1);
	    }
	}

	
}
