/*
 * Launch activity that logs a banner once when the class is loaded and otherwise leaves all
 * behaviour to Main.
 */
package com.evromex.badlandbrawl;

import android.os.Bundle;
import android.util.Log;

public class BadlandBrawl extends Main
{

	static {
		Log.i(Main.TAG, "------------------------------------------------------");
		Log.i(Main.TAG, " BADLAND BRAWL PRODUCTION");
		Log.i(Main.TAG, "------------------------------------------------------");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
