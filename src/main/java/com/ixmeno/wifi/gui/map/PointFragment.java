/*
 * Shows the details of one selected map point: its name, a colour-coded summary and, when the
 * point has an address, an address/reviews block and a photo view that are attached or detached on
 * each update. setCurrentPoint shows or hides the fragment through a transaction and then fills
 * the views. The current point is written into the saved state as a bundle; after recreation it is
 * rebuilt through the activity's executor and applied on the UI thread. Clicks on reviews and
 * routes go to the host activity, which must implement IExecutorActivity and
 * IReviewManagerActivity.
 */
package com.ixmeno.wifi.gui.map;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.IxmenoPointImageView;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.common.IReviewManagerActivity;
import com.ixmeno.lib.wifi.items.NetworkVisUtils;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.wifi_new.R;

public class PointFragment extends GrandGoogleAnalyticsFragment
{
    /**
     * Volatile because init assigns it on the executor while initByPoint reads it on the UI
     * thread; oCurrentPoint is shared the other way round.
     */
    private volatile IxmenoPointImageView oImage;
    private volatile Point oCurrentPoint;

    private TextView oTvName;
    private TextView oTvSummary;

    /**
     * Address and reviews block, attached to innerLayout only while the point has an address.
     */
    private LinearLayout oTvAddress;
    /**
     * Holds the point image view; attached to oLayoutForPhoto only while the point has an address.
     */
    private LinearLayout oViewImage;

    private LinearLayout innerLayout;
    private LinearLayout oLayoutForPhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("ST: creating view for point fragment. savedInstanceState=" + savedInstanceState);
        View oRootView = inflater.inflate(R.layout.fragment_map_point_info, container, false);

        oTvName = (TextView) oRootView.findViewById(R.id.tv_ssid_pointfrag);
        oTvSummary = (TextView) oRootView.findViewById(R.id.tv_summary_pointfrag);

        innerLayout = (LinearLayout) oRootView.findViewById(R.id.content_layout);
        oLayoutForPhoto = (LinearLayout) oRootView.findViewById(R.id.layout_for_image);

        // Inflated without a parent so initByPoint can attach and detach them freely.
        oTvAddress = (LinearLayout) inflater.inflate(R.layout.frag_tv_address_reviews_btn, null, false);
        oViewImage = (LinearLayout) inflater.inflate(R.layout.frag_point_photo, null, false);

