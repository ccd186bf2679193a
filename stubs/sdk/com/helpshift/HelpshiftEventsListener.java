package com.helpshift;

import java.util.Map;

/**
 * Stand-in for the Helpshift SDK's event listener: support events by name with their data, and
 * the server's refusal of the logged-in user.
 */
public interface HelpshiftEventsListener
{
	void onEventOccurred(String eventName, Map<String, Object> data);

	void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason);
}
