/*
 * Hosts the map screen: a map fragment and a point-info fragment in their containers, a search
 * field and a my-location button. A point is selected through setCurrentPoint, which keeps it here
 * and passes it to both fragments. The button can be raised above the shown panel or put back
 * down. Reviews for the current point appear in a dialog whose list is filled at once from
 * ReviewManager and later by its listener, which hands results to the UI thread. Tasks requested
 * through IExecutorActivity go to ExchangeCommander.
 */
package com.ixmeno.wifi.gui.map;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmeno.lib.exchange.base.ExchangeCommander;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.common.IReviewManagerActivity;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.ReviewManager;
import com.ixmeno.wifi_new.R;

/**
 * Главный экран: карта, панель точки, поиск места и кнопка "где я"
 */
public class MainMapActivity extends GrandActivityActionBar implements IExecutorActivity, IReviewManagerActivity
{
	private MapFragment oMapFragment;
	private PointFragment oPointFragment;
	private View oBtnMyLocation;
	private Point oCurrentPoint;
	private ReviewManager oReviewManager;
	private ArrayAdapter<String> oReviewsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_map);
		oReviewManager = new ReviewManager(this);
		oReviewManager.setOnGetReviewsListener(oReviewsListener);

		// Fragments are added only on first creation. After recreation the fragment manager
		// restores them and they are found again by the tags "map" and "point", so those tags must
		// stay the same in both branches.
		if (savedInstanceState == null)
		{
			oMapFragment = new MapFragment();
			oPointFragment = new PointFragment();
			// The point panel starts hidden until a point is selected.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.map_container, oMapFragment, "map")
					.add(R.id.point_container, oPointFragment, "point")
					.hide(oPointFragment)
					.commit();
		}
		else
		{
			oMapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("map");
			oPointFragment = (PointFragment) getSupportFragmentManager().findFragmentByTag("point");
		}

		((EditText) findViewById(R.id.et_search)).setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any editor action searches for the field's current text, and returning true
				// consumes the event.
				oMapFragment.performSearch(v.getText().toString());
				return true;
			}
		});
		oBtnMyLocation = findViewById(R.id.btn_my_location);
		oBtnMyLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				oMapFragment.gotoMyPlacement();
			}
		});
	}

	@Override
	public void execute(Runnable oTask)
	{
		ExchangeCommander.execute(oTask, 0);
	}

	public void setCurrentPoint(Point oPoint)
	{
		// Kept here so openReviews knows which point to show.
		oCurrentPoint = oPoint;
		oMapFragment.setCurrentPoint(oPoint);
		oPointFragment.setCurrentPoint(oPoint);
	}

	public void showPointInfoPanel()
	{
		oPointFragment.show();
	}

	public void hidePointInfoPanel()
	{
		oPointFragment.hide();
	}

	public void moveMyLocFabUp()
	{
		// The height is read in a posted runnable so that a panel just shown has been laid out
		// first; read right away it could be stale or zero.
		final View oPanel = findViewById(R.id.point_container);
		oPanel.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Raises the button by the panel's height so the panel doesn't cover it.
				oBtnMyLocation.setTranslationY(-oPanel.getHeight());
			}
		});
	}

	public void moveMyLocFabDown()
	{
		oBtnMyLocation.setTranslationY(0);
	}

	//маршрутов нет (MapFragment.openRoutes пуст), кнопок маршрута тоже
	public void setupRoutesFabOnTheEdge()
	{
	}

	public void hideRoutesFab()
	{
	}

	public void hideClearRoutesFab()
	{
	}

	@Override
	public void openReviews()
	{
		// No point is selected, so there is nothing to show.
		if (oCurrentPoint == null)
			return;
		// A new adapter for each dialog; oReviewsListener adds later results to whichever adapter
		// is current.
		oReviewsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Reviews available now are added at once; more may arrive through oReviewsListener.
		addReviews(oReviewManager.getReviews(oCurrentPoint, false, this));
		new AlertDialog.Builder(this)
				.setTitle(oCurrentPoint.getName())
				.setAdapter(oReviewsAdapter, null)
				.show();
	}

	@Override
	public void openRoutes()
	{
		// The map fragment handles routes and is given the point panel.
		oMapFragment.openRoutes(oPointFragment);
	}

	private void addReviews(Review[] aReviews)
	{
		// A null array and null entries, such as those left by rows that failed to parse, are
		// skipped.
		if (aReviews != null)
			for (Review oReview : aReviews)
				if (oReview != null)
					oReviewsAdapter.add(oReview.toString());
	}

	private final ReviewManager.OnGetReviewsListener oReviewsListener = new ReviewManager.OnGetReviewsListener()
	{
		@Override
		public void onGetReviews(Point.NetID mNetID, final Review[] aReviews)
		{
			// The adapter backs a visible list, so results are added only on the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Results that come before any dialog has been opened are dropped.
					if (oReviewsAdapter != null)
						addReviews(aReviews);
				}
			});
		}
	};
}
