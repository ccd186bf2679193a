package com.evromex.badlandbrawl;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

public class IronSourceManager implements LevelPlayRewardedAdListener, IronSourceManagerInterface
{
    private static final String TAG = "IronSourceManager";

    private static IronSourceManager instance = null; // singleton

    // LevelPlay app key / rewarded ad unit id.
    private static final String APP_KEY        = "YOUR_LEVELPLAY_APP_KEY";
    private static final String REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * Volatile because the JNI_ methods read it on the caller's thread while the init callback
     * writes it.
     */
    private static volatile LevelPlayRewardedAd rewardedAd = null;
    private static boolean ironsource_inited = false;
    private static volatile Handler mainHandler;

    // Consent state from the Google User Messaging Platform.
    private static ConsentInformation consentInformation = null;
    private static volatile boolean privacyOptionsRequired = false;

    // Whether the UMP consent form flow is enabled.
    private static final boolean CONSENT_FORM_ENABLED = false;

    // How long to wait for the consent flow before initializing anyway.
    private static final long CONSENT_FALLBACK_MS = 10000;

    // true once the consent-then-init flow has started init; a late callback after the fallback
    // must not init ads a second time.
    private static boolean consentFlowDone = false;

    // Last ad info that named an ad network; used when a callback's info has none.
    private static LevelPlayAdInfo lastAdInfo = null;

    // Falls back to the last remembered ad info when the given one has no ad network.
    private static LevelPlayAdInfo adInfoOrLast(LevelPlayAdInfo info)
    {
        // The given info is used when it names a network. Otherwise the remembered one is used,
        // and if nothing is remembered yet the given info comes back unchanged, null included.
        if (info != null && !emptyIfNull(info.getAdNetwork()).isEmpty())
            return info;
        return (lastAdInfo != null) ? lastAdInfo : info;
    }

    // Loads the rewarded ad; posted (and removed) by scheduleReload so only one load is pending.
    private static final Runnable loadRunnable = new Runnable() { public void run() {
        // Reads the volatile field once so the null check and loadAd use the same object.
        LevelPlayRewardedAd ad = rewardedAd;
        if (ad != null) ad.loadAd();
    }};

    // consecutive failed rewarded-ad loads / init attempts
    private static int loadFailures = 0;
    private static int initFailures = 0;

    // Set when the load retries are exhausted; JNI_IsAdAvaialbleForPlacement re-arms loading once
    // AdLoadPolicy.loadRearmDue says so.
    private static volatile boolean loadGaveUp = false;
    private static volatile long loadGaveUpAtMs = 0;

    private static native void nativeOnAdLoaded();
    private static native void nativeOnAdLoadFailed(int errorCode, String errorMessage);
    private static native void nativeOnAdOpened(String adNetwork, String instanceName, String auctionId, String precision, double cpm);
    private static native void nativeOnAdClosed();
    private static native void nativeOnAdFailed(int errorCode, String errorMessage, String adNetwork, String instanceName, String auctionId, String precision, double cpm);
    private static native void nativeOnAdTapped();
    private static native void nativeOnAdRewardReceived(String adNetwork, String instanceName, String auctionId, String precision, double cpm);

    // Null-safe string for the native callbacks.
    private static String emptyIfNull(String s) { return (s != null) ? s : ""; }

    // Remembers ad info that names an ad network for adInfoOrLast.
    private static void rememberAdInfo(LevelPlayAdInfo info)
    {
        if (info != null && !emptyIfNull(info.getAdNetwork()).isEmpty())
            lastAdInfo = info;
    }

