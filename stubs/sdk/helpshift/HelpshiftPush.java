package helpshift;

import helpdesk.HelpdeskSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Helpshift's push entry points: keeps the registered push token and every support
 * push handed to it, where a run reads them. Each push from Helpshift (origin "helpshift") is one
 * more unread support message, and the new count is reported to the events listener.
 */
public final class HelpshiftPush
{
	public static volatile String pushToken;
	public static final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<>());

	public static void registerPushToken(String token)
	{
		pushToken = token;
	}

	public static void handlePush(Map<String, String> data)
	{
		if (HelpdeskSdk.application == null || data == null || !"helpshift".equals(data.get("origin")))
		{
			return;
		}
		pushes.add(new HashMap<>(data));
		HelpdeskSdk.unreadCount++;
		HelpdeskSdk.requestUnreadMessageCount(false);
	}
}
