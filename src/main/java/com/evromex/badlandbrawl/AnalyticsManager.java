/*
 * Routes game analytics to Firebase Analytics, Crashlytics and AppsFlyer through static state that
 * every instance shares. onCreate has to run first: it records whether analytics is enabled and,
 * when it is, stores the context, sets up the Firebase and AppsFlyer clients, marks the manager as
 * created and replays the events queued before that. Each send method builds a Bundle, adds any
 * "key,value" attribute pairs, and then either logs it at once when isSendingOk holds, queues it
 * while the manager is not yet created, or drops it. AppsFlyer attribution callbacks pass a
 * campaign string to native code.
 */
package com.evromex.badlandbrawl;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.evromex.network.Connectivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AnalyticsManager implements AnalyticsManagerInterface {

    /**
     * An event name and its bundle, held in m_pendingEvents until onCreate replays them to
     * Firebase.
     */
    private static class PendingEvent {
        private String name;
        private Bundle bundle;

        PendingEvent(String name, Bundle bundle) {
            this.name = name;
            this.bundle = bundle;
        }

        public Bundle getBundle() {
            return bundle;
        }
        public String getName() {
            return name;
        }
    }

    private static String TAG = AnalyticsManager.class.getSimpleName();

    private static String m_appsFlyerDevKey;
    private static AppsFlyerLib m_appsFlyerLib = null;

    private static Application m_application = null;
    /**
     * One of the three conditions in isSendingOk; it changes only through setSendingOk.
     */
    private static boolean m_isSendingOk = false;
    private static boolean m_analyticsEnabled = false;
    /**
     * Set to true only near the end of an onCreate call with analytics enabled. While it is false,
     * send methods queue their events instead of dropping them.
     */
    private static boolean m_analyticsManagerCreated = false;
    private static FirebaseAnalytics m_firebaseAnalytics = null;
    /**
     * Weak, so this static field does not keep the context alive; get() can return null once the
     * context has been collected.
     */
    private static WeakReference<Context> m_context;

    private static native String nativeGetAppsFlyerDevKey();
    private static native void nativeStoreAttributedUserData(String attributedUserData);
    private static native void nativeSendHomeCommandSelectShopTier(int tier, String source);

    /**
     * Reached from the AppsFlyer listener's callbacks; it forwards the campaign string to native
     * code unchanged.
     */
    static void storeAttributedUserData(String attributedUserData) {
        nativeStoreAttributedUserData(attributedUserData);
    }

    /**
     * Filled only while m_analyticsManagerCreated is false, then replayed and cleared by onCreate.
     */
    private static ArrayList<PendingEvent> m_pendingEvents = new ArrayList<>();

    static String getTag() { return TAG; }

    /**
     * Null becomes an empty string; spaces become underscores and colons are removed, so "Screen
     * Main Menu:" becomes "Screen_Main_Menu".
     */
    private static String formatStringForFirebase(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(" ", "_").replace(":", "");
    }

    /**
     * Reads attributes as alternating keys and values and formats both with
     * formatStringForFirebase. For example, "mode,ranked,map,Dust Bowl" adds mode=ranked and
     * map=Dust_Bowl. The pairs are added after any fixed fields, so a matching key replaces them.
     */
    private static void AddAttributesToBundle(String attributes, Bundle bundle) {
        if (bundle == null || attributes == null) {
            return;
        }

        String[] parts = attributes.split(",");
        // Anything other than an even number of pieces, at least two, adds nothing. So "a,b,c"
        // adds nothing, and so does "a,", because split drops the trailing empty piece and leaves
        // one piece.
        if (parts.length <= 1 || parts.length % 2 != 0) {
            return;
        }

        for (int i = 0; i < parts.length; i += 2) {
            String key = parts[i];
            if (key == null) {
                continue;
            }

            if (parts[i + 1] != null) {
                bundle.putString(formatStringForFirebase(key), formatStringForFirebase(parts[i + 1]));
            }
        }
    }

    /**
     * Live sending needs all three flags: onCreate finished, analytics enabled, and
     * setSendingOk(true).
     */
    private static boolean isSendingOk() {
        return m_isSendingOk && m_analyticsManagerCreated && m_analyticsEnabled;
    }

    /**
     * Checks only the enabled flag and sends an empty value map. eventName must be non-null.
     */
    @Override
    public void appsFlyerTrackEvent(String eventName) {
        if (m_analyticsEnabled && !eventName.isEmpty()) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            m_appsFlyerLib.logEvent(m_context.get(), eventName, eventValue);
        }
    }

    /**
     * Sends nothing unless all four strings are non-empty. The values go under AppsFlyer's af_
     * keys as strings, revenue included.
     */
    @Override
    public void appsFlyerTrackPurchase(String contentId, String contentType, String revenue, String currency) {
        if (m_analyticsEnabled && !contentId.isEmpty() && !contentType.isEmpty() && !revenue.isEmpty() && !currency.isEmpty()) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_content_id", contentId);
            eventValue.put("af_content_type", contentType);
            eventValue.put("af_revenue", revenue);
            eventValue.put("af_currency", currency);
            m_appsFlyerLib.logEvent(m_context.get(), "af_purchase", eventValue);
        }
    }

    @Override
    public String getConnectionSpeedTypeString() {
        // m_context stays null until onCreate runs with analytics enabled.
        if (m_context != null && m_context.get() != null) {
            // Any exception from the lookup, including one caused by a null network info, yields
            // "Unknown".
            try {
                NetworkInfo networkInfo = Connectivity.getNetworkInfo(m_context.get());
                return Connectivity.getConnectionSpeedType(networkInfo.getType(), networkInfo.getSubtype());
            } catch (Exception exception) {
                return "Unknown";
            }
        }

        return "Unknown";
    }

    /**
     * Names the country of the configuration's locale in English, for example "Germany" for a
     * de_DE locale, and "Unknown" when the context or its configuration is unavailable.
     */
    @Override
    public String getCountryName() {
        String countryName = "Unknown";
        if (m_context == null || m_context.get() == null || m_context.get().getResources() == null || m_context.get().getResources().getConfiguration() == null) {
            return countryName;
        }

        Resources resources = m_context.get().getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                countryName = configuration.locale.getDisplayCountry(Locale.US);
            }
        }

        return countryName;
    }

    /**
     * Prefixes the lifecycle name and sends it as a content view; "onResume" is logged as the
     * event "State_onResume". The unformatted text also goes to Crashlytics as the "Screen" key
     * and as a log line.
     */
    @Override
    public void logActivateStateHelper(String androidLifeCycle) {

        if (!m_analyticsEnabled) return;

        String androidHandlerString = "State " + androidLifeCycle;

        sendContentView(androidHandlerString);
        FirebaseCrashlytics.getInstance().setCustomKey("Screen", androidHandlerString);
        FirebaseCrashlytics.getInstance().log(androidHandlerString);
    }

    /**
     * Records a non-fatal "Assert" exception in Crashlytics alongside the log line.
     */
    @Override
    public void logAssertHelper() {
        if (m_analyticsEnabled) {
            FirebaseCrashlytics.getInstance().log("Assert");
            FirebaseCrashlytics.getInstance().recordException(new Exception("Assert"));
        }
    }



    /**
     * Same route as logActivateStateHelper but with a "Screen " prefix. Both write the "Screen"
     * custom key, so Crashlytics keeps whichever of a screen or a state was logged last.
     */
    @Override
    public void logScreenShownHelper(String androidHandlerString) {

        if (!m_analyticsEnabled) return;

        androidHandlerString = "Screen " + androidHandlerString;

        sendContentView(androidHandlerString);
        FirebaseCrashlytics.getInstance().setCustomKey("Screen", androidHandlerString);
        FirebaseCrashlytics.getInstance().log(androidHandlerString);
    }

    @Override
    public void onCreate(Application application, Context context, boolean analyticsEnabled) {
        // Stored before the early return, so a disabled run leaves the context, clients and
        // created flag unset. Events queued up to then stay queued.
        m_analyticsEnabled = analyticsEnabled;
        if (!m_analyticsEnabled) return;

        m_application = application;
        m_context = new WeakReference<>(context);
        FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Both attribution callbacks reduce AppsFlyer data to one string for native code.
        // Non-organic data gives "media_source=fb,campaign=spring" for media source "fb" and
        // campaign "spring". Organic or missing status stores an empty string.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                String attributedStatus = (String) conversionData.get("af_status");
                String agencyCampaign = "";
                if (attributedStatus != null && attributedStatus.equals("Non-organic")) {
                    String mediaSource = (String) conversionData.get("media_source");
                    String campaignName = (String) conversionData.get("campaign");

                    if (mediaSource != null) {
                        agencyCampaign += "media_source=";
                        agencyCampaign += mediaSource;
                    }
                    // When the media source is absent, the string starts with the comma, as in
                    // ",campaign=spring".
                    if (campaignName != null) {
                        agencyCampaign += ",campaign=";
                        agencyCampaign += campaignName;
                    }

                    storeAttributedUserData(agencyCampaign);
                } else if (attributedStatus != null && attributedStatus.equals("Organic")) {
                    storeAttributedUserData("");
                } else {
                    storeAttributedUserData("");
                }
            }

            // Failures store nothing, so earlier attributed data stays as it was.
            @Override
            public void onConversionDataFail(String errorMessage) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }

            // Same reduction as onConversionDataSuccess, but the values here are already typed as
            // strings.
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                String attributedStatus = attributionData.get("af_status");
                String agencyCampaign = "";
                if ((attributedStatus != null) && (attributedStatus.equals("Non-organic"))) {
                    String mediaSource = attributionData.get("media_source");
                    String campaignName = attributionData.get("campaign");

                    if (mediaSource != null) {
                        agencyCampaign += "media_source=";
                        agencyCampaign += mediaSource;
                    }
                    if (campaignName != null) {
                        agencyCampaign += ",campaign=";
                        agencyCampaign += campaignName;
                    }

                    storeAttributedUserData(agencyCampaign);
                } else if ((attributedStatus != null) && (attributedStatus.equals("Organic"))) {
                    storeAttributedUserData("");
                } else {
                    storeAttributedUserData("");
                }
            }
        };

        m_appsFlyerLib = AppsFlyerLib.getInstance();
        m_appsFlyerDevKey = nativeGetAppsFlyerDevKey();
        // This comes before the flag and the queue flush below, so events raised during setup are
        // still queued and then sent.
        m_appsFlyerLib.init(m_appsFlyerDevKey, conversionDataListener, m_context.get());

        // From here on, send methods either send or drop their events; they no longer queue them.
        m_analyticsManagerCreated = true;

        // Replayed without checking isSendingOk, so queued events go out even while
        // setSendingOk(false) is in effect. The queue is cleared even when there is no Firebase
        // client.
        for(PendingEvent pendingEvent : m_pendingEvents) {
            if (m_firebaseAnalytics != null) {
                m_firebaseAnalytics.logEvent(pendingEvent.getName(), pendingEvent.getBundle());
            }
        }

        m_pendingEvents.clear();
    }

    /**
     * Delegates to the Main singleton rather than to analytics state.
     */
    @Override
    public boolean pushNotificationsEnabled() {
        return Main.getInstance().isPushNotificationsEnabled();
    }

    /**
     * The price is stored as a string under "priceDecNumber"; attribute pairs with the same keys
     * can replace the fixed fields.
     */
    @Override
    public void sendAddToCart(String price, String currency, String itemName, String itemType, String itemId, String attributes) {
        Bundle bundle = new Bundle();
        bundle.putString("priceDecNumber", price);
        bundle.putString("currency", currency);
        bundle.putString("itemName", itemName);
        bundle.putString("itemType", itemType);
        bundle.putString("itemId", itemId);

        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle));
        }
    }

    /**
     * Without attributes the event carries an empty bundle.
     */
    @Override
    public void sendContentView(String contentView) {
        sendContentView(contentView, null);
    }

    /**
     * The content view text itself becomes the event name after formatting, so "Main Menu" is
     * logged as the event "Main_Menu".
     */
    @Override
    public void sendContentView(String contentView, String attributes) {

        Bundle bundle = new Bundle();
        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(formatStringForFirebase(contentView), bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(formatStringForFirebase(contentView), bundle));
        }
    }

    /**
     * Same send-or-queue path as every other event; the name is formatted, and only the attribute
     * pairs go into the bundle.
     */
    @Override
    public void sendCustomEvent(String eventName, String attributes) {
        Bundle bundle = new Bundle();
        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(formatStringForFirebase(eventName), bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(formatStringForFirebase(eventName), bundle));
        }
    }

    @Override
    public void sendCustomEvent(String eventName) {
        Bundle bundle = new Bundle();

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(formatStringForFirebase(eventName), bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(formatStringForFirebase(eventName), bundle));
        }
    }

    /**
     * The Crashlytics line uses the unformatted name and is written only on live sends. A queued
     * event reaches Firebase later, but not the Crashlytics log.
     */
    @Override
    public void sendCustomEventAndLog(String eventName, String attributes) {
        Bundle bundle = new Bundle();
        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(formatStringForFirebase(eventName), bundle);
            FirebaseCrashlytics.getInstance().log(eventName);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(formatStringForFirebase(eventName), bundle));
        }
    }

    /**
     * Attribute-free form of the method above, with the same Crashlytics behavior.
     */
    @Override
    public void sendCustomEventAndLog(String eventName) {
        Bundle bundle = new Bundle();

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(formatStringForFirebase(eventName), bundle);
            FirebaseCrashlytics.getInstance().log(eventName);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(formatStringForFirebase(eventName), bundle));
        }
    }

    /**
     * Only the level name, under "name", and the attribute pairs go into the bundle.
     */
    @Override
    public void sendLevelEnd(String levelName, boolean success, String attributes) {
        Bundle bundle = new Bundle();
        bundle.putString("name", levelName);
        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(FirebaseAnalytics.Event.LEVEL_END, bundle));
        }
    }

    @Override
    public void sendLevelStart(String levelName) {

        Bundle bundle = new Bundle();
        bundle.putString("name", levelName);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(FirebaseAnalytics.Event.LEVEL_START, bundle));
        }
    }

    /**
     * screenName is parsed as an attribute list, not stored as one value. The login method is
     * formatted before going under "name".
     */
    @Override
    public void sendLogin(String loginMethod, boolean success, String screenName) {

        Bundle bundle = new Bundle();
        bundle.putString("name", formatStringForFirebase(loginMethod));
        AddAttributesToBundle(screenName, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(FirebaseAnalytics.Event.LOGIN, bundle));
        }
    }

    /**
     * The success flag is stored as the string "true" or "false" under "ok". The event uses the
     * custom name "ecommerce_purchase" rather than a FirebaseAnalytics.Event constant.
     */
    @Override
    public void sendPurchase(boolean successful, String price, String currency, String itemName, String itemType, String itemId, String attributes) {
        Bundle bundle = new Bundle();
        bundle.putString("ok", successful ? "true" : "false");
        bundle.putString("priceDecNumber", price);
        bundle.putString("currency", currency);
        bundle.putString("itemName",  itemName);
        bundle.putString("itemType",  itemType);
        bundle.putString("itemType", itemType);
        bundle.putString("itemId",  itemId);

        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null)  m_firebaseAnalytics.logEvent("ecommerce_purchase", bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent("ecommerce_purchase", bundle));
        }
    }

    /**
     * Unlike sendLogin, the method name goes under "name" without formatting.
     */
    @Override
    public void sendSignUp(String signupMethod, boolean success, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("name", signupMethod);
        AddAttributesToBundle(screenName, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(FirebaseAnalytics.Event.SIGN_UP, bundle));
        }
    }

    /**
     * Only the price and the attribute pairs go into the bundle.
     */
    @Override
    public void sendStartCheckout(String price, String currency, String attributes) {

        Bundle bundle = new Bundle();
        bundle.putString("priceDecNumber", price);

        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle));
        }
    }

    /**
     * The customer id is set before start so the session being started carries it. Nothing happens
     * when reportNow is false. This needs m_appsFlyerLib, which only an enabled onCreate sets.
     */
    @Override
    public void sendUserIdentifierHelperAppsflyer (String uniqueUserId, boolean reportNow) {
        if (reportNow) {
            m_appsFlyerLib.setCustomerUserId(uniqueUserId);
            m_appsFlyerLib.start(m_application);
        }
    }

    /**
     * Not gated on the enabled flag.
     */
    @Override
    public void sendUserIdentifierHelperCrashlytics (String uniqueUserId) {
        FirebaseCrashlytics.getInstance().setUserId(uniqueUserId);
    }

    @Override
    public void sendUserIdentifierHelperFirebase (String uniqueUserId) {
        if (m_firebaseAnalytics != null) m_firebaseAnalytics.setUserId(uniqueUserId);
    }

    /**
     * After creation, a false value makes send methods drop events rather than queue them.
     */
    @Override
    public void setSendingOk(boolean sendingOk) {
        m_isSendingOk = sendingOk;
    }

    /**
     * Packs three counts into one decimal value: actionId + 1000·step +
     * 1,000,000·handsReleaseCount. Action 7, step 3 and 2 releases give "2003007". The parts stay
     * separable only while actionId and step are below 1000.
     */
    @Override
    public void logIssuesInTutorial(int actionId, int step, int handsReleaseCount) {
        if (m_analyticsEnabled && m_firebaseAnalytics != null) {
            m_firebaseAnalytics.setUserProperty("Issues In Tutorial", Integer.toString(actionId + (1000 * step) + (1000 * 1000 * handsReleaseCount)));
        }
    }

    /**
     * Each of these user-property methods stores the player id under a fixed property name, only
     * when analytics is enabled and the Firebase client exists.
     */
    @Override
    public void logFullSynced(String steamPlayerId) {
        if (m_analyticsEnabled && m_firebaseAnalytics != null) {
            m_firebaseAnalytics.setUserProperty("Full Synced", steamPlayerId);
        }
    }

    @Override
    public void logFullSyncedInFirstBattles(String steamPlayerId) {
        if (m_analyticsEnabled && m_firebaseAnalytics != null) {
            m_firebaseAnalytics.setUserProperty("FullSync In First Battle", steamPlayerId);
        }
    }

    @Override
    public void logLag(String steamPlayerId) {
        if (m_analyticsEnabled && m_firebaseAnalytics != null) {
            m_firebaseAnalytics.setUserProperty("Lagged", steamPlayerId);
        }
    }

    /**
     * Attribute-only form of sendAddToCart; the bundle holds nothing but the parsed pairs.
     */
    @Override
    public void sendAddToCart(String attributes) {

        Bundle bundle = new Bundle();
        AddAttributesToBundle(attributes, bundle);

        if (isSendingOk()) {
            if (m_firebaseAnalytics != null) m_firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
        } else if (!m_analyticsManagerCreated) {
            m_pendingEvents.add(new PendingEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle));
        }
    }

    @Override
    public void logAssertHelper(String log) {
        // The prefix is added before the enabled check. A null log becomes "Assert, Reason: null"
        // through string concatenation.
        log = "Assert, Reason: " + log;
        if (m_analyticsEnabled) {
            FirebaseCrashlytics.getInstance().log(log);
            FirebaseCrashlytics.getInstance().recordException(new Exception(log));
        }
    }
}
