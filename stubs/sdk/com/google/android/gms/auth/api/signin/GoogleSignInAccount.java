package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a Google account signed in to the game: its id and the server auth code it brought.
 */
public class GoogleSignInAccount
{
	private final String id;
	private final String serverAuthCode;

	public GoogleSignInAccount(String id, String serverAuthCode)
	{
		this.id = id;
		this.serverAuthCode = serverAuthCode;
	}

	public String getId()
	{
		return id;
	}

	public String getServerAuthCode()
	{
		return serverAuthCode;
	}
}
