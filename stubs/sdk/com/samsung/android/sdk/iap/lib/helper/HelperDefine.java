package com.samsung.android.sdk.iap.lib.helper;

/**
 * Stand-in for Samsung IAP's constants.
 */
public class HelperDefine
{
	public enum OperationMode
	{
		OPERATION_MODE_PRODUCTION
	}
}
