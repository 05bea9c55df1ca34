/*
 * Checks the interstitial's life cycle around a connect and the house full-screen and native ads.
 * The ad values come through Servers.data.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {

    private String nextUrl() {
        // Takes the data URI of the next activity the app started; each call consumes one started
        // intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void theInterstitialHeldAtConnectIsShownThenReplaced() throws Exception {
        Servers.data.put("global_enable_xd_sh", false).put("global_enable_xd_tunnel", false);
        start();
        assertTrue(Host.runUntil(() -> activity.mInterstitialAd != null, 3000));
        tapConnect();
        // Connecting shows the interstitial loaded at start. The field is emptied while it shows
        // and filled with a new ad once it closes.
        assertTrue(Host.runUntil(() -> activity.mInterstitialAd_isShowing, 3000));
        assertNull(activity.mInterstitialAd);
        assertTrue(Host.runUntil(() -> !activity.mInterstitialAd_isShowing && activity.mInterstitialAd != null, 3000));
    }

    @Test
    public void theHouseFullScreenAdShowsOncePerId() {
        start();
        // Start has already shown the ad with id 1, so the call below with the same id adds no
        // dialog.
        assertEquals("1", activity.xd.pref.getString("last_custom_ads_full_id", ""));
        int shown = ShadowDialog.getShownDialogs().size();
        new CustomAdsXD().XFull(activity);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // A new id makes the same call show one more dialog, and its close button text appears in
        // Host.dialog.
        activity.xd.editor.putString("CustomAds_full_id", "2").apply();
        new CustomAdsXD().XFull(activity);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(Host.dialog().contains("[Close]"));
    }

    @Test
    public void theHouseNativeCardOpensItsUrlAndCloses() {
        start();
        View card = activity.findViewById(R.id.custom_native_ads);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        assertEquals("https://example.org/native", nextUrl());
        // Tapping the close control hides the whole card.
        activity.findViewById(R.id.linearLayout_close_ads_custom).performClick();
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void withoutTheHouseCardTheNativeAdShows() throws Exception {
        // With the house card off, the card stays hidden and the native ad view shows its text
        // instead.
        Servers.data.put("show_custom_ads_native", false);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.custom_native_ads).getVisibility());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.admobNativeAd)).getText().toString());
    }
}
