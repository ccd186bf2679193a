package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Play Games players client: the current player is the signed-in account's.
 */
public class PlayersClient
{
	private final GoogleSignInAccount account;

	PlayersClient(GoogleSignInAccount account)
	{
		this.account = account;
	}

	public Task<Player> getCurrentPlayer()
	{
		return Tasks.forResult(new Player(account.getId()));
	}
}
