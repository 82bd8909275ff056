/*
 * Keeps a Mapsforge map view filled with Wi-Fi point markers for the squares currently in view. A
 * Timer task polls every 500 ms, turns the view's corner pixels into coordinates and, when the
 * corners or zoom change, calls onCameraChange. That method either steers the camera back inside
 * the SettingsCommon limits or passes the bounds to processNewPosition. processNewPosition wipes
 * all markers on a zoom change, then compares the visible square ids from Buratino.getFitSquares
 * with aShownSquares: it removes the markers of squares that left the view and loads newly visible
 * squares from the GeoManager archive. New squares get their markers built on the polling thread,
 * then added to the layers on the main thread through oHandler, which also records them as shown;
 * resume() starts polling and pause() stops it.
 */
package com.ixmeno.wifi.gui.map.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.utils.MapBitmapFactory;
import com.ixmeno.lib.utils.Buratino;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Square;
import com.ixmeno.wifi.gui.map.MapFragment;
import com.ixmeno.wifi.gui.map.MapsForgeMapFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.util.MapViewProjection;

public class GoogleMapGeoManager implements OnCameraChangeListener {

	/**
	 * Static, so every instance shares it: it maps each network marker's coordinates to its point
	 * ID key, and getSnippet searches it for the nearest entry.
	 */
	private static HashMap<LatLong, String> aSnippetMap = new HashMap<LatLong, String>();

	/**
	 * Only carried through getState/setState; 0 means nothing saved, and getState then omits the
	 * key.
	 */
	private int nSavedZoom = 0;

	private static boolean wifipoint;
	private GeoManager oGeoManager;
	/**
	 * Stored and restored as an ordinal index into EPointShowModes.
	 */
	private GeoManager.EPointShowModes eMode = GeoManager.EPointShowModes.SM_ALL;
	private Fragment oParent;
	/**
	 * Ids restored from a saved state; an id leaves this set when addSquaresToMap receives that
	 * square, and getState saves whatever is left.
	 */
	private volatile HashSet<String> aWaitingSquares = new HashSet<String>();
	// The main thread adds shown squares while the timer thread reads and clears them.
	private volatile Set<Square> aAskedSquares = Collections.newSetFromMap(new ConcurrentHashMap<Square, Boolean>());
	/**
	 * Replaced as a whole on each processNewPosition; addSquaresToMap draws a square only if its
	 * id is still in here.
	 */
	private volatile HashSet<String> aVisibleSquares = new HashSet<String>();
	/**
	 * Square id to square for every square whose markers were posted to the map; its key set is
	 * the "already shown" side of the diff in processNewPosition.
	 */
	private ConcurrentHashMap<String, Square> aShownSquares = new ConcurrentHashMap<String, Square>();
	private OnMarkerClickListener onMarkerClickListener;
	/**
	 * Copy of the polled zoom that onCameraChange raises by one when the view is too wide.
	 */
	private byte newZoom = -1;

	private LatLngBounds bounds;
	/**
	 * Bound to the activity's main looper so marker adding runs on the UI thread; it stays null if
	 * the constructor returns early.
	 */
	private Handler oHandler;
	private MapView oMap;
	private Timer oTimer;
	/**
	 * Last corners seen by the poller; a difference from the new corners triggers onCameraChange.
	 */
	private LatLong oldnortheast, oldsouthwest;
	/**
	 * Written by clearMap after every position processed and read both there and by the poller to
	 * detect zoom changes.
	 */
	private byte oldzoom;

	/**
	 * This is static and reassigned for every marker created. Every marker is created with offset 0
	 * and -height/2; the onTap overrides read their own.
	 */
	private volatile static Marker oMarker =  new Marker(null, null, 0, 0);
	/**
	 * Starts as an empty placeholder, so it is never null; redrawMyLocationPoint removes it from
	 * the layers before adding a fresh location marker.
	 */
	private static Marker lastKnownMarker =  new Marker(null, null, 0, 0);
	/**
	 * Converts the view's corner pixels to coordinates in the polling task.
	 */
	private MapViewProjection mapViewProjection;
	private Location currentLocation;
	private MapsForgeMapFragment mfFragment;
	private boolean clearFlag;
	/**
	 * Elapsed-realtime deadline set by setPause; while it lies in the future the poller skips
	 * processing, and 0 means no pause.
	 */
	private long nTsToProcessPosition;
	private LatLong oldAcceptableCoordinates;
	
