package com.helpshift;

/**
 * Stand-in for Helpshift's install failure: the install arguments are not usable.
 */
public class HelpshiftInstallException extends Exception
{
	public HelpshiftInstallException(String message)
	{
		super(message);
	}
}
