/*
 * Runs the app's main screen, which is its VPN client. On launch it shows a splash while it posts
 * an 'initialize' command to an address from get_domain, then stores the reply's server list, ad
 * units, flags and texts through xd.editor and swaps the splash for the main layout. A tap on the
 * connection layout checks VPN permission, draws a random server with get_one_config, loads its
 * profile and hands off to CONNECT_REQUEST, which starts either the XD_TUNNEL service or
 * connectVpn depending on VpnType. The string cache_vpn_status, mostly set by the three lottie_
 * methods, drives both the tap handler and the 20-second timeout loop in connection_checker.
 * Interstitial and native ads, update prompts, rating, sharing and language views read the same
 * stored settings.
 */
package com.xd.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.squareup.picasso.Picasso;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.BindUtils;
import de.blinkt.openvpn.base.VPNActivity;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on VPNActivity for isRunning, isConnected, stopVpn, connectVpn, loadVpnProfile,
 * getVpnProfile, addVPNStatusListener and clearListener, which this class calls unqualified and
 * does not declare.
 */
public class MainActivity extends VPNActivity {

        /**
         * Set true in onResume and false only in onDestroy, so it stays true while the activity is
         * merely paused. The ad methods and onConnected return early when it is false, which keeps
         * late callbacks from touching a destroyed screen.
         */
        private boolean this_is_open = false;
        /**
         * Kept as fields so onPause and onDestroy can dismiss them. Each field holds only the
         * dialog built most recently.
         */
        private Dialog dialog_CheckConnection, dialog_CloseDialog;
        /**
         * Passed with the key bytes to Encryption.getDefault in get_domain. Changing it changes
         * what every DomainList entry decrypts to.
         */
        private String salt = "XD";

        /**
         * Ciphertexts that get_domain decrypts one per call while no VPN is connected, walking
         * them with index_domain and wrapping to 0 after the last. Neighbouring entries repeat, so
         * consecutive calls can try the same ciphertext twice before moving on.
         */
        private String DomainList[] = {
                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",
                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",

                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",
                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",

                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",
                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",

                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",
                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",

                "VWPHI/DY/Uz2bSTJRgWE0KhqpjrSN18dCm7SWVuWhU3+Pd26nHU7jRbbrXQ+4HpIs8J3mt6mGY0o5mkwB6HAYR1t+nhmRFTbw0oruFgZ2Ag="
        };
        /**
         * Counterpart of DomainList used when isConnected() is true, with its own
         * index_domain_VpnEnabled. Both lists share the single try_api budget.
         */
        private String DomainList_VpnEnabled[] = {
                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",
                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",

                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",
                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",

                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",
                "h1YrOdXQHJ7FZa/vy8JVYUI9Qc0e2JRsWQKOYG9NKQ7+7ZpO0jwb9vRlUQZEiXYj+pmWbcPbXJsnidggNe1oHg==",

                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",
                "neAtKQLZWokxGZ42NCrbwAx7nHroROlS6hCKoNqvoBSKBlnendxrTtFXpQKVzvV8t3ZaTgeZ9+l/Rxe87Oq//g==",

                "VWPHI/DY/Uz2bSTJRgWE0KhqpjrSN18dCm7SWVuWhU3+Pd26nHU7jRbbrXQ+4HpIs8J3mt6mGY0o5mkwB6HAYR1t+nhmRFTbw0oruFgZ2Ag="
        };

        /**
         * Set in onCreate and handed out by getInstance; the delayed runnable in onConnected
         * reaches the activity through it.
         */
        private static MainActivity instance;
        /**
         * Null means the 20-second connect timer has not started. connection_checker stamps it on
         * its first tick while connecting, and CONNECT_REQUEST and onConnected reset it to null so
         * each attempt measures from a fresh start.
         */
        public static Date last_request_time;
        /**
         * Guards AdMobInitializer, which is reached both from onCreate and from the initialize
         * response, so MobileAds is set up at most once per activity instance.
         */
        private boolean MobileAds_IsInitialized = false;
        /**
         * Replaced by the chosen server's "ip" whenever a profile loads. It is shown in the
         * check-connection dialog and sent in the 'err_ip' report when a connect attempt times
         * out.
         */
        private String real_ip = "203.0.113.90";
        /**
         * Holds "connecting", "connected" or "disconnected". The initial "disconnect" matches none
         * of them, so until a lottie_ method runs the tap handler takes the not-connecting branch.
         */
        public String cache_vpn_status = "disconnect";
        /**
         * One of "xd_sh", "xd_tunnel" or "openvpn". CONNECT_REQUEST routes on it, and
         * get_one_config uses it both as the suffix of the "enable_" server flag and as the name
         * of the server field that holds the protocol endpoint.
         */
        private String VpnType = "xd_sh"; //, openvpn

        public XD xd;
        private AppUpdateManager appUpdateManager;
        /**
         * Passed to startUpdateFlowForResult and matched in onActivityResult to tell the update
         * result apart from other results.
         */
        private static final int FLEXIBLE_APP_UPDATE_REQ_CODE = 124;
        /**
         * Set by startUpdateFlow when the store version is at least 10 above ours; after that, a
         * cancelled update reopens the flow instead of letting the user continue.
         */
        private boolean update_is_force = false;
        /**
         * Failed pings allowed across the recursive draws in get_one_config before it gives up and
         * returns null.
         */
        private int max_try_ping = 10;
        /**
         * Counts failed pings across recursive get_one_config calls; reset to 0 on a successful
         * ping and when the limit is reached.
         */
        private int try_ping = 0;
        /**
         * Next DomainList position for get_domain; connection_checker resets it to 0 after a
         * connect timeout.
         */
        private int index_domain = 0;
        private int index_domain_VpnEnabled = 0;
        /**
         * Upper bound on get_domain calls. Once try_api reaches 6 get_domain returns null, and
         * Initialize and the retries in its listener stop on a null domain.
         */
        private int max_try_api = 6;
        /**
         * Incremented on every get_domain call from either list; no code in this class lowers it,
         * so the budget covers the activity's whole lifetime.
         */
        private int try_api = 0;
        /**
         * Filled near the end of onCreate, after Initialize has already been called.
         */
        public static String PACKAGE_NAME;
        /**
         * Read from the package info near the end of onCreate and sent as the "version" body
         * parameter in server requests; startUpdateFlow compares it with the store version.
         */
        public static int VERSION_CODE;
        /**
         * In-layout panel that animation_toast slides in and close_toast_message slides out; a tap
         * on it calls dismiss_xd_toast.
         */
        LinearLayout xd_toast;
        private LinearLayout linear_splash, linear_main;
        /**
         * Fade length in milliseconds for hideMenu and showMenu.
         */
        private final int ANIMATION_DURATION = 500;
        /**
         * True for 2 seconds after the first back press; onBackPressed finishes only when it is
         * still set.
         */
        boolean doubleBackToExitPressedOnce = false;

        /**
         * Made visible while a server is being chosen and hidden again by get_one_config on every
         * path that reaches a ping result, a ping error or an accepted server.
         */
        private TextView wait_ping_find;
        /**
         * Stacked animations toggled by the lottie_ methods; the connecting state shows the
         * disconnected and connecting animations together.
         */
        private LottieAnimationView lottie_animation_disconnected, lottie_animation_connected, lottie_animation_connecting;

        private RadioGroup RadioGroup_VpnType;

        /**
         * Returns the activity created last, or null before any onCreate has run.
         */
        public static MainActivity getInstance() {
            return instance;
        }

        ///////////// ADS
        InterstitialAd mInterstitialAd;
        /**
         * Set true just before show() and in onAdShowedFullScreenContent, cleared on dismissal,
         * failed show or failed load. onPause reads it to tell an ad covering the screen apart
         * from the user leaving the app.
         */
        boolean mInterstitialAd_isShowing = false;
        /**
         * While the check-connection dialog is up, leaving the screen stops the VPN and the tunnel
         * and closes the dialog, unless the pause comes from an interstitial being shown over it.
         */
        @Override
        protected void onPause() {
            super.onPause();
            if (dialog_CheckConnection!=null && dialog_CheckConnection.isShowing() ) {
                Log.e("------>",mInterstitialAd_isShowing+"::::");
                if (!mInterstitialAd_isShowing) {
                    stopVpn();
                    // Any exception from the tunnel is swallowed so the dialog is still dismissed
                    // and the toast still hidden.
                    try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                    try{dialog_CheckConnection.dismiss();}catch(Exception ex){}
                    dismiss_xd_toast();
                }
            }
        }

