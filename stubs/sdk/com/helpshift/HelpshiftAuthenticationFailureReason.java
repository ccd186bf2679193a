package com.helpshift;

/**
 * Stand-in for Helpshift's reasons why the support server refused a logged-in user.
 */
public enum HelpshiftAuthenticationFailureReason
{
	REASON_INVALID_AUTH_TOKEN,
	REASON_AUTH_TOKEN_NOT_PROVIDED
}
