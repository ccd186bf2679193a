package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games' entry point: clients for the signed-in account.
 */
public final class Games
{
	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
	{
		return new PlayersClient(activity, account);
	}

	public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account)
	{
		return new GamesClient();
	}
}