	/**
	 * Allowed map area, used both to push the camera back in onCameraChange and by extremumCheck.
	 */
	private static double  MAX_NORTH = SettingsCommon.MAX_NORTH,
	                       MAX_SOUTH = SettingsCommon.MAX_SOUTH,
	                       MAX_WEST  = SettingsCommon.MAX_WEST,
	                       MAX_EAST  = SettingsCommon.MAX_EAST;

	/**
	 * The parent fragment is both the owner of the activity and the marker click listener. If the
	 * parent or its activity's main looper is missing, the constructor only logs, and oHandler,
	 * oMap and oGeoManager stay unset.
	 */
	public GoogleMapGeoManager(MapFragment oParent, MapView oMap, Bundle oState, boolean bStartAtInit) {
		this.oParent = oParent;
		if (this.oParent != null) {
			Activity parentActivity = this.oParent.getActivity();
			if (parentActivity != null && parentActivity.getMainLooper() != null) {
				oHandler = new Handler(oParent.getActivity().getMainLooper());

				this.oMap = oMap;
				onMarkerClickListener = oParent;
				
				mapViewProjection = new MapViewProjection(oMap);
				
				// The application context is used for the preferences and for GeoManager.
				Context oContext = oParent.getActivity().getApplicationContext();

				// setting the map params according to settings
				setMode(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(oContext).getString("com.ixmeno.wifi.preference.point_show_mode", "0")));

				oGeoManager = new GeoManager(oContext);
				// Returning false leaves the gesture to the MapView itself, so panning, zooming
				// and marker taps still work.
				oMap.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if(onMarkerClickListener!=null) {
							// A press reports a map click only while a click listener is set.
							// ACTION_UP calls isMapClicked with all flags false, which triggers
							// nothing.
							if(event.getAction() == MotionEvent.ACTION_DOWN) {
								isMapClicked(false, false, true);
							}
						}
					
						if (event.getAction() == MotionEvent.ACTION_UP) {
							isMapClicked(false, false, false);
						}
						return false;
					  }
					});
				
				// The state is restored before polling starts, so the first processed position
				// already uses the saved mode and waiting ids.
				if (oState != null) {
					setState(oState);
				}

				// Polling starts as soon as the manager is built when bStartAtInit is set, else at
				// resume(). Callers must call pause() to stop the timer thread.
				if (bStartAtInit)
					resume();
			} else {
				Log.e("parentActivity null in GoogleMapGeoManager constructor");
			}
		} else {
			Log.e("oParent null in GoogleMapGeoManager constructor");
		}
	}
	
	/**
	 * Runs on the Timer thread. The corners are rounded to two decimals (HALF_UP) before the limit
	 * checks, e.g. 55.7561 becomes 55.76. Each past* flag is set when a rounded edge lies strictly
	 * beyond its limit.
	 */
	@Override
	public void onCameraChange(byte zoom, LatLong northeast, LatLong southwest) {
		newZoom = zoom;

		boolean pastEast=false, pastWest=false, pastNorth=false, pastSouth=false;
		
		double roundedNorth = new BigDecimal(northeast.latitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
  	    double roundedEast = new BigDecimal(northeast.longitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
  	    double roundedSouth = new BigDecimal(southwest.latitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
		double roundedWest = new BigDecimal(southwest.longitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
		
		if (roundedSouth < MAX_SOUTH) {
			System.out.println("south max reached");
			pastSouth = true;
		}
		if (roundedWest < MAX_WEST) {
			pastWest = true;
			System.out.println("west max reached");
		}
		if (roundedEast > MAX_EAST) {
			System.out.println("east max reached");
			pastEast = true;
		}
		if (roundedNorth > MAX_NORTH) {
			System.out.println("north max reached");
			pastNorth = true;
		}


		// && binds tighter than ||, so this is true when the view spans the whole allowed latitude
		// range or the whole longitude range (limits included). Zooming in one level changes the
		// view, so the next poll runs again.
		if ((roundedNorth >= MAX_NORTH) && (roundedSouth <= MAX_SOUTH)  || (roundedEast >= MAX_EAST) && (roundedWest <= MAX_WEST)) {
			System.out.println("too low zoom,");
			Log.d("Too low zoom");
			newZoom++;
			oMap.getModel().mapViewPosition.setZoomLevel(newZoom);
		} else if (pastNorth) {
			// The new center is MAX_NORTH minus half the view height minus 0.0005, so the north
			// edge lands just under the limit. With a limit of 60, north 60.5 and south 59.5: (60
			// + 59.5 - 0.5 - 0.001) / 2 = 59.4995, which puts the north edge at 59.9995.
			double northernLatitudeDifference = northeast.latitude - MAX_NORTH;
			double newLatitude = (MAX_NORTH + southwest.latitude
					- northernLatitudeDifference - 0.001) / 2;
			double newLongtitude = (northeast.longitude + southwest.longitude) / 2;
			oMap.getModel().mapViewPosition.animateTo(new LatLong(newLatitude, newLongtitude));
		} else if (pastSouth) {
			// Mirror of the north case: the center becomes MAX_SOUTH plus half the height plus
			// 0.0005, so the south edge sits 0.0005 inside the limit.
			double southernLatitudeDifference = MAX_SOUTH - southwest.latitude;
			double newLatitude = (MAX_SOUTH + northeast.latitude + southernLatitudeDifference+ 0.001) / 2;
			double newLongtitude = (northeast.longitude + southwest.longitude) / 2;
			oMap.getModel().mapViewPosition.animateTo(new LatLong(newLatitude, newLongtitude));
		} else if (pastEast) {
			// The east edge lands 0.0005 west of MAX_EAST; latitude keeps the current center.
			double easternLongtitudeDifference = northeast.longitude - MAX_EAST;
			double newLatitude = (northeast.latitude + southwest.latitude) / 2;
			double newLongtitude = (MAX_EAST + southwest.longitude - easternLongtitudeDifference - 0.001) / 2;
			oMap.getModel().mapViewPosition.animateTo(new LatLong(newLatitude, newLongtitude));
		} else if (pastWest) {
			// The west edge lands 0.0005 east of MAX_WEST; latitude keeps the current center.
			double westernLongtitudeDifference = MAX_WEST - southwest.longitude;
			double newLatitude = (northeast.latitude + southwest.latitude) / 2;
			double newLongtitude = (MAX_WEST + northeast.longitude + westernLongtitudeDifference + 0.001) / 2;
			oMap.getModel().mapViewPosition.animateTo(new LatLong(newLatitude, newLongtitude));
		} else{
				
			Log.d("On Camera Change. South-west corner: " + southwest + " north-east corner: " + northeast+ " zoom: " + zoom);
			// The view is inside the limits: it is wrapped in LatLngBounds and the visible squares
			// are refreshed.
			if ((southwest != null) && (northeast != null)) {
				LatLng southwestLatLng = new LatLng(southwest.latitude,southwest.longitude);
				LatLng northeastLatLng = new LatLng(northeast.latitude,northeast.longitude);
				bounds = new LatLngBounds(southwestLatLng,northeastLatLng);
				processNewPosition(bounds, zoom);
			}
		}
	}

	// own methods
	public void pause() {
		// Purging drops the cancelled task, and clearing the field lets pause and resume be called
		// any number of times.
		if (oTimer != null) {
			oTimer.cancel();
			oTimer.purge();
			oTimer = null;
		}
	}

	public void resume() {
		// Any running timer is cancelled first, so at most one poller exists. The first poll runs
		// after 500 ms, then every 500 ms on the timer's own thread.
		if (oTimer != null) {
			oTimer.cancel();
			oTimer.purge();
			oTimer = null;
		}
		oTimer = new Timer();
		oTimer.schedule(new ChangeCamPositionDetector(), 500, 500);
	}

	public void setMode(int nNewMode) {
		// The value is an ordinal; one outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		eMode = GeoManager.EPointShowModes.values()[nNewMode];
	}

	public int getMode() {
		return eMode.ordinal();
	}

	public Bundle getState() {
		Bundle oState = new Bundle();

		// Zoom 0 means "not saved", so the key is left out and setState falls back to 3.
		if (nSavedZoom != 0)
			oState.putInt("map_zoom", nSavedZoom);
		oState.putInt("points_mode", this.eMode.ordinal());
		oState.putStringArray("geoman_waiting", this.aWaitingSquares.toArray(new String[aWaitingSquares.size()]));

		return oState;
	}

	public void setState(Bundle oState) {
		if (oState != null) {
			// Missing keys give zoom 3 and the first show mode.
			nSavedZoom = oState.getInt("map_zoom", 3);
			eMode = GeoManager.EPointShowModes.values()[oState.getInt("points_mode", 0)];
			// stored as a string array by getState()
			String[] aWaiting = oState.getStringArray("geoman_waiting");
			if (aWaiting != null) {
				// The restored ids are merged into the current waiting set, not swapped for it.
				aWaitingSquares.addAll(Arrays.asList(aWaiting));
			}
		}
	}

	private void processNewPosition(LatLngBounds oBounds, int nZoom) {
		Log.i("aShownSquares: " + aShownSquares.keySet() + " aWaitingSquares: " + aWaitingSquares.size() + " aVisibleSquares: " + aVisibleSquares.size());
	
		// clearMap must run before the diff. On a zoom change it strips the markers and empties
		// aAskedSquares and aShownSquares, so every visible square is added again.
		clearMap(nZoom);
		Log.d("marten zoom is"+nZoom);
		try {
			// currentLocation stays null until setCurrentLocation is called; the exception that
			// causes is caught and logged.
			redrawMyLocationPoint(currentLocation);				
		} catch (Exception e) {
			Log.e("AddPointsToMap error: " + e.toString());
		}

		// Squares are never computed finer than the archive layer: at zoom 15 with archive layer
		// 12, layer 12 squares are used.
		int nProcessZoom = Math.min(nZoom, oGeoManager.getArchiveLayer());

		aVisibleSquares = Buratino.getFitSquares(oBounds.northeast.longitude, oBounds.northeast.latitude, oBounds.southwest.longitude,oBounds.southwest.latitude, nProcessZoom);

		Log.i("marten visible set: " + aVisibleSquares);

		// The remove set starts as all shown ids and loses each one still visible, while visible
		// ids not yet shown go into the add set. Shown {A,B} and visible {B,C} give remove {A} and
		// add {C}.
		HashSet<String> aSetForRemove = new HashSet<String>(aShownSquares.keySet());
		HashSet<String> aSetForAdd = new HashSet<String>();

		for (final String sSquareId : aVisibleSquares) {
			if (!aShownSquares.containsKey(sSquareId)) {
				aSetForAdd.add(sSquareId);
				Log.i("marten Waiting set: " + sSquareId.toString());
			} else {
				aSetForRemove.remove(sSquareId);
			}
		}

		if (aSetForRemove.size() > 0) {
			for (String sSquareId : aSetForRemove) {
				Log.i("marten removed set: " + sSquareId.toString());
				clearMarkers(sSquareId);
			}
		}
		if (aSetForAdd.size() > 0) {
			// Squares come back from the archive and are posted to the UI thread; they count as
			// shown only once the posted block has run.
			addSquaresToMap(oGeoManager.getArchiveSquares(aSetForAdd), "FROM DATABASE");
		}
	}

	/**
	 * Acts only when the zoom differs from the last one processed. It removes every marker of the
	 * asked squares and nulls their tags so preparePointsForMap rebuilds them. oldzoom is updated
	 * whether or not anything was cleared.
	 */
	private synchronized void clearMap(int nZoom) {
		if (oMap != null && nZoom != oldzoom) {
			try {
				Log.i("Start clearing map");
	
				for (Square oSquare : aAskedSquares) {
					for (String sKey : oSquare.oPointsList) {
						Point oPoint = oSquare.oPoints.get(sKey);
	
						if (oPoint.oTag != null) {
							oMap.getLayerManager().getLayers().remove((Marker) oPoint.oTag);
							oPoint.oTag = null;
						}
					}
				}
				aAskedSquares.clear();
				aShownSquares.clear();
			} catch (Exception e) {
				Log.e("ClearMap Exception " + e.toString());
			}
		}
		oldzoom = (byte) nZoom;
	}

	/**
	 * Removes one square's markers and drops it from aShownSquares. An id with no entry ends in a
	 * caught NullPointerException that is logged.
	 */
	private void clearMarkers(String sSquareId) {
		Square oSquare;
		MapView oMap = this.oMap;
	
		try {
			if (oMap != null) {
				oSquare = aShownSquares.get(sSquareId);
				for (String sKey : oSquare.oPointsList) {
					Point oPoint = oSquare.oPoints.get(sKey);
			
					if (oPoint.oTag != null) {
						oMap.getLayerManager().getLayers().remove((Marker) oPoint.oTag);
						oPoint.oTag = null;
					}
				}
				aShownSquares.remove(sSquareId);
			}
		} catch (Exception e) {
			Log.e("ClearLayer Exception " + e.toString());
		}
	}

	private void addSquaresToMap(Square[] aSquares, String sComment) {
		for (final Square oSquare : aSquares) {
			// Each returned square leaves the waiting set, drawn or not.
			if (aWaitingSquares.contains(oSquare.sId)) {
				aWaitingSquares.remove(oSquare.sId);
				Log.i("marten remove from Waiting set: " + oSquare.sId.toString());
			}
			// A square is drawn only if it is still in view now; by this point aVisibleSquares
			// already holds the new position's ids.
			if (aVisibleSquares.contains(oSquare.sId)) {
				 Log.d(" ----- adding to map.");
				
				preparePointsForMap(oSquare); //prepares marker on each point
				addPointsToMap(oSquare); //adds markers to the map
			}
		}
	}
	
	/**
	 * Linear nearest-point search over every stored coordinate using LatLong.distance; on a tie
	 * the first entry found wins, and an empty map returns "".
	 */
	public String getSnippet(LatLong position) {
		double lastDistance = Double.MAX_VALUE; // getting max possible distance
		LatLong lastPosition = new LatLong(0,0);
		String snippet = "";
		for (Map.Entry<LatLong, String> entry : aSnippetMap.entrySet()) {
			if (position.distance(entry.getKey()) < lastDistance) {
				lastDistance = position.distance(entry.getKey());
				lastPosition = entry.getKey();
				snippet = aSnippetMap.get(lastPosition);
			}
		}
		return snippet;
	}

	/**
	 * Builds one marker per untagged point and stores it in the point's tag without adding it to
	 * the map. Nothing is built if the list is null or the fragment is detached.
	 */
	private synchronized void preparePointsForMap(final Square oSquare) {
		if (oSquare.oPointsList != null) {
			// The try wraps the whole loop, so one exception ends preparation for the rest of this
			// square.
			try {
				if (oParent.isAdded()) {
					MapBitmapFactory oMapBitmapFactory = MapBitmapFactory.getInstance(oParent.getResources());
					
					for (String sKey : oSquare.oPointsList) {
						Point oPoint = oSquare.oPoints.get(sKey);

						// A tag is set only while a marker exists for the point, so a tagged point
						// is left as it is.
						if (oPoint.oTag != null) {
							// Tag already exists - point may already be placed on map
							Log.e("Tag not Empty, may be point is already on map?");
							continue;
						}
						// Network points get a spot-type icon and a snippet entry; every other
						// point type gets a bubble sized by its count.
						if (oPoint.eType == Point.EPointType.PT_NETWORK) {
							Bitmap oNetworkBitmap = oMapBitmapFactory.getNetworkMapsForgeBitmap(oParent.getResources(), oPoint.oProfile.eSpotType, oPoint.nType,false);
							aSnippetMap.put(new LatLong(oPoint.fY, oPoint.fX), oPoint.oID.getKey());
								
							// A vertical offset of minus half the height lifts the bitmap so its
							// bottom edge rests on the point.
							oMarker =  new Marker(new LatLong(oPoint.fY, oPoint.fX), oNetworkBitmap, 0, -oNetworkBitmap.getHeight() / 2) {
							    @Override public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition,org.mapsforge.core.model.Point tapPoint) {
							    	// Hit test around the bitmap center with 10% extra margin. A
							    	// 40x60 bitmap accepts taps within 22 px horizontally and 33
							    	// px vertically; width/2 is integer division, so a width of 41
							    	// also gives 22. Returning true consumes the tap.
							    	double itemX = viewPosition.x + this.getHorizontalOffset();
									double itemY = viewPosition.y + this.getVerticalOffset();
									//  extra padding so its more clickable
									double hW = this.getBitmap().getWidth() / 2 * 1.1;
									double hH = this.getBitmap().getHeight() / 2 * 1.1;
									double diffX = Math.abs(itemX - tapPoint.x);
									double diffY = Math.abs(itemY - tapPoint.y);

									if(onMarkerClickListener!=null && diffX < hW && diffY < hH) {
								
										onMarkerClickListener.onMarkerClick(geoPoint, viewPosition, tapPoint);
										isMapClicked(true, false, false);
										return true;
									}
									return false;
							    }
							  };							
						} else {
							// Bubble markers use the same hit test but report onBubbleClick.
							Bitmap oBubbleBitmap = oMapBitmapFactory.getBulkImageMapsForgeBitmap(oParent.getResources(), oPoint.nCount);
							oMarker =  new Marker(new LatLong(oPoint.fY, oPoint.fX), oBubbleBitmap, 0, -oBubbleBitmap.getHeight() / 2) {
							    @Override public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition,org.mapsforge.core.model.Point tapPoint) {
							    	double itemX = viewPosition.x + this.getHorizontalOffset();
									double itemY = viewPosition.y + this.getVerticalOffset();
									//  extra padding so its more clickable
									double hW = this.getBitmap().getWidth() / 2 * 1.1;
									double hH = this.getBitmap().getHeight() / 2 * 1.1;
									double diffX = Math.abs(itemX - tapPoint.x);
									double diffY = Math.abs(itemY - tapPoint.y);

									if(onMarkerClickListener!=null && diffX < hW && diffY < hH) {
								
										onMarkerClickListener.onBubbleClick(geoPoint, viewPosition, tapPoint);
										isMapClicked(false, true, false);
										return true;
									}
									return false;
							    }
							  };							
						}

						oPoint.oTag = oMarker;
					}
				}
			} catch (Exception e) {
				// points that fail to prepare are skipped
			}
		}
	}
	
	/**
	 * Only a plain map press (map true, the other two false) reaches onMapClick; marker and bubble
	 * taps just log. Exceptions, such as a missing listener, are swallowed.
	 */
	private void isMapClicked(boolean marker, boolean bubble, boolean map) {
		Log.i("Marker: " + marker + " bubble: " + bubble + " isMapClick: " + map);
		try {
			if(!marker && !bubble && map ) {
				onMarkerClickListener.onMapClick();
		}} catch (Exception e) {
		
		}
	}

	private void addPointsToMap(final Square oSquare) {
		// Layer changes are posted to the main looper. The square is recorded in both sets only
		// after its markers are added, and only while the fragment is attached.
		oHandler.post(new Runnable() {
			@Override
			public void run() {
				if (oParent.isAdded()) {
					for (String sKey : oSquare.oPointsList) {
						try {
							Point oPoint = oSquare.oPoints.get(sKey);
							// Points whose preparation failed have no tag and are skipped.
							if (oPoint.oTag != null) {
								Marker oMarker = ((Marker) oPoint.oTag);
								if (oMap != null) {
									oMap.getLayerManager().getLayers().add(oMarker);
								}
							}
						} catch (Exception e) {
							Log.e("addPointsToMap exception " + e.toString());
						}
					}
					aShownSquares.put(oSquare.sId, oSquare);
					aAskedSquares.add(oSquare);
				
				}
			}
		});
	}

	/**
	 * Replaces the constructor's touch listener with one that reports every press, even without a
	 * listener. It collects all points at exactly this position, removes their markers and
	 * rebuilds the marker for the point at index position. The new marker is only stored in that
	 * point's tag; this method adds it to no layer, and an index out of range throws.
	 */
	public synchronized void reDrawMarkers(LatLong marker, int position) {
		// touch listener that reports map clicks on press only
		oMap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isMapClicked(false, false, true);
				}
				return false;
			}
		});

		List<Point> oListOfPoints = getPointFromPosition(marker);
	
		// removing points from map
		MapBitmapFactory oMapBitmapFactory = MapBitmapFactory.getInstance(oParent.getResources());
		for (Point p : oListOfPoints) {
			oMap.getLayerManager().getLayers().remove((Marker) p.oTag);
		}
		Point oPoint = oListOfPoints.get(position);

	
		if (oPoint.eType == Point.EPointType.PT_NETWORK) {
			Bitmap oNetworkBitmap = oMapBitmapFactory.getNetworkMapsForgeBitmap(oParent.getResources(), oPoint.oProfile.eSpotType, oPoint.nType, false);
			aSnippetMap.put(new LatLong(oPoint.fY, oPoint.fX), oPoint.oID.getKey());
		
				
			oMarker =  new Marker(new LatLong(oPoint.fY, oPoint.fX), oNetworkBitmap, 0, -oNetworkBitmap.getHeight() / 2) {
			    @Override public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition,org.mapsforge.core.model.Point tapPoint) {
			    	double itemX = viewPosition.x + this.getHorizontalOffset();
					double itemY = viewPosition.y + this.getVerticalOffset();
					//  extra padding so its more clickable
					double hW = this.getBitmap().getWidth() / 2 * 1.1;
					double hH = this.getBitmap().getHeight() / 2 * 1.1;
					double diffX = Math.abs(itemX - tapPoint.x);
					double diffY = Math.abs(itemY - tapPoint.y);

					if(onMarkerClickListener!=null && diffX < hW && diffY < hH) {
				
						onMarkerClickListener.onMarkerClick(geoPoint, viewPosition, tapPoint);
						isMapClicked(true, false, false);
						return true;
					}
					return false;
			    }
			  };							
		} else {
			Bitmap oBubbleBitmap = oMapBitmapFactory.getBulkImageMapsForgeBitmap(oParent.getResources(), oPoint.nCount);
			oMarker =  new Marker(new LatLong(oPoint.fY, oPoint.fX), oBubbleBitmap, 0, -oBubbleBitmap.getHeight() / 2) {
			    @Override public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition,org.mapsforge.core.model.Point tapPoint) {
			    	double itemX = viewPosition.x + this.getHorizontalOffset();
					double itemY = viewPosition.y + this.getVerticalOffset();
					//  extra padding so its more clickable
					double hW = this.getBitmap().getWidth() / 2 * 1.1;
					double hH = this.getBitmap().getHeight() / 2 * 1.1;
					double diffX = Math.abs(itemX - tapPoint.x);
					double diffY = Math.abs(itemY - tapPoint.y);

					if(onMarkerClickListener!=null && diffX < hW && diffY < hH) {
				
						onMarkerClickListener.onBubbleClick(geoPoint, viewPosition, tapPoint);
						isMapClicked(false, true, false);
						return true;
					}
					return false;
			    }
			  };							
		}

		oPoint.oTag = oMarker;
	}
	
	/**
	 * Returns the first shown point stored under the key, or null when no shown square holds it.
	 */
	public synchronized Point getPoint(String sKey) {
		try {
		for (String sSquareKey : aShownSquares.keySet()) {
			Square oSquare = aShownSquares.get(sSquareKey);
			if (oSquare != null) {
				if (oSquare.oPointsList.contains(sKey))
					return oSquare.oPoints.get(sKey);
			}
		}
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Matches positions by exact equality, keeps only points that currently have a marker, and
	 * lists each key once even if several squares contain it.
	 */
	public List<Point> getPointFromPosition(LatLong marker) {
		List<Point> oListOfPoints = new ArrayList<Point>();
		List<String> oListOfKeys = new ArrayList<String>();
		try {
			for (String sSquareKey : aShownSquares.keySet()) {
				Square oSquare = aShownSquares.get(sSquareKey);
				if (oSquare != null) {
					for (String sKey : oSquare.oPointsList) {
						Point p = oSquare.oPoints.get(sKey);
						if (p.oTag != null) {
							if (marker.equals(p.getPosition()) && !oListOfKeys.contains(sKey)) {
								oListOfPoints.add(p);
								oListOfKeys.add(sKey);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("Points list: " + oListOfPoints.size() + " Keys list: " + oListOfKeys.size());
		return oListOfPoints;
	}

	/**
	 * A null location throws; the new marker becomes lastKnownMarker so the next redraw can remove
	 * it.
	 */
	public void addMyLocationPoint(Location oLocation) throws Exception {
		MapBitmapFactory oMapBitmapFactory = MapBitmapFactory.getInstance(oParent.getResources());
		Bitmap oNetworkBitmap = oMapBitmapFactory.getCurrenPositionForgeBitmap(oParent.getResources(), false);
		Marker oMarker = new Marker(new LatLong(oLocation.getLatitude(),oLocation.getLongitude()), oNetworkBitmap, 0, -oNetworkBitmap.getHeight() / 2);
		lastKnownMarker = oMarker;
		oMap.getLayerManager().getLayers().add(oMarker); 
	}
	
	/**
	 * Both branches add a new marker; the non-null branch first removes the previous one.
	 */
	public void redrawMyLocationPoint(Location oLocation) {
		try {
			
			if (lastKnownMarker != null) {
				oMap.getLayerManager().getLayers().remove(lastKnownMarker);
				addMyLocationPoint(oLocation);
			} else{
				addMyLocationPoint(oLocation);
			}
		} catch (Exception e) {
			Log.e("redrawMyLocationPoint error: " + e.toString());
		}
	}
	
	public void setCurrentLocation(Location currlocation) {
		// A null fix is ignored, so the last known location is kept.
		if (currlocation != null) {
			currentLocation = currlocation;
		}
	}
	/**
	 * Returns true when the raw, unrounded location lies strictly outside any of the four limits.
	 */
	public boolean extremumCheck(Location oNewLocation) {
		boolean east = false, west = false, north = false, south = false;

		if (oNewLocation.getLatitude() < MAX_SOUTH) {
			System.out.println("south max reached");
			south = true;
		}
		if (oNewLocation.getLongitude() < MAX_WEST) {
			west = true;
			System.out.println("west max reached");
		}
		if (oNewLocation.getLongitude() > MAX_EAST) {
			System.out.println("east max reached");
			east = true;
		}
		if (oNewLocation.getLatitude() > MAX_NORTH) {
			System.out.println("north max reached");
			north = true;
		}

		if (south || north || west || east) {
			return true;
		} else {
			return false;
		}
	}
	
	public byte getCurrentZoomlevel() {
		return oMap.getModel().mapViewPosition.getZoomLevel();
	}

	public void setPause(long lDelayMS) {
		// setPause(2000) at elapsed time 10000 sets the deadline to 12000; polls before then do
		// nothing.
		nTsToProcessPosition = Dates.getElapsedRealtimeMillis() + lDelayMS;
	}
	
	/**
	 * Timer task that detects camera moves by polling. Pixel (width, 0) is the top-right corner
	 * and (0, height) the bottom-left.
	 */
	public class ChangeCamPositionDetector extends TimerTask {
		@Override
		public void run() {
			if (oMap != null && mapViewProjection != null) {
				LatLong northeast = mapViewProjection.fromPixels(oMap.getWidth(), 0);
				LatLong southwest = mapViewProjection.fromPixels(0, oMap.getHeight());
				byte zoom = oMap.getModel().mapViewPosition.getZoomLevel();
				
				if (northeast!= null && southwest != null) {
					// During a pause the old corners are not updated, so a move made meanwhile is
					// picked up on the first poll after the deadline.
					if (nTsToProcessPosition > 0 && Dates.getElapsedRealtimeMillis() < nTsToProcessPosition) {
						Log.i("waiting");
					} else {
						if (nTsToProcessPosition > 0) {
							Log.i("clearing");
							nTsToProcessPosition = 0;
						}
						
						// The old corners start null and equals(null) is false, so the first poll
						// always triggers. The zoom is compared with oldzoom, which clearMap
						// writes.
						if (!northeast.equals(oldnortheast) || !southwest.equals(oldsouthwest) || zoom != oldzoom) {
							oldnortheast = northeast;
							oldsouthwest = southwest;
							
							onCameraChange(zoom, northeast, southwest);
						}
					}
				} else {
					Log.e("weird data frompixels northeast==null || southwest == null");
				}
				
			}
		}
	}	

}
