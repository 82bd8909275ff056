/*
 * Abstract base fragment that builds a Mapsforge map view, restores and saves its position through
 * shared preferences kept per concrete class, and releases everything when destroyed. onCreateView
 * runs a fixed order: preferences, map view, tile caches, layers, controls. Subclasses supply the
 * layout and view ids, the render theme, the caches and the layers through the abstract hooks.
 * onPause writes the map model into the preferences, and onDestroy tears down in reverse order and
 * then clears the shared graphic resource cache. The first position comes from the map file's
 * start position when one exists, otherwise from (0,0) at the default zoom.
 */
package com.ixmeno.wifi.gui.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.utils.SettingsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

public abstract class MapsForgeMapFragment extends GrandGoogleAnalyticsFragment
{
    protected MapView mapView;
    // Backed by the activity's shared preferences.
    protected PreferencesFacade preferencesFacade;
    /**
     * Filled by subclasses in createTileCaches; destroyTileCaches destroys each entry and empties
     * the list during onDestroy.
     */
    protected List<TileCache> tileCaches = new ArrayList<>();
    
    protected abstract int getLayoutId();
    protected abstract int getMapViewId();
    protected abstract String getMapFileName();
    protected abstract XmlRenderTheme getRenderTheme();
    protected abstract void createLayers();
    protected abstract void createTileCaches();
    
    protected void createControls() {}
    protected void destroyControls() {}
    
    protected void destroyLayers()
    {
        for (Layer layer : mapView.getLayerManager().getLayers())
        {
            mapView.getLayerManager().getLayers().remove(layer);
            layer.onDestroy();
        }
    }
    
    protected void destroyTileCaches()
    {
        for (TileCache tileCache : tileCaches)
            tileCache.destroy();
        tileCaches.clear();
    }
    
    protected byte getZoomLevelDefault()
    {
        return 12;
    }
    
    protected byte getZoomLevelMin()
    {
        return SettingsCommon.nMapMinZoom;
    }
    
    protected byte getZoomLevelMax()
    {
        return 24;
    }
    
    /**
     * preferencesFacade must already be set, because the model is initialised from it; the zoom
     * controls and the position model both get the same min and max bounds.
     */
    protected void createMapViews(View rootview)
    {
       mapView = getMapView(rootview);
       mapView.getModel().init(preferencesFacade);
       mapView.setClickable(true);
       mapView.getMapScaleBar().setVisible(true);
       mapView.setBuiltInZoomControls(hasZoomControls());
       mapView.getMapZoomControls().setZoomLevelMin(getZoomLevelMin());
       mapView.getMapZoomControls().setZoomLevelMax(getZoomLevelMax());
       initializePosition(mapView.getModel().mapViewPosition);
    }
    
    protected void destroyMapViews()
    {
        mapView.destroy();
    }
    
    protected MapPosition getDefaultInitialPosition()
    {
	    return new MapPosition(new LatLong(0, 0), getZoomLevelDefault());
    }
    
    /**
     * Opens the map file only to read its header and closes it before returning in every case
     * where it was opened. Example: a file with a start position but no start zoom gives that
     * position at zoom 12; a missing file gives (0,0) at getZoomLevelDefault().
     */
    protected MapPosition getInitialPosition()
    {
        MapPosition result;
    	MapDataStore mapFile = getMapFile();
    	if (mapFile != null && mapFile.startPosition() != null)
    	{
    		Byte startZoomLevel = mapFile.startZoomLevel();
            if (startZoomLevel == null)
                startZoomLevel = 12;
    		result = new MapPosition(mapFile.startPosition(), startZoomLevel);
    	}
    	else
    		result = getDefaultInitialPosition();
    	if (mapFile != null)
    		mapFile.close();
        return result;
    }
    
    protected File getMapFileDirectory()
    {
        return Environment.getExternalStorageDirectory();
    }
    
    /**
     * The path comes from SettingsCommon.sMapFileName, not from getMapFileDirectory or
     * getMapFileName; returns null when no file exists there, and getInitialPosition then falls
     * back to the default position.
     */
    protected MapDataStore getMapFile()
    {
        String filepath = SettingsCommon.sMapFileName;
        Log.d("MAP FilePath = " + filepath);
        File oFile = new File(filepath);
        MapDataStore result = null;
        if (oFile.exists())
            result = new MapFile(oFile);
	    return result;
    }
    
    protected float getScreenRatio()
    {
        return 1.0f;
    }
    
    protected boolean hasZoomControls()
    {
        return false;
    }
    
    /**
     * Used as the preference file name, so each concrete subclass keeps its own saved map
     * position.
     */
    protected String getPersistableId()
    {
        return this.getClass().getSimpleName();
    }
    
    /**
     * A saved position lying exactly at (0,0) is treated like no saved position and replaced; the
     * zoom bounds are applied after any reset.
     */
    protected MapViewPosition initializePosition(MapViewPosition mvp)
    {
        LatLong center = mvp.getCenter();

        // latitude and longitude are set to 0f when there was no previous position saved
        if (center.equals(new LatLong(0,0)))
            mvp.setMapPosition(getInitialPosition());
        
        mvp.setZoomLevelMax(getZoomLevelMax());
        mvp.setZoomLevelMin(getZoomLevelMin());
        return mvp;
    }
    
    protected void createSharedPreferences()
    {
        preferencesFacade = new AndroidPreferences(getActivity().getSharedPreferences(getPersistableId(), Context.MODE_PRIVATE));
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(getLayoutId(), container, false);
        
        // Order matters: the map model is initialised from the preferences, and tile caches exist
        // before createLayers so layers can use them.
        createSharedPreferences();
        createMapViews(rootview);
        createTileCaches();
        createLayers();
        createControls();
        
        return rootview;
       
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The model is first written into the facade, then save() commits the facade.
        mapView.getModel().save(preferencesFacade);
        preferencesFacade.save();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyControls();
        destroyLayers();
        destroyTileCaches();
        destroyMapViews();
        // Runs after the map view is destroyed, releasing the bitmaps that AndroidGraphicFactory
        // keeps in its shared cache.
        AndroidGraphicFactory.clearResourceMemoryCache();
    }
    
    
    protected void redrawLayers()
    {
        mapView.getLayerManager().redrawLayers();
    }
    
    /**
     * Does nothing until onCreateView has assigned mapView.
     */
    protected void goToLocation(LatLong latLong, byte zoomLevel)
    {
        if(mapView!=null){
            mapView.getModel().mapViewPosition.setCenter(latLong);
            mapView.getModel().mapViewPosition.setZoomLevel(zoomLevel);
        }
    }
    
    /**
     * Also stores the found view in the mapView field as a side effect.
     */
    private MapView getMapView(View rootview)
    {
        mapView = (MapView) rootview.findViewById(getMapViewId());
        return mapView;
    }
    
    protected MapView getMapView()
    {
        return mapView;
    }

    /**
     * Preference keys for tile cache settings; nothing in this class reads them.
     */
    public static final String SETTING_TILECACHE_PERSISTENCE = "tilecache_persistence";
    public static final String SETTING_TILECACHE_THREADING = "tilecache_threading";
    public static final String SETTING_TILECACHE_QUEUESIZE = "tilecache_queuesize";
}
