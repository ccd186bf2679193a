/*
 * Connects Google Play Games sign-in to the game's native layer. onCreate builds a sign-in client
 * that asks for a server auth code. onResume tries a silent sign-in, and signInToPlayServices
 * starts the interactive sign-in activity, whose result comes back through onActivityResult. A
 * signed-in account is stored, the current player is looked up, and the auth code and player id go
 * to NativeInterface; failures and sign-out clear the stored account and reset the attempt
 * counter. All state is static and the activity is held weakly, so onCreate must run before any
 * other call.
 */
package com.evromex.playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;
import com.evromex.badlandbrawl.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class GooglePlayServicesManager implements GooglePlayServicesManagerInterface {
    private static final String TAG = "GooglePlayServices";

    /**
     * Passed to startActivityForResult so onActivityResult can pick out the sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code handed to GoogleApiAvailability's error dialog; onActivityResult does not
     * handle it.
     */
    private static final int RC_RESOLUTION_REQUEST = 9010;

    /**
     * Interactive attempts started since the last onDisconnected; a backed-out attempt leaves it
     * raised, so two of those block further requests whose silent_mode is not 1.
     */
    private static int g_signInCounter = 0;
    /**
     * Read only by the no-argument showFailureDialog; only the private setter changes it.
     */
    private static boolean m_showErrorDialogs = true;

    /**
     * Last reason given to giveUp, kept for the no-argument showFailureDialog.
     */
    private static SignInFailureReason mSignInFailureReason;

    private static PlayersClient m_playersClient;
    private static GoogleSignInClient m_googleSignInClient;
    private static GoogleSignInAccount m_googleSignInAccount;

    /**
     * Both references are null until onCreate runs, so getInstance or getParent called earlier
     * throws NullPointerException; once the referent is collected they return null.
     */
    protected static WeakReference<GooglePlayServicesManager> m_instance;
    protected static WeakReference<Activity> m_parent;

    static private GooglePlayServicesManager getInstance() {
        return m_instance.get();
    }
    static private Activity getParent() {
        return m_parent.get();
    }

    /**
     * Pairs a service error code with an activity result code; the one-argument constructor marks
     * the activity code as absent with NO_ACTIVITY_RESULT_CODE.
     */
    public class SignInFailureReason {
        static final int NO_ACTIVITY_RESULT_CODE = -100;

        int mServiceErrorCode;
        int mActivityResultCode;

        public SignInFailureReason(int serviceErrorCode) {
            this(serviceErrorCode, NO_ACTIVITY_RESULT_CODE);
        }

        SignInFailureReason(int serviceErrorCode, int activityResultCode) {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        int getActivityResultCode() {
            return mActivityResultCode;
        }

        int getServiceErrorCode() {
            return mServiceErrorCode;
        }

        @Override
        public String toString() {
            // The activity code appears only when one was supplied, so a reason built from a
            // service code alone prints just the service code.
            String result = "SignInFailureReason(serviceErrorCode:" + GameHelperUtils.errorCodeToString(mServiceErrorCode);
            if (mActivityResultCode == NO_ACTIVITY_RESULT_CODE) {
                result += ")";
            } else {
                result += ",activityResultCode:" + GameHelperUtils.activityResponseCodeToString(mActivityResultCode) + ")";
            }

            return result;
        }
    }

    /**
     * Reports false once the activity is gone, even if an account is still stored.
     */
    public boolean isSignedInToPlayServices() {
        if (getParent() == null) return false;
        
        return isSignedIn();
    }

    /**
     * The weak references are set first because the Players and Games clients built later read the
     * activity through getParent.
     */
    public void onCreate(Activity parent) {
        m_parent = new WeakReference<>(parent);
        m_instance = new WeakReference<>(this);
        Context applicationContext = Main.getInstance().getApplicationContext();
        String id = applicationContext.getString(R.string.googleplay_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(id)
                .build();
        m_googleSignInClient = GoogleSignIn.getClient(parent, gso);
        NativeInterface.googlePlayInited(1);
    }

    /**
     * Runs on every resume; signInSilently skips the request when already signed in or when the
     * stored preference is false.
     */
    public void onResume() {
        signInSilently();
    }

    public void onStart() {
        
    }

    /**
     * A silent_mode of 1 still starts the interactive activity but bypasses both the preference
     * check and the attempt cap.
     */
    public void signInToPlayServices(int silent_mode) {
        if (getParent() == null) return;
        if (isSignedIn()) return;
        if (!shouldShowSignIn() && silent_mode != 1) {
            notAllowedToSignIn();
            return;
        }


        // At most two sign-in attempts, unless silent_mode is 1
        boolean attempt_sign_in = true;

        // With the counter at 2, silent_mode 0 does nothing and tells native code nothing, while
        // silent_mode 1 raises the counter to 3 and starts the activity.
        if ((g_signInCounter >= 2) && !(silent_mode == 1)) attempt_sign_in = false;

        if (attempt_sign_in) {
            ++g_signInCounter;
            getInstance().beginUserInitiatedSignIn();
        }
    }

    public void signOutFromPlayServices() {
        if(getParent() == null) return;
        if (isSignedIn()) {
            getInstance().signOut();
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN:
                boolean success = false;
                // Other request codes fall through unhandled; an unsuccessful result goes to the
                // failure path below, and one without data (the player backed out) to native code.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // Only a null result skips the account lookup.
                if (result != null) {
                    success = true;
                }
                if (success) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        // getResult throws ApiException when the sign-in task failed; its status
                        // code is paired with the activity's responseCode for giveUp.
                        GoogleSignInAccount signedInAccount = task.getResult(ApiException.class);
                        onConnected(signedInAccount);
                    } catch (ApiException apiException) {
                        apiException.getMessage();
                        onSignInFailed();
                        onDisconnected();
                        giveUp(new SignInFailureReason(apiException.getStatusCode(), responseCode));
                    }
                } else {
                    // As after a failed silent sign-in: no dialog, and the attempt count stays.
                    onSignInFailed();
                }
                break;
        }
    }

    /**
     * Always returns an empty string.
     */
    public String fetchFriends() {
        return "";
    }

    private void notAllowedToSignIn() {
        if (getParent() == null) return;
        NativeInterface.googlePlayNotAllowedToSignIn();
    }

    /**
     * The operation text becomes the title of the failure dialog.
     */
    private OnFailureListener createFailureListener(final String operation) {
        return new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, operation);
            }
        };
    }

    /**
     * Only an ApiException leads to a dialog; any other exception leaves status at 0 and shows
     * nothing.
     */
    private void handleException(Exception e, String details) {
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
            showFailureDialog(apiException, details);
        }

        new StringBuilder().append("*** Exception: ").append(status).append(" ***");
    }

    /**
     * The activity's result arrives in onActivityResult under RC_SIGN_IN.
     */
    private void beginUserInitiatedSignIn() {
        if (!isSignedIn()) {
            getParent().startActivityForResult(m_googleSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    /**
     * Signed-in state is only whether an account is stored here; GoogleSignIn's own cached account
     * is not consulted.
     */
    private boolean isSignedIn() {
        return m_googleSignInAccount != null;
    }

    /**
     * Defaults to true when the key has never been written, so a first launch may sign in.
     */
    private boolean shouldShowSignIn() {
        SharedPreferences sharedPref = Main.getInstance().getSharedPreferences("brawl_prefs", Context.MODE_PRIVATE);
        boolean should_show = sharedPref.getBoolean("showGoogleSignIn", true);
        return should_show;
    }

    private void onConnected(final GoogleSignInAccount googleSignInAccount) {
        // Reference comparison: the same account object arriving again starts no second lookup,
        // while a new object for the same user does.
        if (m_googleSignInAccount != googleSignInAccount) {

            // Stored before the player lookup, so isSignedIn is true until that lookup fails.
            m_googleSignInAccount = googleSignInAccount;

            // Sign-in was successful, look up the player and pass the
            // server auth code on.
            m_playersClient = Games.getPlayersClient(getParent(), googleSignInAccount);

            m_playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                @Override
                public void onSuccess(Player player) {
                    // Success reaches native code only when GoogleSignIn has a last signed-in
                    // account; otherwise nothing is reported and the stored account stays.
                    GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(Main.getInstance().getApplicationContext());
                    if(lastSignedInAccount != null) {
                        // Anchors Play Games pop-ups to the activity's content view.
                        Games.getGamesClient(getParent(), lastSignedInAccount)
                                .setViewForPopups(getParent().getWindow().getDecorView().findViewById(android.R.id.content));
                        String playerId = player.getPlayerId();
                        NativeInterface.googlePlaySignInSucceeded(googleSignInAccount.getServerAuthCode(), playerId);

                        // Re-enables the preference so later resumes sign in silently.
                        showSignInNextTime(true);
                    }
                }
            }).addOnFailureListener(createFailureListener("There was a problem getting the player id!"))
              .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Signed in without a player: native code hears of the failure, and a later
                    // sign-in may try again.
                    onSignInFailed();
                    onDisconnected();
                }
            });
        }
    }


    private void onSignInFailed() {
        NativeInterface.googlePlaySignInFailed();
    }

    /**
     * Resetting the counter gives the next sign-in a fresh allowance of two interactive attempts.
     */
    private void onDisconnected() {
        m_playersClient = null;
        m_googleSignInAccount = null;

        g_signInCounter = 0;
    }

    /**
     * apply writes the preference asynchronously.
     */
    private void showSignInNextTime(boolean enable) {
        SharedPreferences.Editor spe = Main.getInstance().getSharedPreferences("brawl_prefs", Context.MODE_PRIVATE).edit();
        spe.putBoolean("showGoogleSignIn", enable);
        spe.apply();
    }

    private void setShowErrorDialogs(boolean showErrorDialogs) {
        m_showErrorDialogs = showErrorDialogs;
    }

    private void signInSilently() {
        if (!isSignedIn() && shouldShowSignIn()) {
            // The Activity-bound listener is dropped when the activity stops. A failed silent
            // sign-in reports to native code but leaves the counter and state unchanged.
            m_googleSignInClient.silentSignIn().addOnCompleteListener(getParent(), new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        onConnected(task.getResult());
                    } else {
                        NativeInterface.googlePlaySignInFailed();
                    }
                }
            });
        }
    }

    /**
     * On success the preference is cleared first, so later resumes stop signing in silently. On
     * failure the account stays stored, and the only feedback is handleException's dialog.
     */
    private void signOut() {
        m_googleSignInClient.signOut()
                    .addOnCompleteListener(getParent(), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                showSignInNextTime(false);

                                onDisconnected();

                                NativeInterface.googlePlaySignedOut();
                            } else {
                                // There was an error
                                handleException(task.getException(), "signOut() failed!");
                            }
                        }
            });
    }

    /**
     * For RESULT_APP_MISCONFIGURED it also prints debug details before showing the dialog.
     */
    private void giveUp(SignInFailureReason reason) {
        mSignInFailureReason = reason;
        if(reason.mActivityResultCode == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED) {
            GameHelperUtils.printMisconfiguredDebugInfo(Main.getInstance().getApplicationContext());
        }
        showFailureDialog();

    }

    private void showFailureDialog() {
        // Does nothing when giveUp has never recorded a reason.
        if (mSignInFailureReason != null) {
            int serviceErrorCode = mSignInFailureReason.getServiceErrorCode();
            int activityResponseCode = mSignInFailureReason.getActivityResultCode();

            if (m_showErrorDialogs) {
                showFailureDialog(getParent(), activityResponseCode, serviceErrorCode);
            } else {
                new StringBuilder().append( "Not showing error dialog because mShowErrorDialogs==false. "
                        + "Error was: " + mSignInFailureReason);
            }
        }
    }

    /**
     * The details text is the title and the exception message is the body.
     */
    private void showFailureDialog(ApiException e, String details) {
        int status = e.getStatusCode();
        String message = e.getMessage();
        Dialog alert = makeSimpleDialog(getParent(), details, message);
        alert.show();

    }

    /**
     * Known Games result codes map to GameHelperUtils message indexes 1, 2 or 3. Any other code
     * asks GoogleApiAvailability for a dialog based on the device's current Play services status,
     * not on serviceErrorCode. When that yields null, the fallback is message 0 followed by the
     * error code's name.
     */
    private void showFailureDialog(Activity parentActivity, int actResp, int serviceErrorCode) {
        if(parentActivity == null) return;

        Dialog alert;

        switch (actResp) {
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                alert = makeSimpleDialog(parentActivity, GameHelperUtils.getString(parentActivity, 2));
                break;
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                alert = makeSimpleDialog(parentActivity, GameHelperUtils.getString(parentActivity, 1));
                break;
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                alert = makeSimpleDialog(parentActivity, GameHelperUtils.getString(parentActivity, 3));
                break;
            default:
                {
                    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

                    alert = apiAvailability.getErrorDialog(parentActivity, apiAvailability.isGooglePlayServicesAvailable(Main.getInstance().getApplicationContext()),
                            RC_RESOLUTION_REQUEST);
                    if (alert == null) {
                        String msg = GameHelperUtils.getString(parentActivity, 0)
                        + " " + GameHelperUtils.errorCodeToString(serviceErrorCode);
                        alert = makeSimpleDialog(parentActivity, msg);
                    }
                }
        }

        alert.show();
    }

    /**
     * The neutral OK button has no listener, so pressing it only closes the dialog.
     */
    private Dialog makeSimpleDialog(Activity parentActivity, String text) {
        return (new AlertDialog.Builder(parentActivity)).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    private Dialog makeSimpleDialog(Activity parentActivity, String title, String text) {
        return (new AlertDialog.Builder(parentActivity)).setMessage(text).setTitle(title).setNeutralButton(android.R.string.ok, null).create();
    }
}
