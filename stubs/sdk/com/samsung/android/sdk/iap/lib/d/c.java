package com.samsung.android.sdk.iap.lib.d;

/**
 * Stand-in for Samsung IAP's result: a status code (0 success, 1 cancelled by the user, else an
 * error) and a message.
 */
public class c
{
	private int code;
	private String message = "";

	public void a(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int a()
	{
		return code;
	}

	public String b()
	{
		return message;
	}
}
