package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in's Auth entry point: reads the sign-in activity's result. The result
 * carries an account only when a run put one there (extras "account" and "serverAuthCode").
 */
public final class Auth
{
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi
	{
		/**
		 * Null without result data; an account in the result becomes the signed-in account.
		 */
		public GoogleSignInResult getSignInResultFromIntent(Intent data)
		{
			if (data == null)
				return null;
			String id = data.getStringExtra("account");
			if (id == null)
				return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
			GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra("serverAuthCode"));
			GoogleSignIn.keep(account);
			return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
		}
	}
}
