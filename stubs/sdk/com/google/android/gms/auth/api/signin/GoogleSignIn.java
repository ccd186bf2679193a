package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google sign-in: nobody is signed in until a sign-in result brings an account; the
 * signed-in account is kept in the app's preferences file "google_sign_in" until sign-out.
 */
public final class GoogleSignIn
{
	private static final String PREFS = "google_sign_in";
	private static Context appContext;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		appContext = activity.getApplicationContext();
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("account", null);
		return id == null ? null : new GoogleSignInAccount(id, prefs.getString("serverAuthCode", null));
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
		if (result == null)
			return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
		if (!result.isSuccess())
			return Tasks.forException(new ApiException(result.getStatus()));
		return Tasks.forResult(result.getSignInAccount());
	}

	/**
	 * Not part of Google's API: it stores the account that getLastSignedInAccount reads, or clears
	 * it when given null, and getClient must have run first.
	 */
	public static void keep(GoogleSignInAccount account)
	{
		SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		if (account == null)
			editor.clear();
		else
			editor.putString("account", account.getId()).putString("serverAuthCode", account.getServerAuthCode());
		editor.commit();
	}

	static GoogleSignInAccount last()
	{
		return getLastSignedInAccount(appContext);
	}
}
