package com.google.android.gms.games;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Play Games players client: the current player is the signed-in account's,
 * looked up over the network, so the lookup fails without one.
 */
public class PlayersClient
{
	private final Context context;
	private final GoogleSignInAccount account;

	PlayersClient(Context context, GoogleSignInAccount account)
	{
		this.context = context;
		this.account = account;
	}

	public Task<Player> getCurrentPlayer()
	{
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
		return Tasks.forResult(new Player(account.getId()));
	}
}
