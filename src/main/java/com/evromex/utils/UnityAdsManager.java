/*
 * Drives Unity Ads for the game. onCreate starts SDK initialization and keeps the activity, show
 * loads a placement, and the load listener shows the ad as soon as it arrives. Outcomes go back to
 * native code: a full view as shown, any other completion as skipped, and a load or show failure
 * as an error. isReady, show and the load listener all read the stored activity, so onCreate must
 * run before show does anything.
 */
package com.evromex.utils;

import android.app.Activity;

import com.evromex.badlandbrawl.NativeInterface;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class UnityAdsManager implements UnityAdsManagerInterface, IUnityAdsInitializationListener {

    private String TAG="UnityAdsManager";
    private Activity m_activity = null;

    @Override
    public boolean isReady(String placementId) {
        // Readiness ignores placementId and requires only SDK initialization and a stored
        // activity, so a placement that has not loaded still counts as ready.
        return  UnityAds.isInitialized() && m_activity != null;
    }

    @Override
    public void onCreate(Activity activity) {
        // isInitialized turns true only once the SDK finishes, so a call to show before that
        // returns without loading.
        UnityAds.initialize(activity, "YOUR_UNITY_ADS_GAME_ID", this);
        m_activity = activity;
    }

    /**
     * Nothing is recorded here; isReady polls UnityAds.isInitialized instead.
     */
    @Override
    public void onInitializationComplete() {

    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

    }

    @Override
    public void show(String placementId) {
        if(isReady(placementId) && m_activity != null){
            UnityAds.load(placementId, loadListener);
        }
    }

    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener(){
        @Override
        public void onUnityAdsAdLoaded (String placementId) {
            UnityAds.show(m_activity, placementId, new UnityAdsShowOptions(), showListener);
        }

        @Override
        public void onUnityAdsFailedToLoad (String placementId, UnityAds.UnityAdsLoadError error, String message) {
            String unityAdsFailedToLoadMsg = "Unity Ads failed to load ad for " +
                    placementId +
                    " with error: [" +
                    error +
                    "] " +
                    message;
            // Load failures and show failures report the same native error call, so native code
            // cannot tell them apart.
            NativeInterface.onUnityAdsError(placementId);
        }
    };

    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure (String placementId, UnityAds.UnityAdsShowError error, String message) {
            String unityAdsShowFailureMsg = "Unity Ads failed to show ad for " +
                    placementId +
                    " with error: [" +
                    error +
                    "] " +
                    message;
            NativeInterface.onUnityAdsError(placementId);
        }

        @Override
        public void onUnityAdsShowStart (String placementId) {
            String unityAdsShowStartMsg = "onUnityAdsShowStart: " +
                    placementId;
        }

        @Override
        public void onUnityAdsShowClick (String placementId) {
            String unityAdsShowClickMsg = "onUnityAdsShowClick: " +
                    placementId;
        }

        @Override
        public void onUnityAdsShowComplete (String placementId, UnityAds.UnityAdsShowCompletionState state) {
            String unityAdsShowCompleteMsg = "onUnityAdsShowComplete: " +
                    placementId;

            // COMPLETED counts as shown, and every other state, such as SKIPPED, reports skipped,
            // so only a full view reaches onUnityAdsShown.
            if(state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)){
                NativeInterface.onUnityAdsShown(placementId);
            } else {
                NativeInterface.onUnityAdsSkipped(placementId);
            }
        }
    };
}
