package com.google.android.gms.games;

import android.view.View;

/**
 * Stand-in for the Play Games client: keeps the view that Games popups are shown over.
 */
public class GamesClient
{
	private View viewForPopups;

	public void setViewForPopups(View view)
	{
		viewForPopups = view;
	}
}