    private static void runOnMain(Runnable r) {
        // Runs inline on the main thread, otherwise posts. mainHandler must already be set by
        // onCreate.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    private static void scheduleReload(boolean fromFailure) {
        // Before onInitSuccess creates the ad, reload requests are dropped and no failures are
        // counted.
        if (rewardedAd == null) return; // rewarded ad not created yet
        long delay = 0;
        if (fromFailure) {
            // The counter goes up before the policy is asked, so the first failure asks for
            // attempt 1. It is reset by onAdLoaded, onInitSuccess and the re-arm.
            int n = ++loadFailures;
            delay = AdLoadPolicy.loadRetryDelayMs(n);
            if (delay < 0) {
                // out of retries: stop loading and remember when, so the availability check can
                // re-arm loading after the cooldown
                new StringBuilder().append("rewarded ad: ").append(n)
                        .append(" loads failed in a row - next try after the re-arm cooldown");
                // The time is written before the flag is set, so a reader that sees loadGaveUp
                // true also sees this time. elapsedRealtime is monotonic and keeps counting in
                // deep sleep, so wall-clock changes can't shorten or stretch the cooldown.
                loadGaveUpAtMs = android.os.SystemClock.elapsedRealtime();
                loadGaveUp = true;
                // Drops any queued load so nothing loads until the availability check re-arms.
                mainHandler.removeCallbacks(loadRunnable);
                return;
            }
        }
        // Remove-then-post keeps at most one load pending. A zero-delay reload from a close or
        // display failure replaces any back-off retry still waiting.
        mainHandler.removeCallbacks(loadRunnable);
        mainHandler.postDelayed(loadRunnable, delay);
    }

    public IronSourceManager()
    {
        // The static instance is overwritten by each construction. The last one is used as the ad
        // listener.
        instance = this;
    }

    // Only the first call initializes.
    public static void JNI_InitIronsource(String serverSideVerificationUserID)
    {
        // Returns without setting the flag when onCreate hasn't run, so a later call can still
        // initialize. Once the flag is set, further calls return even if init later fails.
        if (ironsource_inited) return;
        if(null == mainHandler) return;
        ironsource_inited = true;

        runOnMain(new Runnable() { public void run() {
            initFailures = 0;
            startInit(APP_KEY, REWARDED_AD_UNIT_ID, serverSideVerificationUserID);
        } });
    }

    // Ready and not capped for the placement. Re-arms loading once the give-up cooldown has passed.
    public static boolean JNI_IsAdAvaialbleForPlacement(String s_name)
    {
        LevelPlayRewardedAd ad = rewardedAd;
        if (ad == null) return false; // rewarded ad not created yet
        boolean ready = ad.isAdReady();
        // re-arm loading after the cooldown
        if (!ready && loadGaveUp) {
            long now = android.os.SystemClock.elapsedRealtime();
            if (AdLoadPolicy.loadRearmDue(loadGaveUpAtMs, now)) {
                // Cleared before posting so later checks in the same cooldown don't re-arm again.
                loadGaveUp = false;
                // Resets the failure count on the main thread with the reload, so the full retry
                // budget starts over and the load starts with no delay.
                runOnMain(new Runnable() { public void run() { loadFailures = 0; scheduleReload(false); } });
            }
            // While given up, the ad is never ready, so the result is false either way.
            return false;
        }
        // capped placements don't count as available
        return ready && !LevelPlayRewardedAd.isPlacementCapped(s_name);
    }

    // Whether the app must offer the user a way to change their consent; cached by
    // updatePrivacyOptionsRequired.
    public static boolean JNI_IsPrivacyOptionsRequired()
    {
        return privacyOptionsRequired;
    }