        /**
         * Does nothing while "AppUnitId" holds its "empty" default; that key is written by the
         * initialize response, which calls this method again after storing it. The flag is set
         * before MobileAds.initialize so a second call cannot start another setup.
         */
        private void AdMobInitializer() {
            if (xd.pref.getString("AppUnitId", "empty").equals("empty"))
                return;

            MobileAds_IsInitialized = true;
            //initialize Meta-data
            try {
                // Writes the stored app id into the metadata bundle of the ApplicationInfo
                // returned here and logs the value before and after. A package without metadata
                // leaves aBundle null, and the resulting NullPointerException is caught below.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                Log.e("****>", "Name Found: " + aBundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
                ai.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", xd.pref.getString("AppUnitId", "null"));
                Log.e("****>", "ReNamed Found: " + aBundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

            // Once MobileAds reports ready, shows either the custom native card or an AdMob native
            // ad, then, if enabled, loads an interstitial and tries to show it 6 seconds later. If
            // it has not loaded by then the show call only logs.
            MobileAds.initialize(this, initializationStatus -> {

                // Exceptions from the native ad setup are dropped so the interstitial step below
                // still runs.
                try {
                    custom_native_ads(xd.pref.getBoolean("show_custom_ads_native", false), xd.pref.getString("CustomAds_native_url", ""), xd.pref.getString("CustomAds_native_img", ""), xd.pref.getString("NativeUnitId", "null"));
                } catch (Exception e) { }

                if (xd.pref.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {
                    AdmobInterstitial(false);
                    new Handler().postDelayed(() -> {
                         AdmobInterstitialShow_ifLoaded(0);
                    },6000);
                }

            });
        }

        /**
         * Loads an interstitial unless one is already held; with force_reload false a held ad is
         * shown at once instead of loading another. onConnected passes true so a fresh request
         * goes out even when an ad is held. Each load that goes ahead also posts
         * CustomAdsXD().XFull after 250 ms.
         */
        private void AdmobInterstitial(boolean force_reload) {
            if (!this_is_open) {
                Log.e("========>","returned"); return ;
            }
            runOnUiThread(() -> {
                // With "ShowAds_WhenVpnDisabled" false and no VPN running, nothing is loaded; the
                // flag defaults to true when never stored.
                if (!xd.pref.getBoolean("ShowAds_WhenVpnDisabled",true) && !isRunning()) {
                    Log.e("---->","ads return");
                    return ;
                }Log.e("---->","ads continue");
                if (mInterstitialAd != null && !force_reload){
                    AdmobInterstitialShow_ifLoaded(0);
                    Log.e("========>","interstitial Video is Loaded (Return From Load).");
                    return;
                }
                new Handler().postDelayed(() -> new CustomAdsXD().XFull(this), 250);
                Log.i("------->","InterstitialUnitId: " + xd.pref.getString("InterstitialUnitId", "null"));
                Log.e("========>","REQUEST");
                InterstitialAd.load(this,
                xd.pref.getString("InterstitialUnitId", "null"),
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clears the showing flag so a later onPause is not mistaken for an ad
                        // being on screen.
                        mInterstitialAd_isShowing = false;
                        Log.e("========>","onAdFailedToLoad AdmobInterstitial: " + loadAdError.getMessage() + " | " + xd.pref.getString("InterstitialUnitId", "null"));
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The callbacks attached here track the showing flag and request the next
                        // ad after each dismissal.
                        mInterstitialAd = interstitialAd;
                        Log.e("========>","onAdLoaded");
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                mInterstitialAd_isShowing = false;
                                Log.e("========>","dismissed");
                                // onAdShowedFullScreenContent nulls mInterstitialAd, so normally
                                // every dismissal triggers a new load and an ad is ready for the
                                // next show point.
                                if (mInterstitialAd == null) {
                                    Log.e("========>","REQUEST 2");
                                    AdmobInterstitial(false);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                mInterstitialAd_isShowing = false;
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd_isShowing = true;
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }
                });
            });
        }

        /**
         * Shows the held interstitial after delay milliseconds, if there is one; it never starts a
         * load. Returns early after onDestroy and, inside the posted runnable, when ads are
         * disabled while no VPN runs.
         */
        private void AdmobInterstitialShow_ifLoaded(int delay) {
            if (!this_is_open) {
                Log.e("========>","returned"); return ;
            }
            runOnUiThread(() -> {
                new Handler().postDelayed(() -> {
                    if (!xd.pref.getBoolean("ShowAds_WhenVpnDisabled",true) && !isRunning()) {
                        Log.e("---->","ads return");
                        return ;
                    }Log.e("---->","ads continue");
                    if (mInterstitialAd != null) {
                        // The flag is raised before show() so the onPause caused by the ad
                        // covering the activity does not stop the VPN.
                        mInterstitialAd_isShowing = true;
                        mInterstitialAd.show(MainActivity.this);
                        Log.e("========>","interstitial is Showed.");
                    } else {
                        Log.e("========>","The interstitial ad wasn't ready yet.");
                    }
                }, delay);
            });
        }

        /**
         * Marks the activity open for the ad and status callbacks, sets the status bar colour on
         * API 21 and above, and redraws the animation from the real VPN state, since that state
         * may have changed while the screen was away.
         */
        @Override
        protected void onResume() {
            super.onResume();
            this_is_open = true;
            Log.e("========>","onResume");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
            getWindow().getDecorView();
            /***** NetworkState *****/
            if (isConnected())
                lottie_connected();
            else if (isRunning())
                lottie_connecting();
            else
                lottie_disconnected();
        }

        /**
         * The open flag is cleared first so late onConnected and ad callbacks return early. The
         * listener is removed and both dialogs are dismissed so none stays attached to the
         * destroyed activity.
         */
        @Override
        protected void onDestroy() {
            this_is_open = false;
            Log.e("========>","onDestroy");
            BindUtils.unBind(this);
            clearListener();
            try{
                if (dialog_CheckConnection!=null && dialog_CheckConnection.isShowing() )
                    dialog_CheckConnection.dismiss();
            }catch(Exception ex){}
            try{
                if (dialog_CloseDialog!=null && dialog_CloseDialog.isShowing() )
                    dialog_CloseDialog.dismiss();
            }catch(Exception ex){}
            super.onDestroy();
        }

        /**
         * Setup runs in a fixed order: bind the VPN core, stop a pending connect, apply stored
         * translations, then check the network and another active VPN; each check returns early
         * and skips everything below, Initialize included. Networking must be initialized before
         * Initialize posts its first request.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            instance = MainActivity.this;
            xd = new XD(this);

            BindUtils.bind(this); //OPENVPN CORE Bind

            // A connection left pending in VpnStatus is stopped so the screen does not start with
            // a half-open connect.
            if (VpnStatus.isVpnPendingServer()){
                stopVpn(); try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){} }

            // Translations saved by an earlier initialize response are applied before the first
            // frame, so the splash already shows translated text.
            if (!xd.pref.getString("lang_content", "").equals("")) {
                try {
                    xd.Setup_Language_Data(new JSONObject(xd.pref.getString("lang_content", "")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                xd.recursiveLoopChildren(findViewById(R.id.parent));
            }

            linear_splash = findViewById(R.id.linear_splash);
            linear_main = findViewById(R.id.linear_main);
            wait_ping_find = findViewById(R.id.wait_ping_find);
            lottie_animation_disconnected = findViewById(R.id.lottie_animation_disconnected);
            lottie_animation_connected = findViewById(R.id.lottie_animation_connected);
            lottie_animation_connecting = findViewById(R.id.lottie_animation_connecting);
            /***** NetworkState *****/
            if (!haveNetworkConnection()) {
                final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_internet_disconnect);
                dialog.setCancelable(false);
                Button btn_retry = dialog.findViewById(R.id.BTN_RetryVpn);
                btn_retry.setOnClickListener(view -> {
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    finish();
                    startActivity(intent);
                });
                xd.recursiveLoopChildren(dialog.findViewById(R.id.parent));
                dialog.show();
                return;
            }
            /***** NetworkState *****/
            if (is_AnotherVpnEnableHandle(true))
                return;

            /********** RadioBtn */
            RadioGroup_VpnType = findViewById(R.id.RadioGroup_VpnType);
            // The stored protocol defaults to "xd_sh"; any other stored value, "openvpn" included,
            // checks the tunnel button.
            if (xd.pref.getString("VpnType", "xd_sh").equals("xd_sh")) {
                RadioGroup_VpnType.check(R.id.XD_SH_RadioBtn);
            } else {
                RadioGroup_VpnType.check(R.id.XD_TUNNEL_RadioBtn);
            }
            VpnType = xd.pref.getString("VpnType", "xd_sh");
            // A protocol change is refused while a VPN runs, is connected or is connecting. The
            // reverting check() fires this listener once more, and that call re-checks the already
            // checked button, which RadioGroup ignores, so it does not loop.
            RadioGroup_VpnType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (isRunning() || isConnected() || VpnStatus.isVPNConnecting()) {
                        Toast.makeText(getApplicationContext(), xd.TR("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                        if (xd.pref.getString("VpnType", "xd_sh").equals("xd_sh")) {
                            RadioGroup_VpnType.check(R.id.XD_SH_RadioBtn);
                        } else {
                            RadioGroup_VpnType.check(R.id.XD_TUNNEL_RadioBtn);
                        }
                    } else {
                        // Only the two values from get_protocol_selected are ever stored from
                        // here; "openvpn" is set only by update_available_method.
                        xd.editor.putString("VpnType",  get_protocol_selected(group).toLowerCase()).apply();
                        VpnType = xd.pref.getString("VpnType", "xd_sh");
                    }
                }
            });
            /********** RadioBtn */
            AndroidNetworking.initialize(this, new OkHttpClient().newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5,TimeUnit.SECONDS)
                    .build());

            // A null domain makes Initialize return without posting anything or starting its
            // splash timer.
            Initialize(get_domain());

            xd_toast = findViewById(R.id.xd_toast);
            xd_toast.setOnClickListener(view -> dismiss_xd_toast());



            // The layout is dimmed and disabled for 3 seconds after each tap so repeated taps
            // cannot start overlapping connect or cancel actions.
            findViewById(R.id.connection_layout).setOnClickListener(view -> {
                findViewById(R.id.connection_layout).setAlpha(0.5f);
                findViewById(R.id.connection_layout).setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                         findViewById(R.id.connection_layout).setEnabled(true);
                        findViewById(R.id.connection_layout).setAlpha(1.0f);
                    }
                }, 3000);

                // A tap while connecting cancels: the status is set first, then the VPN and tunnel
                // are stopped and the disconnected animation is shown.
                if (cache_vpn_status.equals("connecting")) { //CANCEL THE CONNECTING
                    cache_vpn_status = "disconnected";
                    vibrate_();
                    stopVpn(); try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                    lottie_disconnected();
                } else {
                    // A tap while connected only opens the confirm dialog; the stop itself happens
                    // in showCloseDialog.
                    if (isConnected()) { //CONNECTED AND I NEED TO STOP
                        showCloseDialog();
                    } else {
                        //DISCONNECTED
                        Intent intent = VpnService.prepare(MainActivity.this);
                        if (intent != null) {
                            try {
                                startActivityForResult(intent, 8958);
                            } catch (ActivityNotFoundException ane) {
                                VpnStatus.logError(R.string.no_vpn_support_image);
                            }
                        } else {
                            // With permission present, the wait text shows and the layout stays
                            // disabled while a server is drawn 1 second later on the main thread.
                            // A null config means no usable server, and recreate_full restarts the
                            // process.
                            wait_ping_find.setVisibility(View.VISIBLE);
                            findViewById(R.id.connection_layout).setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    JSONObject config = get_one_config();
                                    if (config == null) {
                                        recreate_full();
                                        return;
                                    }
                                    try {
                                        loadVpnProfile(config.getString("config"));
                                        // Tweaks the loaded profile: its app list is treated as
                                        // apps to exclude, no IPv6 default route is added, the app
                                        // name is used, and the block flags come from the stored
                                        // server values, IPv4 defaulting to off and IPv6 to on.
                                        getVpnProfile().mAllowedAppsVpnAreDisallowed = true;
                                        getVpnProfile().mUseDefaultRoutev6 = false;
                                        getVpnProfile().mName = getString(R.string.app_name);
                                        getVpnProfile().mXDBlockIPV4 = xd.pref.getBoolean("mXDBlockIPV4", false);
                                        getVpnProfile().mXDBlockIPV6 = xd.pref.getBoolean("mXDBlockIPV6", true);
                                        real_ip = config.getString("ip");

                                        if (xd.pref.getBoolean("ShowIn_Connecting_AdmobInterstitial", false))
                                            AdmobInterstitialShow_ifLoaded(1000);

                                    } catch (Exception ex) {
                                    }
                                    vibrate_();
                                    CONNECT_REQUEST();
                                    lottie_connecting();

                                }
                            }, 1000);
                        }
                    }
                }
            });

            //Vpn Call Back
            addVPNStatusListener(new VPNActivity.VPNStatusListener() {
                @Override
                public void onConnected() {
                    // The timeout stamp is cleared first, so connection_checker restarts its
                    // 20-second window; the status stays "connecting" until lottie_connected runs
                    // 6 seconds later. Example: connected at t, the next 2.5-second tick stamps t
                    // plus up to 2.5, and the status changes at t+6, well under 20 seconds.
                    last_request_time = null;
                    Log.e("========>","CONNECTED");
                    if (!this_is_open) {
                        Log.e("========>","returned"); return ;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                               // A forced reload requests a fresh interstitial for the show
                               // attempt 6 seconds later, even if an older ad is held.
                               AdmobInterstitial(true);
                            findViewById(R.id.connection_layout).setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    vibrate_();
                                    getInstance().showCheckConnectionDialog();
                                    AdmobInterstitialShow_ifLoaded(0);
                                    findViewById(R.id.connection_layout).setEnabled(true);
                                    getInstance().lottie_connected();
                                }
                            }, 6000);
                        }
                    });
                }
    
                @Override
                public void onConnectStart() {
                    if (!cache_vpn_status.equals("connecting"))
                        lottie_connecting();
                }
                @Override
                public void onPaused() {
                }
    
                @Override
                public void onNoNetwork() {
                }
                @Override
                public void onAuthFailed() {
                    Log.e("----->","onAuthFailed");
                    stopVpn();
                    try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                    if (cache_vpn_status.equals("connecting")){
                        
                    }
                }
    
                @Override
                public void onConnectClose() {
                    Log.e("----->","onConnectClose");
                    stopVpn();
                    try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                    if (cache_vpn_status.equals("connecting")){
                     
                    }
                }
    
                @Override
                public void onUnknown() {
                    Log.e("----->","onUnknown");
                    stopVpn();
                    try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                    if (cache_vpn_status.equals("connecting")){
                        
                    }
                }
            });

            findViewById(R.id.linearLayoutMainHome).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the notification text stored by the initialize response, or the
                    // built-in fallback before any response has arrived.
                    showBottomSheetText(xd.pref.getString("notification", "please try again later"));
                }
            });

            findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
                }
            });
            findViewById(R.id.linearLayoutLanguage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    xd.Lang_list();
                }
            });
            findViewById(R.id.BtnShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareOptionsDialog();
                }
            }); 
            // Does work here only if an earlier run stored "AppUnitId"; on a first launch the
            // initialize response makes this call instead.
            if (!MobileAds_IsInitialized)
                AdMobInitializer();
                        /**** Version ****/
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionCode from the installed package becomes the app-wide VERSION_CODE; a
                // lookup failure leaves it at 0.
                VERSION_CODE = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            PACKAGE_NAME = getApplicationContext().getPackageName();
            /**** Version ****/
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            checkUpdate();
        }

        /**
         * Finishes only on a second press within 2 seconds. Example: a press at 0 s shows the
         * toast, a press at 1.5 s closes the activity, while a press at 2.5 s just shows the toast
         * again.
         */
        @Override
        public void onBackPressed() {
            if (doubleBackToExitPressedOnce) {
                finish();
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }

        /**
         * Builds an intent back to this activity with FLAG_ACTIVITY_SINGLE_TOP, so an instance
         * already on top of the task is reused instead of a new one being stacked.
         */
        @Override
        public Intent getJumpIntent() {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), MainActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }

        /**
         * Acts only on the update request code. OK shows a toast; a cancel re-checks only when the
         * update is forced; any other code always re-checks, so a failed update is offered again.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            /***** UPDATE *****/
            if (requestCode == FLEXIBLE_APP_UPDATE_REQ_CODE) {
                switch (resultCode) {
                    case RESULT_OK:
                        Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                        break;
                    case RESULT_CANCELED:
                        Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                        if (update_is_force)
                            checkUpdate();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                        checkUpdate();
                        break;
                }
            }
            /***** UPDATE *****/
        }

        /**
         * Routing: "xd_sh" and "xd_tunnel" start the XD_TUNNEL service with the matching type when
         * their global flag is on, which defaults to true, and fall back to connectVpn when it is
         * off; any other type, such as "openvpn", always uses connectVpn. Every path then restarts
         * the timeout loop.
         */
        private void CONNECT_REQUEST() {
            if (VpnType.equals("xd_sh")) {
                if (xd.pref.getBoolean("global_enable_xd_sh", true)) {
                    Intent intent = new Intent(MainActivity.this, XD_TUNNEL.class);
                    intent.putExtra("action", "start");
                    intent.putExtra("type", "xd_sh");
                    startService(intent);
                } else{
                    connectVpn();
                }
            } else if (VpnType.equals("xd_tunnel")) {
                if (xd.pref.getBoolean("global_enable_xd_tunnel", true)) {
                    Intent intent = new Intent(MainActivity.this, XD_TUNNEL.class);
                    intent.putExtra("action", "start");
                    intent.putExtra("type", "xd_tunnel");
                    startService(intent);
                } else{
                    connectVpn();
                }
            }else{
                connectVpn();
            }
            // Clearing the stamp makes the 20-second window start at the loop's first tick instead
            // of at an older attempt's time.
            last_request_time = null;
            connection_checker();
        }

        /**
         * Launches a fresh instance in a new task, finishes this one and then exits the whole
         * process, so all static and in-memory state such as try_api and try_ping starts over in
         * the new process.
         */
        private void recreate_full() {
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
            Runtime.getRuntime().exit(0);
        }
        
        /**
         * Stops the current connection, draws another server, loads its profile and connects
         * again. Unlike the tap path it sets only the profile name, not the block or routing
         * options, and a null draw restarts the process.
         */
        private void reconnect() {
            try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
            stopVpn(); try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
            JSONObject config = get_one_config();
            if (config == null) {
                recreate_full();
                return;
            }
            try {
                loadVpnProfile(config.getString("config"));
                getVpnProfile().mName = getString(R.string.app_name);
                real_ip = config.getString("ip");
            }catch (Exception ex){ } 
            CONNECT_REQUEST();
        }

        /**
         * Picks a random server from the stored 'server_list' and decodes its configs. For xd_sh
         * and xd_tunnel it keeps drawing until a server has the protocol enabled and passes the
         * optional ping check. Returns null after max_try_ping failed pings, when no server has
         * the protocol enabled or when the stored list is not valid JSON, and callers treat null
         * as a reason to restart. It touches views, so it must run on the main thread.
         */
        private JSONObject get_one_config() {
            // Filled with the decoded "config" and "ip" keys; callers read both.
            JSONObject that_result = new JSONObject();

            try {
                // An empty or never-stored list is not valid JSON, so it ends in the catch at the
                // bottom, which restarts the activity.
                JSONArray server_list = new JSONArray(xd.pref.getString("server_list", ""));

                int min = 0;
                int max = server_list.length() - 1;

                Random r = new Random();
                // Picks an index from 0 to length-1. Example: 5 servers give nextInt(5), so
                // indices 0 to 4.
                int random = r.nextInt(max - min + 1) + min;
                JSONObject random_result = server_list.getJSONObject(random);

                String config = random_result.getString("config");
                // The stored config is reversed, decrypted with EasyAES and reversed again; the
                // endpoint field below goes through the same three steps.
                config = new StringBuffer(config).reverse().toString();
                config = EasyAES.decryptString(config, this);
                config = new StringBuffer(config).reverse().toString();
                that_result.put("config", config);
                that_result.put("ip", random_result.getString("ip"));

                // only for the xd_sh and xd_tunnel protocols
                if ((xd.pref.getBoolean("global_enable_xd_tunnel", true) || xd.pref.getBoolean("global_enable_xd_sh", true)) && VpnType.equals("xd_sh"))
                {  }
                else if (VpnType.equals("xd_tunnel"))
                {  }
                else return that_result;


                // A missing 'enable_<VpnType>' key throws JSONException and ends in the restart
                // below. A disabled server triggers a fresh random draw, which can pick the same
                // server again, as long as any server has the protocol enabled; else null.
                if (random_result.getBoolean("enable_" + VpnType) == false) {
                    for (int i = 0; i < server_list.length(); i++)
                        if (server_list.getJSONObject(i).getBoolean("enable_" + VpnType))
                            return get_one_config();
                    return null;
                }else{
                    Log.e("------>", random_result.getString("ip"));
                    Log.e("----->", "FIND CONFIG");
                    // The server field named after VpnType holds this protocol's encrypted
                    // endpoint.
                    String config_tcp = random_result.getString(VpnType);
                    config_tcp = new StringBuffer(config_tcp).reverse().toString();
                    config_tcp = EasyAES.decryptString(config_tcp, this);
                    config_tcp = new StringBuffer(config_tcp).reverse().toString();
                    try{
                        //PING
                        if ((xd.pref.getBoolean("CheckPing", false) && VpnType.equals("xd_tunnel")) || (xd.pref.getBoolean("CheckPing_SH", false) && VpnType.equals("xd_sh") )) {
                            Log.e("====>", "ping");
                            // After 10 failed pings the counter resets and null is returned, which
                            // callers answer with recreate_full. Example: failures raise try_ping
                            // from 0 to 10 across 10 draws, and the eleventh draw returns here.
                            if (try_ping >= max_try_ping) {
                                try_ping = 0;
                                wait_ping_find.setVisibility(View.GONE);
                                findViewById(R.id.connection_layout).setEnabled(true);
                                return null;
                            }
                            PingResult pingResult = Ping.onAddress(config_tcp.split(":")[0]).setTimeOutMillis(3000).doPing();
                            Log.e("=====>", pingResult + ":::::");
                            // Only a result containing " 0% packet loss" counts as success; the
                            // leading space keeps "100% packet loss" from matching, and any
                            // partial loss counts as a failure.
                            if (pingResult != null && pingResult.fullString != null && pingResult.fullString.contains(" 0% packet loss")) {
                                Log.e("===========>", "Success Ping"); // SUCCESS
                                try_ping = 0;
                                wait_ping_find.setVisibility(View.GONE);
                                findViewById(R.id.connection_layout).setEnabled(true);
                            } else { // ERROR
                                Log.e("===========>", "Error Ping - Getting new Config");
                                // A failed ping draws a fresh random server, which may be the same
                                // one again.
                                try_ping = try_ping + 1;
                                return get_one_config();
                            }
                        }
                    }catch (Exception ex) {Log.e("===========>", "ERROR::::::::::::::" + ex.toString());}
                      wait_ping_find.setVisibility(View.GONE);
                      findViewById(R.id.connection_layout).setEnabled(true);
                    // The decoded endpoint is stored under a key equal to VpnType, "xd_sh" or
                    // "xd_tunnel".
                    xd.editor.putString(VpnType, config_tcp).apply();
                }
            } catch (JSONException e) {
                // A JSON error restarts the activity and returns null; every caller then also
                // calls recreate_full.
                e.printStackTrace();
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                finish();
                return null;
            }
            return that_result;
        }

        /**
         * Truncates toward zero. Example: 19,900 ms gives 19, so the 20-second timeout fires only
         * on a tick at least a full 20 s after the stamp; a reversed pair of dates gives a
         * negative count.
         */
        public static int get_seconds_between_2_times(Date startDate, Date endDate) {
            long difference = endDate.getTime() - startDate.getTime();
            return (int) TimeUnit.MILLISECONDS.toSeconds(difference);
        }
        /**
         * Polls every 2.5 s while the status is "connecting". The first tick stamps the start,
         * later ticks compare. Example: started at 0 s, stamp at 2.5 s, timeout on the tick at
         * 22.5 s. A timeout stops the VPN, shows a warning, resets the stamp and domain index, and
         * reports the server ip.
         */
        private void connection_checker() {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (cache_vpn_status.equals("connecting")) {
                        if (last_request_time == null) {
                            last_request_time = new Date();
                        } else {
                            if (get_seconds_between_2_times(last_request_time, new Date()) >= 20) {
                                stopVpn();
                                try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                                // lottie_disconnected changes the status, so the
                                // connection_checker call below schedules one last tick that then
                                // ends the loop.
                                lottie_disconnected();
                                animation_toast("warning", 5000, xd.TR("ERROR"), xd.TR("Try Again Click Connect"));
                                last_request_time = null;
                                index_domain = 0;
                                try{
                                    // The report takes another get_domain call from the shared
                                    // try_api budget and ignores both outcomes; the try keeps a
                                    // failure while building it from breaking the loop.
                                    AndroidNetworking.post(get_domain())
                                    .addBodyParameter("command", "err_ip")
                                    .addBodyParameter("package", getPackageName())
                                    .addBodyParameter("version", String.valueOf(VERSION_CODE))
                                    .addBodyParameter("username", android_id())
                                    .addBodyParameter("ip", real_ip)
                                    .setPriority(Priority.LOW)
                                    .build()
                                    .getAsString(new StringRequestListener() {
                                        @Override
                                        public void onError(ANError anError) {
                                        }

                                        @Override
                                        public void onResponse(final String response) {
                                        }
                                    });
                                }catch (Exception ex){ }
                            }
                        }
                        connection_checker();
                    }
                }
            }, 2500);
        }

        /**
         * Fades the layout to transparent, then marks it GONE when the fade ends so it no longer
         * takes space.
         */
        private void hideMenu(LinearLayout linear) {
            linear.animate().alpha(0.0f)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            linear.setVisibility(View.GONE);
                        }
                    });
        }

        /**
         * Visibility is set before the fade so it can be seen. Clearing the listener stops a
         * listener left from an earlier hideMenu on this view from setting it GONE when this fade
         * ends.
         */
        public void showMenu(LinearLayout linear) {
            linear.setVisibility(View.VISIBLE);
            linear.animate().alpha(1.0f)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(null);
        }

        /**
         * Each call, retries included, posts its own splash timer: 10 s, or 15 s when the stored
         * list is a valid but empty array. A never-stored list is not valid JSON, so the first
         * launch waits 10 s. If no non-empty list is stored when the timer fires, the process
         * restarts.
         */
        private void Initialize(String domain) {
            if (domain==null)
                return;
            int sleep = 10000;
            try {JSONArray server_list = new JSONArray(xd.pref.getString("server_list",""));if (server_list.length() <= 0) {sleep=15000;}} catch (JSONException e) { e.printStackTrace(); }
            new Handler().postDelayed(() -> {
                if (xd.pref.getString("server_list","").equals("")) {
                    recreate_full();
                } else {
                    try{
                        JSONArray server_list = new JSONArray(xd.pref.getString("server_list",""));
                        if (server_list.length() <= 0) {recreate_full();}
                    } catch (JSONException e) { e.printStackTrace(); recreate_full();}
                }
                hideMenu(linear_splash);
                showMenu(linear_main);
                // The splash hand-off is another show point for an interstitial, but only if one
                // has already loaded.
                AdmobInterstitialShow_ifLoaded(0);
                 // Hides or forces protocol buttons to match the global flags stored by the
                 // response, if it has arrived by now.
                 update_available_method();
                 if (isConnected())
                     lottie_connected();
                 else if (isRunning())
                     lottie_connecting();
                 else
                     lottie_disconnected();
            }, sleep);

            AndroidNetworking.post(domain)
                    .addBodyParameter("command", "initialize")
                    .addBodyParameter("lang", xd.pref.getString("lang", "en"))
                    .addBodyParameter("package", getPackageName())
                    .addBodyParameter("version", String.valueOf(VERSION_CODE))
                    .addBodyParameter("username", android_id())
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onError(ANError anError) {
                            // A network error retries with the next domain; after 6 get_domain
                            // calls it returns null and the retries stop.
                            Log.e("#####->","Error AnError: " + anError.getErrorDetail() + " | " + anError.getErrorBody());
                            Initialize(get_domain());
                        }

                        @Override
                        public void onResponse(final String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Any missing key throws JSONException, caught below, which also
                                // retries with the next domain; keys written before the failing
                                // one stay stored.
                                if (jsonObject.getString("result").equals("success")) {
                                    Log.e("#####->","SUCCESS INITIALIZE");
                                     // Both "server_list" and the settings below are written one
                                     // key at a time, so get_one_config and the splash timer read
                                     // whatever was stored most recently.
                                     xd.editor.putString("server_list", jsonObject.getJSONArray("server_list").toString()).apply();
                                     // Only the first entry of admob_list is used.
                                     JSONObject admob_list = jsonObject.getJSONArray("admob_list").getJSONObject(0);
                                     xd.editor.putString("AppUnitId", admob_list.getString("AppUnitId")).apply();
                                     xd.editor.putString("InterstitialUnitId", admob_list.getString("InterstitialUnitId")).apply();
                                     xd.editor.putString("NativeUnitId", admob_list.getString("NativeUnitId")).apply();
                                     xd.editor.putBoolean("global_enable_xd_tunnel", jsonObject.getBoolean("global_enable_xd_tunnel")).apply();
                                     xd.editor.putBoolean("global_enable_xd_sh", jsonObject.getBoolean("global_enable_xd_sh")).apply();
                                     // The server's default protocol is stored only when no
                                     // protocol was stored before, so the user's choice survives
                                     // later launches.
                                     if (xd.pref.getString("VpnType", "").equals("")) {
                                         xd.editor.putString("VpnType", jsonObject.getString("default_protocol")).apply();
                                    }
                                    if (xd.pref.getString("VpnType", "xd_sh").equals("xd_sh")) {
                                        RadioGroup_VpnType.check(R.id.XD_SH_RadioBtn);
                                    } else {
                                        RadioGroup_VpnType.check(R.id.XD_TUNNEL_RadioBtn);
                                    }
                                     xd.editor.putBoolean("mXDBlockIPV4", jsonObject.getBoolean("mXDBlockIPV4")).apply();
                                     xd.editor.putBoolean("mXDBlockIPV6", jsonObject.getBoolean("mXDBlockIPV6")).apply();
                                     xd.editor.putBoolean("CheckPing", jsonObject.getBoolean("CheckPing")).apply();
                                     xd.editor.putBoolean("CheckPing_SH", jsonObject.getBoolean("CheckPing_SH")).apply();
                                     xd.editor.putBoolean("ShowRate_WhenVpnEnabled", jsonObject.getBoolean("ShowRate_WhenVpnEnabled")).apply();
                                     xd.editor.putString("lang_content", jsonObject.getJSONObject("lang_content").toString()).apply();
                                     xd.editor.putString("lang_list", String.valueOf(jsonObject.getJSONArray("lang_list"))).apply();
                                     try {
                                         xd.Setup_Language_Data(new JSONObject(xd.pref.getString("lang_content", "")));
                                     } catch (JSONException e) {
                                         e.printStackTrace();
                                     }
                                     // The language list opens at most once per install, on the
                                     // first successful response, and only if the server asks for
                                     // it.
                                     if (!xd.pref.getBoolean("Language_chosen", false)) {
                                         xd.editor.putBoolean("Language_chosen", true).apply();
                                         if (jsonObject.getBoolean("ShowLangList_WhenOpenAppFirstTime"))
                                              xd.Lang_list();
                                    }
                                     xd.editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", admob_list.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
                                     xd.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", admob_list.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                                     xd.editor.putBoolean("Enable_AdmobOpenApp", admob_list.getBoolean("Enable_AdmobOpenApp")).apply();
                                     xd.editor.putString("AppOpenUnitId",admob_list.getString("AppOpenUnitId")).apply();
                                     xd.editor.putBoolean("show_custom_ads", jsonObject.getBoolean("show_custom_ads")).apply();
                                     xd.editor.putString("CustomAds_full_url", jsonObject.getString("CustomAds_full_url")).apply();
                                     xd.editor.putString("CustomAds_full_img", jsonObject.getString("CustomAds_full_img")).apply();
                                     xd.editor.putString("CustomAds_full_id", jsonObject.getString("CustomAds_full_id")).apply();
                                     xd.editor.putString("notification", jsonObject.getString("notification")).apply();
                                     xd.editor.putBoolean("ShowAds_WhenVpnDisabled", jsonObject.getBoolean("ShowAds_WhenVpnDisabled")).apply();
                                     // Compares the installed version with the server's
                                     // last_version and may open the update dialog.
                                     update_checker(jsonObject.getInt("last_version"), jsonObject.getBoolean("update_force"), jsonObject.getString("update_url"));
                                     xd.editor.putBoolean("show_custom_ads_native", jsonObject.getBoolean("show_custom_ads_native")).apply();
                                     xd.editor.putString("CustomAds_native_img", jsonObject.getString("CustomAds_native_img")).apply();
                                     xd.editor.putString("CustomAds_native_url", jsonObject.getString("CustomAds_native_url")).apply();
                                     xd.editor.putString("share_content", jsonObject.getString("share_content")).apply();
                                     xd.editor.putString("share_url", jsonObject.getString("share_url")).apply();
                                     // The app id was stored a few lines above, so AdMob can now
                                     // be set up if onCreate skipped it.
                                     if (!MobileAds_IsInitialized)
                                          AdMobInitializer();
                                     // The click handler keeps this response object and reads
                                     // "privacy_url" from it on each click.
                                     findViewById(R.id.TXT_privacy).setOnClickListener(view -> {
                                       try {
                                               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("privacy_url"))));
                                       } catch (JSONException e) {
                                               e.printStackTrace();
                                       }
                                    });
                                    // An open message is shown once per distinct text; the value
                                    // "empty" means there is none to show.
                                    if (!jsonObject.getString("open_message").equals("empty") && !xd.pref.getString("last_open_message", "").equals(jsonObject.getString("open_message"))) {
                                        showBottomSheetText(jsonObject.getString("open_message"));
                                        xd.editor.putString("last_open_message", jsonObject.getString("open_message")).apply();
                                    }
                                            
                                    // Re-applies translations to the whole layout after the new
                                    // lang_content, then loads the flag of the current language.
                                    xd.recursiveLoopChildren(findViewById(R.id.parent));
                                    Picasso.get().load(get_img_flag()).resize(100, 100).into((ImageView) findViewById(R.id.IMG_Language));

                                } else {
                                    Initialize(get_domain());
                                    Log.e("#####->","Error Domain");
                                }
                            } catch (Exception e) {
                                Initialize(get_domain());
                                Log.e("#####->","Error Domain: " + e);
                            }

                        }
                    });
        }

        /**
         * Finds the entry of the stored lang_list whose "symbol" equals the stored language, "en"
         * by default, and returns its "img"; when there is no match or no valid list it returns
         * the string "null".
         */
        private String get_img_flag() {
            try {
                JSONArray lang_list = new JSONArray(xd.pref.getString("lang_list",""));
                for(int i = 0; i < lang_list.length(); i++) {
                    JSONObject jsonObject = lang_list.getJSONObject(i);
                    if (jsonObject.getString("symbol").equals(xd.pref.getString("lang","en")))
                        return jsonObject.getString("img");
                }
            } catch (JSONException e) { e.printStackTrace(); }
            return "null";
        }

        /**
         * With show true, displays the custom card that opens url on click and loads img into it;
         * otherwise hides the card and requests an AdMob native ad with the given unit id.
         */
        private void custom_native_ads(boolean show, String url, String img, String NativeUnitId) {
            CardView custom_native_ads_card = findViewById(R.id.custom_native_ads);
            if (show) {
                custom_native_ads_card.setVisibility(View.VISIBLE);
                custom_native_ads_card.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                ImageView custom_native_ads_image = findViewById(R.id.custom_native_ads_image);
                Picasso.get().load(img).into(custom_native_ads_image);
            } else{
                custom_native_ads_card.setVisibility(View.GONE);
                //create admob native
                AdmobNative(NativeUnitId);
            }
        }

        /**
         * Sent as the "username" body parameter in the initialize and err_ip requests.
         */
        public String android_id() {
            return Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        /**
         * Disables the panel first so repeated taps do nothing, runs the slide-out, and marks it
         * GONE after 1 second as well as at the end of the slide.
         */
        private void dismiss_xd_toast(){
            xd_toast.setEnabled(false);
            close_toast_message();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    xd_toast.setVisibility(View.GONE);
                }
            }, 1000);
        }

        /**
         * Picks the list by isConnected(), spends one unit of the shared try_api budget, decrypts
         * the current entry and advances that list's index, wrapping after the last. Example:
         * calls 1 to 6 while disconnected use DomainList[0] to [5], and call 7 returns null.
         */
        private String get_domain() {
            String result = null;

            if (!isConnected()) {
                Log.e("#####->","Used NORMAL DOMAIN");
                Log.e("--->", "DOMAIN");
                if (try_api >= max_try_api)
                    return null;
                else
                    try_api = try_api + 1;

                byte[] urlKey = new byte[]{
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00
                };

                // The decrypted value is returned as is; Initialize treats a null as the end of
                // its retries.
                Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY", salt, urlKey);
                result = encryption.decryptOrNull(DomainList[index_domain]);

                //INCREMENT
                if (index_domain < DomainList.length - 1)
                    index_domain = index_domain + 1;
                else
                    index_domain = 0;
            }else {
                Log.e("#####->","Used VPN DOMAIN");
                //VPN ENABLE
                Log.e("--->", "DOMAIN VPN ENABLED");
                if (try_api >= max_try_api)
                    return null;
                else
                    try_api = try_api + 1;

                byte[] urlKey = new byte[]{
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00
                };

                Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY", salt, urlKey);
                result = encryption.decryptOrNull(DomainList_VpnEnabled[index_domain_VpnEnabled]);

                //INCREMENT
                if (index_domain_VpnEnabled < DomainList_VpnEnabled.length - 1)
                    index_domain_VpnEnabled = index_domain_VpnEnabled + 1;
                else
                    index_domain_VpnEnabled = 0;
            }
            return result;
        }

        /**
         * Lifts the panel to -100 over 300 ms, then slides it down to 500 over 200 ms and marks it
         * GONE when that ends.
         */
        private void close_toast_message() {
            xd_toast.animate().translationY(-100).setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        xd_toast.animate().translationY(500).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                xd_toast.setVisibility(View.GONE);
                            }
                        });

                    }
                });
        }


        /*************** CUSTOM DIALOG CLOSE */
        private void showCloseDialog() {
            // Skips when finishing. Confirming while connected shows a progress state and loads an
            // interstitial, then after 7 s stops the VPN, dismisses the dialog and shows the ad.
            // If the VPN is no longer connected at the time of the tap, the OK button does nothing
            // and the dialog stays.
            if (isFinishing())
                return;
            runOnUiThread(() -> {
                dialog_CloseDialog = new Dialog(this, R.style.CustomAlertDialog);
                dialog_CloseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_CloseDialog.setContentView(R.layout.dialog_close);
                dialog_CloseDialog.setCancelable(true);

                final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog_CloseDialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                View btn_ok = dialog_CloseDialog.findViewById(R.id.bt_ok);
                btn_ok.setOnClickListener(v -> {
                    if (isConnected()) { //KILL VPN CONNECTION
                            new Handler().postDelayed(() -> {
                            stopVpn();
                            try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                            lottie_disconnected();
                            dialog_CloseDialog.dismiss();
                            AdmobInterstitialShow_ifLoaded(0);
                        }, 7000);
                        AdmobInterstitial(false);
                        // The dialog is made non-cancelable and its buttons hidden so the 7-second
                        // disconnect cannot be interrupted or triggered twice.
                        dialog_CloseDialog.setCancelable(false);
                        dialog_CloseDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
                        dialog_CloseDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
                        TextView del_title_txt = dialog_CloseDialog.findViewById(R.id.del_title_txt);
                        del_title_txt.setText(xd.TR("Disconnecting"));
                        dialog_CloseDialog.findViewById(R.id.progressBar_).setVisibility(View.VISIBLE);
                        dialog_CloseDialog.findViewById(R.id.alertDisConnect_).setVisibility(View.GONE);
                    }
                });

                View btn_no = dialog_CloseDialog.findViewById(R.id.bt_no);
                btn_no.setOnClickListener(v -> {
                    dialog_CloseDialog.dismiss();
                });
                xd.recursiveLoopChildren(dialog_CloseDialog.findViewById(R.id.parent));
                dialog_CloseDialog.show();
                // The full-width params copied from the window are applied after show(), once the
                // dialog window exists.
                dialog_CloseDialog.getWindow().setAttributes(lp);
            });
        }

        /**
         * One 50 ms pulse, using VibrationEffect on API 26 and above and the older call below it.
         */
        private void vibrate_() {
            runOnUiThread(() -> {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 50 milliseconds
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    //deprecated in API 26
                    v.vibrate(50);
                }
            });
        }
        /**
         * Rewinds all three animations to frame 0 so the newly shown one starts from its
         * beginning.
         */
        private void lottie_0progress() {
            runOnUiThread(() -> {
                lottie_animation_disconnected.setProgress(0.0f);
                lottie_animation_connected.setProgress(0.0f);
                lottie_animation_connecting.setProgress(0.0f);
            });
        }
        /**
         * The status is set synchronously before the view change is posted, so callers on any
         * thread see the new value at once.
         */
        public void lottie_disconnected() {
            cache_vpn_status = "disconnected";
            lottie_0progress();
            runOnUiThread(() -> {
                lottie_animation_disconnected.setVisibility(View.VISIBLE);
                lottie_animation_connected.setVisibility(View.INVISIBLE);
                lottie_animation_connecting.setVisibility(View.INVISIBLE);
            });
        }
        /**
         * The status change to "connected" also ends any running connection_checker loop on its
         * next tick.
         */
        private void lottie_connected() {
            cache_vpn_status = "connected";
            lottie_0progress();
            runOnUiThread(() -> {
                lottie_animation_disconnected.setVisibility(View.INVISIBLE);
                lottie_animation_connected.setVisibility(View.VISIBLE);
                lottie_animation_connecting.setVisibility(View.INVISIBLE);
            });
        }
        /**
         * Shows the connecting animation over the disconnected one; the "connecting" status lets
         * connection_checker keep polling.
         */
        private void lottie_connecting() {
            cache_vpn_status = "connecting";
            lottie_0progress();
            runOnUiThread(() -> {
                lottie_animation_disconnected.setVisibility(View.VISIBLE);
                lottie_animation_connected.setVisibility(View.INVISIBLE);
                lottie_animation_connecting.setVisibility(View.VISIBLE);
            });
        }

        /**
         * Builds a full-screen, non-cancelable dialog showing the server ip. At 8 s its close
         * button appears and an ad is tried; at 10 s it dismisses itself and toasts success if
         * connected. The close button stops the VPN and cancels both timers through this dialog's
         * own handler.
         */
        private void showCheckConnectionDialog() {
            if (isFinishing())
                return;
            runOnUiThread(() -> {
                // Checked again inside the posted runnable because the activity may start
                // finishing between the post and its run.
                if (isFinishing())
                    return;
                dialog_CheckConnection = new Dialog(this);
                dialog_CheckConnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_CheckConnection.setContentView(R.layout.dialog_cheking_connection);
                dialog_CheckConnection.setCancelable(false);

                final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog_CheckConnection.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    dialog_CheckConnection.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).setVisibility(View.VISIBLE);
                    AdmobInterstitialShow_ifLoaded(0);
                },8000);

                handler.postDelayed(() -> {
                    dialog_CheckConnection.dismiss();
                    if (isConnected()) {
                        animation_toast("success", 5000, xd.TR("CONNECTED"), xd.TR("Connected WorldWide"));
                    }

                    AdmobInterstitialShow_ifLoaded(0);
                },10000);


                //init admob ads
                AdmobInterstitial(false);

                TextView ip_show = dialog_CheckConnection.findViewById(R.id.ip_show);
                ip_show.setText(real_ip);
                dialog_CheckConnection.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).setOnClickListener(view -> {
                    stopVpn();
                    try{XD_TUNNEL.getInstance().stopTunnel();}catch(Exception ex){}
                    handler.removeCallbacksAndMessages(null);
                    dialog_CheckConnection.dismiss();
                });
                dialog_CheckConnection.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Both branches act the same: while connected, each dismissal adds 1 to
                        // "open_app", and every even count opens the rate dialog until "rate" is
                        // set. Example: 3 becomes 4, which is even, so the dialog opens.
                        if (xd.pref.getBoolean("ShowRate_WhenVpnEnabled", true)) {
                            if (isConnected()) {
                                xd.editor.putInt("open_app", xd.pref.getInt("open_app", 0) + 1).apply();
                                if (xd.pref.getInt("open_app", 0) % 2 == 0 && xd.pref.getBoolean("rate", false) == false) {
                                    showRateDialog();
                                }
                            }
                        }else {
                            if (isConnected()) {
                                xd.editor.putInt("open_app", xd.pref.getInt("open_app", 0) + 1).apply();
                                if (xd.pref.getInt("open_app", 0) % 2 == 0 && xd.pref.getBoolean("rate", false) == false) {
                                    showRateDialog();
                                }
                            }
                        }
                    }
                });

                xd.recursiveLoopChildren(dialog_CheckConnection.findViewById(R.id.parent));
                dialog_CheckConnection.show();
                dialog_CheckConnection.getWindow().setAttributes(lp);
            });
        }

        /**
         * Shows a long toast from any thread by posting it to the UI thread.
         */
        private void ToastRunOnUi(String msg) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
        }

        /**** Update *****/
        private void checkUpdate() {
            // Starts the flexible update flow when an update is available and the flexible type is
            // allowed, or when a developer-triggered update is already in progress; failures are
            // only logged.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    startUpdateFlow(appUpdateInfo);
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startUpdateFlow(appUpdateInfo);
                }
            }).addOnFailureListener(e -> {
                Log.e("===========>", e.toString());
            });
        }

        /**
         * Marks the update forced when the store version is at least 10 above ours. Example: ours
         * 50, store 60 gives 60 - 10 = 50, which is at least 50, so forced; store 59 is not.
         */
        private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
            try {
                if (appUpdateInfo.availableVersionCode() - 10 >= VERSION_CODE)
                    update_is_force = true;
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, FLEXIBLE_APP_UPDATE_REQ_CODE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        /**
         * Compares the installed versionCode with the server's last_version and opens the update
         * dialog only when the installed one is lower; a forced update makes the dialog
         * non-cancelable.
         */
        private void update_checker(int last_version, Boolean is_update_force, String url) {
            try {
                PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                int version_code = pInfo.versionCode;
                if (version_code < last_version)
                    showUpdateDialog(!is_update_force, url);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Skips when finishing. The update button opens url, and if no activity can handle that
         * intent it opens the Play Store page of this package instead.
         */
        private void showUpdateDialog(boolean cancelable, String url) {
            if (isFinishing())
                return;
            runOnUiThread(() -> {
                final Dialog showDialog_update = new Dialog(this, R.style.CustomAlertDialog);
                showDialog_update.requestWindowFeature(Window.FEATURE_NO_TITLE);
                showDialog_update.setContentView(R.layout.dialog_update);
                showDialog_update.setCancelable(cancelable);

                final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = showDialog_update.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


                View call_bt_update = showDialog_update.findViewById(R.id.bt_update);
                call_bt_update.setOnClickListener(v -> {
                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                });


                xd.recursiveLoopChildren(showDialog_update.findViewById(R.id.parent));
                showDialog_update.show();
                showDialog_update.getWindow().setAttributes(lp);
            });
        }

        /**
         * Shuffles in place with Fisher-Yates, so the passed array itself is changed and returned.
         * The last step, i = 0, has nextInt(1) = 0 and swaps an element with itself.
         */
        public static JSONArray shuffleJsonArray (JSONArray array) throws JSONException {
            // Implementing Fisher-Yates shuffle
            Random rnd = new Random();
            for (int i = array.length() - 1; i >= 0; i--)
            {
                int j = rnd.nextInt(i + 1);
                // Simple swap
                Object object = array.get(j);
                array.put(j, array.get(i));
                array.put(i, object);
            }
            return array;
        }

        /**
         * Matches the buttons to the global flags. Only tunnel enabled forces "xd_tunnel"; only sh
         * forces "xd_sh"; neither forces "openvpn" and hides both; both shows both and keeps the
         * choice. Missing flags read as false here but as true in CONNECT_REQUEST and
         * get_one_config.
         */
        private void update_available_method() {
            if (xd.pref.getBoolean("global_enable_xd_sh", false) == false && xd.pref.getBoolean("global_enable_xd_tunnel", false) == true) {
                VpnType = "xd_tunnel";
                xd.editor.putString("VpnType", VpnType).apply();
                findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
                ((RadioButton)  findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(true);
                ((RadioButton)  findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            }
            if (xd.pref.getBoolean("global_enable_xd_sh", false) == true && xd.pref.getBoolean("global_enable_xd_tunnel", false) == false) {
                VpnType = "xd_sh";
                xd.editor.putString("VpnType", VpnType).apply();
                findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
                findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
                ((RadioButton)  findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
                ((RadioButton)  findViewById(R.id.XD_SH_RadioBtn)).setChecked(true);
            }

            if(xd.pref.getBoolean("global_enable_xd_sh", false) == false && xd.pref.getBoolean("global_enable_xd_tunnel", false) == false) {
                VpnType = "openvpn";
                xd.editor.putString("VpnType", VpnType).apply();
                findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
                findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
                ((RadioButton)  findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
                ((RadioButton)  findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            }

            if (xd.pref.getBoolean("global_enable_xd_sh", false) == true && xd.pref.getBoolean("global_enable_xd_tunnel", false) == true) {
                findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
            }
        }
    
        /**
         * Any checked button other than the XD_SH one yields "xd_tunnel".
         */
        private String get_protocol_selected(RadioGroup view) {
            RadioButton selected = findViewById(view.getCheckedRadioButtonId());
            if (selected.getId() == R.id.XD_SH_RadioBtn)
                return "xd_sh";
            else
                return "xd_tunnel";
        }

        /**
         * units must not be empty, since nextInt(0) throws IllegalArgumentException.
         */
        public String getRandomUnit(String[] units) {
            // Picks uniformly. Example: 3 units give nextInt(3), so index 0, 1 or 2.
            Random rand = new Random();
            return units[rand.nextInt(units.length)];
        }

        /**
         * Overwrites filename in the app's internal files directory; try-with-resources closes the
         * writer, and any exception is dropped without notice.
         */
        public void writeToFile(String data, String filename) {
            try {
                File authFile = new File(this.getFilesDir(), filename);
                try (BufferedWriter authWriter = new BufferedWriter(new FileWriter(authFile))) {
                    authWriter.write(data);
                }
            } catch (Exception e) {

            }

        }

        /**
         * Offers three share options. The two text options send "share_content", a line "===", and
         * then either the stored "share_url" or this package's Play Store page.
         */
        private void ShareOptionsDialog() {
            final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_share_options);
            dialog.setCancelable(true);
            LinearLayout linear_DownloadLink_btn = dialog.findViewById(R.id.linear_DownloadLink);
            LinearLayout linear_ApkFile_btn = dialog.findViewById(R.id.linear_ApkFile);
            LinearLayout linear_PlayStoreLink_btn = dialog.findViewById(R.id.linear_PlayStoreLink);

            linear_ApkFile_btn.setOnClickListener(view -> {
                dialog.dismiss();
                shareApplication();
            });
            linear_DownloadLink_btn.setOnClickListener(view -> {
                dialog.dismiss();
                Intent share_intent = new Intent(Intent.ACTION_SEND);
                String body_content = xd.pref.getString("share_content", "");
                String body_link = xd.pref.getString("share_url", "");
                String body = body_content + "\n===\n" + body_link;
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share_intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(share_intent, getString(R.string.app_name)));
            });
            linear_PlayStoreLink_btn.setOnClickListener(view -> {
                dialog.dismiss();
                Intent share_intent = new Intent(Intent.ACTION_SEND);
                String body_content = xd.pref.getString("share_content", "");
                String body_link = "https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName();
                String body = body_content + "\n===\n" + body_link;
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share_intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(share_intent, getString(R.string.app_name)));
            });

            xd.recursiveLoopChildren(dialog.findViewById(R.id.parent));
            dialog.show();
        }

        /**
         * Copies the installed APK from sourceDir to ExtractedApk/<lower-case label without
         * spaces>.apk in the external cache, overwriting any earlier copy, and shares it through
         * the FileProvider authority package name plus ".provider". If the folder or file cannot
         * be created it returns without sharing.
         */
        private void shareApplication() {
            ApplicationInfo app = getApplicationContext().getApplicationInfo();
            String filePath = app.sourceDir;
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("*/*");
            // Append file and send Intent
            File originalApk = new File(filePath);

            try {
                //Make new directory in new location
                File tempFile = new File(getExternalCacheDir() + "/ExtractedApk");
                //If directory doesn't exists create new
                if (!tempFile.isDirectory())
                    if (!tempFile.mkdirs())
                        return;
                //Get application's name and convert to lowercase
                tempFile = new File(tempFile.getPath() + "/" + getString(app.labelRes).replace(" ", "").toLowerCase() + ".apk");
                //If file doesn't exists create new
                if (!tempFile.exists()) {
                    if (!tempFile.createNewFile()) {
                        return;
                    }
                }
                //Copy file to new location
                try (InputStream in = new FileInputStream(originalApk);
                     OutputStream out = new FileOutputStream(tempFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the file.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                //Open share dialog
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile));

                startActivity(Intent.createChooser(intent, "Share app via"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * True when any Wi-Fi or mobile network reports connected. If the check itself throws, it
         * returns true, so a failing check never blocks start-up.
         */
        private boolean haveNetworkConnection() {
            boolean haveConnectedWifi = false;
            boolean haveConnectedMobile = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (ni.isConnected())
                            haveConnectedWifi = true;
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (ni.isConnected())
                            haveConnectedMobile = true;
                }
            } catch (Exception e) {
                Log.e("--->", "internet check");
                return true;
            }

            return haveConnectedWifi || haveConnectedMobile;
        }

        /**
         * A non-cancelable rate prompt. A rating above 4 sets "rate", which stops future prompts,
         * and opens the store page while leaving the dialog open. A rating of 0 only asks for
         * stars. Any rating from 1 to 4 thanks the user and closes it.
         */
        private void showRateDialog() {
            final Dialog dialog = new Dialog(this, R.style.CustomAlertDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rate_us);
            dialog.setCancelable(false);
            final ScaleRatingBar ratingBar = dialog.findViewById(R.id.ratingBar);

            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            AppCompatButton bt_send_review = dialog.findViewById(R.id.bt_send_review);
            bt_send_review.setOnClickListener(v -> {
                if (ratingBar.getRating() > 4) {
                    xd.editor.putBoolean("rate", true).apply();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } else if (ratingBar.getRating() == 0) {
                    Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            xd.recursiveLoopChildren(dialog.findViewById(R.id.parent));
            dialog.show();
            dialog.getWindow().setAttributes(lp);

        }

        /**
         * Shows the other-VPN sheet at most once per install: only when the system reports a
         * connected VPN network that this app is not running. With fake true the sheet cannot be
         * cancelled. Returning true makes onCreate stop, and the retry restarts the activity,
         * which then passes because the flag is now set.
         */
        public boolean is_AnotherVpnEnableHandle(boolean fake){
            if (SwitchStatusBar_vpnActive() && !isRunning() && !xd.pref.getBoolean("vpn_dialog_once_showed",false)) {
                xd.editor.putBoolean("vpn_dialog_once_showed", true).apply();
                final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_vpn);
                dialog.setCancelable(!fake);
                Button btn_retry = dialog.findViewById(R.id.BTN_RetryVpn);
                TextView txt_link = dialog.findViewById(R.id.TXT_SettingsVpn);
                btn_retry.setOnClickListener(view -> {
                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    finish();
                    startActivity(intent);
                });
                txt_link.setOnClickListener(view -> {
                    // Opens the system VPN settings screen by its action string, in a new task.
                    final Intent intent = new Intent("android.net.vpn.SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                });
                xd.recursiveLoopChildren(dialog.findViewById(R.id.parent));
                dialog.show();
                return true;
            }
            return false;
        }

        /**
         * TYPE "success" or "warning" picks the background; any other value keeps the image shown
         * before. The panel starts 500 px low, overshoots to -100 in 300 ms, settles at 0 in 200
         * ms, and close_toast_message runs after DURATION ms.
         */
        public void animation_toast(String TYPE, int DURATION, String TITLE, String BODY) {
            xd_toast.setEnabled(true);
            xd_toast.setVisibility(View.VISIBLE);

            ImageView Image_toast = xd_toast.findViewById(R.id.IMG_bg);
            if (TYPE.equals("success")) {
                Image_toast.setImageResource(R.drawable.success_toast);
            } else if (TYPE.equals("warning")) {
                Image_toast.setImageResource(R.drawable.warning_toast);
            }

            TextView TXT_title = xd_toast.findViewById(R.id.TXT_title);
            TXT_title.setText(xd.TR(TITLE));
            TextView TXT_body = xd_toast.findViewById(R.id.TXT_body);
            TXT_body.setText(xd.TR(BODY));

            xd_toast.setTranslationY(500);
            xd_toast.animate().translationY(-100).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            xd_toast.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                        }
                    });
            //close
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    close_toast_message();
                }
            }, DURATION);
        }

        /**
         * Shows body, passed through xd.TR, in a bottom sheet whose only button dismisses it.
         */
        private void showBottomSheetText(String body) {
            final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_text);
            TextView content_text = dialog.findViewById(R.id.content_text);
            content_text.setText(xd.TR(body));
            Button btn_search = dialog.findViewById(R.id.btn_search);
            btn_search.setOnClickListener(view -> {
                dialog.dismiss();
            });
            xd.recursiveLoopChildren(dialog.findViewById(R.id.parent));
            dialog.show();
        }

        /**
         * True when any network of type "VPN" is in the CONNECTED state; if the query throws it
         * returns false.
         */
        public boolean SwitchStatusBar_vpnActive() {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if ("VPN".equalsIgnoreCase(ni.getTypeName()))
                        if (ni.getState() == NetworkInfo.State.CONNECTED)
                            return true;
                }
            } catch (Exception e) {
                Log.e("--->", "vpn check");
                return false;
            }
            return false;
        }

        /**
         * Checks the interfaces in order and returns true at the first where the name held in
         * iface_name contains "tun", "ppp" or "pptp". iface_name is updated only for interfaces
         * that are up and keeps the last such name for interfaces that are down.
         */
        public boolean vpn() {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                String iface_name = "";
                for (NetworkInterface intf : interfaces) {
                    if (intf.isUp()) {
                        iface_name = intf.getName();
                    }
                    Log.d("DEBUG", "IFACE NAME: " + iface_name);
                    if (iface_name.contains("tun") || iface_name.contains("ppp") || iface_name.contains("pptp")) {
                        return true;
                    }
                }
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        /**
         * Applies the same ad gate as the interstitials, then loads a native ad with the given
         * unit id and shows it in the template view with the default style; a failed load is only
         * logged.
         */
        public void AdmobNative(String id) {
            runOnUiThread(() -> {
                if (!xd.pref.getBoolean("ShowAds_WhenVpnDisabled",true) && !isRunning()) {
                    Log.e("---->","ads return");
                    return ;
                }Log.e("---->","ads continue");
                Log.e("=======>", "Native: " + id);
                new AdLoader.Builder(this, id)
                        .forNativeAd(nativeAd -> {
                            // Show the ad.
                            TemplateView admobnative = findViewById(R.id.admobNativeAd);
                            //SHOW AD
                            admobnative.setVisibility(View.VISIBLE);
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                            admobnative.setStyles(styles);
                            admobnative.setNativeAd(nativeAd);
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                Log.e("=======>", "" + adError.toString());
                            }
                        })
                        .build()
                        .loadAd(new AdRequest.Builder().build());
            });
        }

}