        return oRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((IExecutorActivity) getActivity()).execute(new Runnable() {

            @Override
            public void run() {
                init(savedInstanceState);

                // If a point was set before oImage existed, initByPoint skipped the image, so it
                // is loaded here once oImage has been found.
                if(oCurrentPoint != null)
                    oImage.initByPoint(oCurrentPoint);
            }
        });
    }

    protected void init(Bundle oState)
    {
        getView();

        // Looked up inside the detached photo block, so it exists even when that block is not on
        // screen.
        oImage = (IxmenoPointImageView) oViewImage.findViewById(R.id.im_photo);

        if (oState != null)
            setState(oState);
    }

    private void setState(Bundle oState)
    {
        // init() runs on the executor: the views are filled on the UI thread.
        if(oState.containsKey("point")) {
            // Rebuilt from the bundle that onSaveInstanceState stored under the "point" key.
            final Point oPoint = new Point(oState.getBundle("point"));
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initByPoint(oPoint);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle oState) {
        // Only a non-null point is saved; without it, setState leaves the views untouched.
        if(oCurrentPoint != null)
            oState.putBundle("point", oCurrentPoint.getState());

        super.onSaveInstanceState(oState);
    }

    /**
     * A null point hides the fragment, and initByPoint then only clears oCurrentPoint.
     */
    public void setCurrentPoint(Point oPoint)
    {
        if(oPoint == null)
            hide();
        else 
            show();

        initByPoint(oPoint);
    }

    private void initByPoint(Point oPoint){
        // When the fragment is not attached, the call is ignored and oCurrentPoint keeps its old
        // value.
        if(isAdded()){
            oCurrentPoint = oPoint;

            if(oCurrentPoint != null){
                // Gray by default; type 2 turns the summary green and type 3 orange, while any
                // other type stays gray.
                int nTextColorId = R.color.color_point_gray;

                if(oImage != null)
                    oImage.initByPoint(oPoint);

                // Without an address both optional blocks are removed, leaving only name and
                // summary. Example: a type 3 point with an empty address shows an orange summary
                // and no photo.
                if(oPoint.sAddress.length() == 0){
                    Log.i("length is null");
                    oTvName.setText(oPoint.getName());

                    innerLayout.removeView(oTvAddress);

                    oLayoutForPhoto.removeView(oViewImage);

                    switch(oPoint.nType){
                        case 2:
                            nTextColorId = R.color.color_point_green;
                            break;

                        case 3:
                            nTextColorId = R.color.color_point_orange;
                            break;
                    }

                    oTvSummary.setTextColor(getResources().getColor(nTextColorId));
                    oTvSummary.setText(NetworkVisUtils.getDescriptionRes(oPoint));
                }

                // Removing before adding keeps each block attached exactly once, even when it was
                // already showing for the previous point.
                if(oTvName != null && oPoint.sAddress.length() > 0 && oTvSummary != null){

                    Log.i("length not null");
                    oTvName.setText(oPoint.getName());

                    innerLayout.removeView(oTvAddress);
                    innerLayout.addView(oTvAddress);

                    oLayoutForPhoto.removeView(oViewImage);
                    oLayoutForPhoto.addView(oViewImage);

                    TextView addr = (TextView) oTvAddress.findViewById(R.id.tv_address_pointfrag);
                    addr.setText(oPoint.sAddress);

                    Button reviews = (Button) oTvAddress.findViewById(R.id.btn_reviews);
                    TextView comments = (TextView) oTvAddress.findViewById(R.id.tv_comments_pointfrag);

                    // The comments text and the reviews button share one listener, which
                    // dispatches by view id.
                    comments.setOnClickListener(onBtnClickListener);
                    reviews.setOnClickListener(onBtnClickListener);

                    switch(oPoint.nType){
                        case 2:
                            nTextColorId = R.color.color_point_green;
                            break;

                        case 3:
                            nTextColorId = R.color.color_point_orange;
                            break;
                    }

                    oTvSummary.setTextColor(getResources().getColor(nTextColorId));
                    oTvSummary.setText(NetworkVisUtils.getDescriptionRes(oPoint));
                }
            }
        }
    }

    private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids other than the reviews and route buttons are ignored.
            if(v.getId() == R.id.btn_reviews)
                ((IReviewManagerActivity)getActivity()).openReviews();
            else if(v.getId() == R.id.btn_route)
                ((IReviewManagerActivity)getActivity()).openRoutes();
        }
    };

    public void show() {
        // Does nothing while the fragment has no fragment manager.
        if(getFragmentManager() != null){
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom, R.anim.slide_in_top, R.anim.slide_out_bottom);
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // at the cost that the change may not survive a restore.
            ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(this).commitAllowingStateLoss();

            // The floating buttons are adjusted only when the host is MainMapActivity; other hosts
            // just get the transaction.
            if(getActivity() instanceof MainMapActivity){
                ((MainMapActivity)getActivity()).moveMyLocFabUp();
                ((MainMapActivity)getActivity()).setupRoutesFabOnTheEdge();
            }
        }
    }

    public void hide() {
        if(getFragmentManager() != null){
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(this).commitAllowingStateLoss();

            if(getActivity() instanceof MainMapActivity){
                ((MainMapActivity)getActivity()).moveMyLocFabDown();
                ((MainMapActivity)getActivity()).hideRoutesFab();
                ((MainMapActivity)getActivity()).hideClearRoutesFab();
            }
        }
    }
}
