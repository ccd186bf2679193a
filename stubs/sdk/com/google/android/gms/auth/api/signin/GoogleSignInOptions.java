package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options: keeps the server client id an auth code is requested for.
 */
public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

	final String serverClientId;

	private GoogleSignInOptions(String serverClientId)
	{
		this.serverClientId = serverClientId;
	}

	public static final class Builder
	{
		private String serverClientId;

		public Builder(GoogleSignInOptions options)
		{
			serverClientId = options.serverClientId;
		}

		public Builder requestServerAuthCode(String serverClientId)
		{
			this.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions(serverClientId);
		}
	}
}
