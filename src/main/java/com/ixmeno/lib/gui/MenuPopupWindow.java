/*
 * A popup menu that inflates one row per entry into the layout's menu_list container. Each row is
 * tagged with its id and marked selected when its id equals nSelected. A click closes the popup
 * and passes the row to the listener set through setOnClick.
 */
package com.ixmeno.lib.gui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmeno.wifi_new.R;

/**
 * Всплывающее меню: строка на пункт (название и примечание), id пункта - в теге строки
 */
public class MenuPopupWindow extends PopupWindow
{
	private final ViewGroup oList;
	private View.OnClickListener oOnClick;

	public MenuPopupWindow(Activity oActivity, int nMenuLayout, int nItemLayout, String[] aNames, String[] aNotes, int[] aIds, int nSelected)
	{
		super(LayoutInflater.from(oActivity).inflate(nMenuLayout, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both layouts must contain menu_list, tv_menu_name and tv_menu_note, or the lookups
		// return null.
		oList = (ViewGroup) getContentView().findViewById(R.id.menu_list);
		// The arrays are parallel, so aNotes and aIds must be at least as long as aNames.
		for (int i = 0; i < aNames.length; i++)
		{
			View oRow = LayoutInflater.from(oActivity).inflate(nItemLayout, oList, false);
			((TextView) oRow.findViewById(R.id.tv_menu_name)).setText(aNames[i]);
			((TextView) oRow.findViewById(R.id.tv_menu_note)).setText(aNotes[i]);
			// The id is stored as an Integer tag so that the outside listener can read it from the
			// View it receives.
			oRow.setTag(Integer.valueOf(aIds[i]));
			oRow.setSelected(aIds[i] == nSelected);
			oRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The popup is dismissed before the listener runs. oOnClick is read at click
					// time, so it may be set after construction, and with none set the click only
					// closes the menu.
					dismiss();
					if (oOnClick != null)
						oOnClick.onClick(v);
				}
			});
			oList.addView(oRow);
		}
	}

	public void setOnClick(View.OnClickListener oListener)
	{
		oOnClick = oListener;
	}
}
