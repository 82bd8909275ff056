package com.ixmeno.lib.gui.common;

import android.support.v4.app.Fragment;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

/**
 * Фрагмент, сообщающий о показе своего экрана в Google Analytics
 */
public abstract class GrandGoogleAnalyticsFragment extends Fragment
{
	@Override
	public void onResume()
	{
		super.onResume();
		// Sent on every resume, not only the first show. getActivity() is non-null while the
		// fragment is resumed.
		EventCollector.createGAEvent(getActivity(), getActivity().getClass().getSimpleName(), getClass().getSimpleName());
	}
}
