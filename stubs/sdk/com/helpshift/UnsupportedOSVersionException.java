package com.helpshift;

/**
 * Stand-in for Helpshift's refusal to install on an Android version older than it supports.
 */
public class UnsupportedOSVersionException extends Exception
{
	public UnsupportedOSVersionException(String message)
	{
		super(message);
	}
}
