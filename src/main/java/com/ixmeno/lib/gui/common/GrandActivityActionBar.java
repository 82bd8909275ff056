package com.ixmeno.lib.gui.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifi_new.R;

/**
 * реализация activity для размещения фрагментов
 * - Drawer menu (боковое выезжающее меню)
 */
public abstract class GrandActivityActionBar extends GrandGoogleAnalyticsActivity
{
	
	//elements of the UI 
	private ListView 					aMenuList; 						// смежное меню (боковое слева), с помощью Menu стандартного класса он не показывается
	protected DrawerLayout				oDrawerLayout;	// панель с боковым меню и другими фрагментами
	private ActionBarDrawerToggle		oDrawerToggle;	// для гугл-стайл меню (в ActionBar)

	
	/**
	 * This flag is read in onCreate, so a subclass must have it set to true by the time onCreate
	 * runs for the home button to be shown and handled.
	 */
	protected boolean bHasParentActivity	= false; 	//если true - значит все эти функции в action bar активити есть
	protected boolean bHasDrawerMenu		= false; 	//если true - то в action bar есть элемент меню (три горизонтальные полоски). если false - то либо есть parentActivity - кнопка с ней, либо стандартное меню - 3 вертикальные точки, 

	protected boolean bHasCoins				= false;	// если есть иконка монет - то считаем, что нужно все допилить для работы с кошельками

	protected View 						oSelectedView		= null; /**текущая выбранная view (например, пункт меню)*/
	protected int						nSelectedPosition	= -1; 	/**текущая выбранная позиция (например, пункт меню)*/	

	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Orientation is locked first, before window and action bar setup.
		lockScreenOrientation(this);
		// Status bar colouring uses window APIs available only from API 21. The translucent flag
		// is cleared so that the colour shows.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.color_statusbar));
			
		}
		
		
		if(bHasParentActivity)		//возможно пробрасывать на родительское активити 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// The framework action bar is tried first. The support action bar is used only
				// when the framework one is null, or below Honeycomb.
				ActionBar actionBar = getActionBar(); 
				if (actionBar != null)
				{
					actionBar.setDisplayShowHomeEnabled(true);
				}
				else
				{
					android.support.v7.app.ActionBar supportActionBar = getSupportActionBar(); 
					if (supportActionBar != null) 
						supportActionBar.setDisplayShowHomeEnabled(true);
				}
			}
			else
			{
				android.support.v7.app.ActionBar actionBar = getSupportActionBar(); 
				if (actionBar != null) 
					actionBar.setDisplayShowHomeEnabled(true);
			}			
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(oDrawerToggle != null)
			oDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		boolean bRes = true;
		// Home is treated as Back only when a parent activity is declared. Otherwise the press
		// falls through to the drawer toggle or to super.
		if(bHasParentActivity && (item.getItemId() == android.R.id.home)) //нажатали на кнопку parentActivity
			onBackPressed();
		else if(oDrawerToggle!=null && oDrawerToggle.onOptionsItemSelected(item)) //нажатали на кнопку drawer меню (бургер)
    	{
			bRes = true;
    	}
		else
		{
			Log.d("ActionBar item selected "+item.getTitle());
			bRes = super.onOptionsItemSelected(item);		
		}
		return bRes;
	}
	
	/**
	 * тексты для меню
	 */
	protected String[] getMenuStrings()
	{
		// Returns null by default, meaning no drawer menu texts. Subclasses override this to
		// supply them.
		return null;
	}
	
	/**
	 * что делать при нажатии на пункт в стандартном побочном меню
	 */
	protected void onDrawerItemSelected(View view, int position)
	{
		//перепределить в дочерних классах
	}
	
	/**
	 * запретить поворот экрана
	 * @param activity Activity
	 */
	public static void lockScreenOrientation(Activity activity)
	{
        // планшет - альбомная ориентация, телефон - портретная
        if(activity.getResources().getBoolean(R.bool.isTablet)) {
            // Tablets are locked to landscape and phones to portrait. The return keeps the
            // portrait call from overriding the tablet choice.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * разрешить поворот экрана
	 * @param activity Activity
	 */
	public static void unlockScreenOrientation(Activity activity)
	{
		// UNSPECIFIED hands orientation back to the system, undoing lockScreenOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/** установить имя для заголовка (его видно только когда menu закрыто)
	 * @param strTitleName  имя для заголовка 
	 */
	public void setTitleName(String strTitleName)
	{
	}
	
   public final String getPath(Uri uri)
   {
	   String processing_path = null;
	   Cursor cursor;
	   String [] proj={MediaColumns.DATA};
	   int column_index; 
	   // From API 11 a CursorLoader is used. loadInBackground runs synchronously on the calling
	   // thread here.
	   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
	   {
		    CursorLoader cl = new CursorLoader(getBaseContext(),uri,proj,null,null,null); 		    
		    cursor=cl.loadInBackground();
		    column_index=cursor.getColumnIndex(MediaColumns.DATA);
		    // Returns null when the provider has no DATA column or no row for this uri.
		    if(column_index!=-1 && cursor.moveToFirst())
		    {
		    	processing_path=cursor.getString(column_index);
		    }			    	
	   	}
	   else
	   {
		    cursor=managedQuery(uri,proj,null,null,null);
		    column_index=cursor.getColumnIndex(MediaColumns.DATA);
		    if(column_index!=-1 && cursor.moveToFirst())
		    {
		    	processing_path=cursor.getString(column_index);
		    }
	   }
	   // The cursor is closed on both branches after the path is read.
	   cursor.close();
       return processing_path;
   }
   
   /**
    * An AsyncTask whose doInBackground does no work and returns null.
    */
   public class DoNothingAsyncTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
   
}