    // Shows the UMP privacy options form so the user can change their consent.
    public static void JNI_ShowPrivacyOptionsForm()
    {
        if (null == mainHandler) return;
        if (null == activity) return; // onCreate hasn't run yet
        runOnMain(new Runnable() { public void run() {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
                public void onConsentFormDismissed(FormError formError) {
                    if (formError != null)
                        new StringBuilder().append("privacy options form: ").append(formError.getErrorCode())
                                .append(" ").append(formError.getMessage());
                    // reflect whatever the user chose; harmless if nothing changed
                    updatePrivacyOptionsRequired();
                }
            });
        }});
    }

    public static void JNI_ShowIronSourceAd(String placement)
    {
        LevelPlayRewardedAd ad = rewardedAd;
        if (ad == null) {
            // report the failure right away if the rewarded ad doesn't exist yet
            nativeOnAdFailed(-1, "rewarded ad not created (init not finished)", "", "", "", "", 0.0);
            return;
        }
        runOnMain(new Runnable() { public void run() { ad.showAd(activity, placement); } });
    }

    ////////////////////////////////////////////////////////////////
    // Consent (Google User Messaging Platform)
    // Requests the consent info, shows the consent form if required and then initializes ads.
    // Bounded by a fallback timeout.
    ////////////////////////////////////////////////////////////////

    private static void gatherConsentThenInit(final String appKey, final String adUnitId, final String serverSideVerificationUserID)
    {
        consentFlowDone = false;
        // Dismissal, info-update failure and the timeout all run this. The first caller
        // initializes and the rest return.
        final Runnable startOnce = new Runnable() { public void run() {
            if (consentFlowDone) return; // already started; the timeout must not double-init
            consentFlowDone = true;
            // Refreshed before init so JNI_IsPrivacyOptionsRequired reflects the consent info by
            // the time ads start.
            updatePrivacyOptionsRequired();
            startInit(appKey, adUnitId, serverSideVerificationUserID);
        }};

        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder();
        ConsentRequestParameters params = paramsBuilder.build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // a form is only shown when required; init starts once it is dismissed
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        if (formError != null)
                                            new StringBuilder().append("consent form: ")
                                                    .append(formError.getErrorCode()).append(" ").append(formError.getMessage());
                                        startOnce.run();
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        new StringBuilder().append("consent info update: ").append(formError.getErrorCode())
                                .append(" ").append(formError.getMessage());
                        startOnce.run();
                    }
                });

        // fallback if the consent flow doesn't finish in time
        mainHandler.postDelayed(startOnce, CONSENT_FALLBACK_MS);
    }

    // Caches whether the privacy options entry point must be shown.
    private static void updatePrivacyOptionsRequired()
    {
        // Stays false if consent info was never requested.
        privacyOptionsRequired = (consentInformation != null)
                && consentInformation.getPrivacyOptionsRequirementStatus()
                        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    ////////////////////////////////////////////////////////////////
    // Initialization
    ////////////////////////////////////////////////////////////////
    private static Activity activity;

    @Override
    public void onCreate(Activity activity, Application application, boolean i_comp) {
        IronSourceManager.activity = activity;
        // Bound to the main looper, so every post runs on the UI thread whoever calls.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private static void startInit(String appKey, String adUnitId, final String serverSideVerificationUserID)
    {
        // A null, empty or one-character user id is left off the request.
        LevelPlayInitRequest.Builder requestBuilder = new LevelPlayInitRequest.Builder(appKey);
        // the user id is only passed when set
        if(serverSideVerificationUserID != null && (serverSideVerificationUserID.length() > 1))
            requestBuilder.withUserId(serverSideVerificationUserID);
        LevelPlayInitRequest initRequest = requestBuilder.build();
        LevelPlay.init(activity, initRequest, new LevelPlayInitListener() {
            @Override
            public void onInitFailed(LevelPlayInitError error) {
                new StringBuilder().append("LevelPlay init failed: ").append(error.getErrorCode())
                        .append(" ").append(error.getErrorMessage());
                // Init failures reach native through the load-failure callback, told apart by the
                // "init: " prefix.
                nativeOnAdLoadFailed(error.getErrorCode(), "init: " + emptyIfNull(error.getErrorMessage()));
                // AdLoadPolicy gives the retry delay; a negative delay ends the retries for this launch
                int attempt = ++initFailures;
                long retryDelayMs = AdLoadPolicy.initRetryDelayMs(attempt);
                if (retryDelayMs < 0) {
                    new StringBuilder().append("LevelPlay init: ").append(attempt)
                            .append(" failures in a row - no more attempts this launch");
                    return;
                }
                new StringBuilder().append("LevelPlay init: retrying in ").append(retryDelayMs / 1000)
                        .append(" s");
                mainHandler.postDelayed(new Runnable() { public void run() {
                    // Skips the retry if a rewarded ad already exists, so a success in the
                    // meantime isn't followed by a second init.
                    if (rewardedAd == null) { // not inited yet by any other path
                        startInit(appKey, adUnitId, serverSideVerificationUserID);
                    }
                }}, retryDelayMs);
            }

            @Override
            public void onInitSuccess(LevelPlayConfiguration configuration) {
                initFailures = 0;
                // no ad unit configured
                if (adUnitId.isEmpty()) return;
                LevelPlayRewardedAd ad = new LevelPlayRewardedAd(adUnitId);
                // The listener is the most recently constructed instance, so a constructor must
                // have run before init succeeds.
                ad.setListener(instance);
                // Published before loadAd so that load callbacks find rewardedAd set and
                // scheduleReload can act.
                rewardedAd = ad;
                loadFailures = 0;
                loadGaveUp = false;
                ad.loadAd();
            }
        });
    }

    ////////////////////////////////////////////////////////////////
    // LevelPlayRewardedAdListener
    ////////////////////////////////////////////////////////////////
    @Override public void onAdLoaded(LevelPlayAdInfo i_info) {
        // A successful load ends both the back-off and any give-up.
        loadFailures = 0;
        loadGaveUp = false;
        // Kept so later display and reward callbacks whose info lacks a network can report this
        // one.
        rememberAdInfo(i_info);
        nativeOnAdLoaded();
    }
    @Override public void onAdLoadFailed(LevelPlayAdError error) {
        String msg = emptyIfNull(error.getErrorMessage());
        nativeOnAdLoadFailed(error.getErrorCode(), msg);
        // keep retrying with back-off
        scheduleReload(true);
    }
    @Override public void onAdDisplayed(LevelPlayAdInfo i_info) {
        rememberAdInfo(i_info);
        // Because i_info was just remembered, it is returned as-is whenever it names a network.
        LevelPlayAdInfo info = adInfoOrLast(i_info);
        nativeOnAdOpened(emptyIfNull(info.getAdNetwork()), emptyIfNull(info.getInstanceName()), emptyIfNull(info.getAuctionId()), emptyIfNull(info.getPrecision()), info.getRevenue());
    }
    @Override public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo i_info) {
        LevelPlayAdInfo info = adInfoOrLast(i_info);
        nativeOnAdFailed(error.getErrorCode(), emptyIfNull(error.getErrorMessage()), emptyIfNull(info.getAdNetwork()), emptyIfNull(info.getInstanceName()), emptyIfNull(info.getAuctionId()), emptyIfNull(info.getPrecision()), info.getRevenue());
        // A display failure reloads at once and does not count toward the load-failure back-off.
        scheduleReload(false);
    }
    @Override public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo i_info) {
        LevelPlayAdInfo info = adInfoOrLast(i_info);

        nativeOnAdRewardReceived(emptyIfNull(info.getAdNetwork()), emptyIfNull(info.getInstanceName()), emptyIfNull(info.getAuctionId()), emptyIfNull(info.getPrecision()), info.getRevenue());
    }
    @Override public void onAdClicked(LevelPlayAdInfo i_info) {
        nativeOnAdTapped();
    }
    @Override public void onAdClosed(LevelPlayAdInfo i_info) {
        nativeOnAdClosed();
        // A fresh ad is requested right after each close.
        scheduleReload(false);
    }
    // not used
    @Override public void onAdInfoChanged(LevelPlayAdInfo i_info) {}

    ////////////////////////////////////////////////////////////////
    // Lifecycle pass-through to IronSource
    ////////////////////////////////////////////////////////////////
    @Override
    public void onResume(Activity current) { IronSource.onResume(current); }
    @Override
    public void onPause(Activity current) { IronSource.onPause(current); }
}
