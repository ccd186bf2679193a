package com.evromex.utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import engine.ShadowPurchaseManager;

/**
 * TitanConfig.APP_STORE is a compile-time constant, so a test cannot rebuild the app for another
 * store; this shadow answers getPurchaseManagerType as that store's build does (1 Samsung,
 * 3 Facebook), the natives still reaching the engine's journal.
 */
@Implements(PurchaseManager.class)
public class ShadowStoreBuild extends ShadowPurchaseManager
{
	static int type;

	@Implementation
	protected static int getPurchaseManagerType()
	{
		return type;
	}
}
