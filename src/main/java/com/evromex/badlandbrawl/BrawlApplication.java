/*
 * Application subclass that installs MultiDex in attachBaseContext, before onCreate runs, and then
 * installs the Helpshift SDK when the process starts.
 */
package com.evromex.badlandbrawl;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class BrawlApplication extends Application
{
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		HelpshiftManager.install(this);
	}
}
