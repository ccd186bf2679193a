package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Google sign-in client: the sign-in intent names the requested server client id;
 * silent sign-in finds only an account kept from an earlier sign-in; sign-out forgets it.
 */
public class GoogleSignInClient
{
	private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options)
	{
		this.options = options;
	}

	public Intent getSignInIntent()
	{
		return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms")
				.putExtra("serverClientId", options.serverClientId);
	}

	public Task<GoogleSignInAccount> silentSignIn()
	{
		GoogleSignInAccount account = GoogleSignIn.last();
		if (account == null)
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		return Tasks.forResult(account);
	}

	public Task<Void> signOut()
	{
		GoogleSignIn.keep(null);
		return Tasks.forResult(null);
	}
}
