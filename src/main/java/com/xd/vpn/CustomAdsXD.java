/*
 * Shows a full-screen image ad built from values in the pref file, at most once per ad id. A close
 * button sits above an image that opens a link when tapped.
 */
package com.xd.vpn;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

/**
 * The house ads that the app's own API sets.
 */
public class CustomAdsXD {

    /**
     * Shows the house full-screen ad when pref show_custom_ads is on: CustomAds_full_img, opening
     * CustomAds_full_url on a tap, with a close button. Each CustomAds_full_id is shown once and
     * remembered in last_custom_ads_full_id, as open_message is in last_open_message. It uses the
     * activity's XD, so the close button's text is in the chosen language.
     */
    public void XFull(MainActivity activity) {
        XD xd = activity.xd;
        String id = xd.pref.getString("CustomAds_full_id", "");
        // Returns without showing when the activity is closing, house ads are off, or this id was
        // already shown. The id check is what makes each ad appear only once.
        if (activity.isFinishing() || !xd.pref.getBoolean("show_custom_ads", false)
                || id.equals(xd.pref.getString("last_custom_ads_full_id", "")))
            return;
        // The id is recorded before the dialog is built, so the ad counts as shown even if
        // building or loading it fails afterwards.
        xd.editor.putString("last_custom_ads_full_id", id).apply();

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText(xd.TR("Close"));
        close.setOnClickListener(v -> dialog.dismiss());
        ImageView image = new ImageView(activity);
        // The URL is read when the image is tapped, not when the dialog opens, so a later change
        // to CustomAds_full_url still applies.
        image.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(xd.pref.getString("CustomAds_full_url", "")))));
        Picasso.get().load(xd.pref.getString("CustomAds_full_img", "")).into(image);
        layout.addView(close);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(layout);
        dialog.show();
    }
}
