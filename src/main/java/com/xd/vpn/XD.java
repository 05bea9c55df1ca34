/*
 * Holds one activity's settings file and translation table. TR looks texts up by their English
 * wording, and recursiveLoopChildren applies TR to a whole view tree. Lang_list stores a new
 * language symbol and restarts MainActivity, so the table can be set again for that language.
 */
package com.xd.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's helper: the "pref" settings file, the texts in the chosen language and the language
 * list.
 */
public class XD {
    public SharedPreferences pref;
    /**
     * One editor is shared by all callers; each write in this class ends in apply, which saves in
     * the background.
     */
    public SharedPreferences.Editor editor;
    private final Activity activity;
    /**
     * lang_content from the API: each English text mapped to its text in the chosen language.
     */
    private JSONObject language_data = new JSONObject();

    public XD(Activity activity) {
        this.activity = activity;
        pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void Setup_Language_Data(JSONObject lang_content) {
        language_data = lang_content;
    }

    /**
     * The text in the chosen language, or the text unchanged when it has no translation.
     */
    public String TR(String text) {
        // A missing key falls back to the text itself. For example, with {"Close":"X"},
        // TR("Close") gives X and TR("Share") gives Share.
        return language_data.optString(text, text);
    }

    /**
     * Translates the text of every TextView under parent; buttons and radio buttons are TextViews.
     */
    public void recursiveLoopChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // ViewGroup is checked first so containers are walked into; a TextView is never a
            // ViewGroup, so each leaf is handled once.
            if (child instanceof ViewGroup) {
                recursiveLoopChildren((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                // The current text is the lookup key, so a second pass changes nothing unless a
                // translated text is itself an English key.
                textView.setText(TR(textView.getText().toString()));
            }
        }
    }

    /**
     * Offers the languages in pref lang_list. The chosen one's symbol is stored in pref lang and
     * MainActivity starts afresh, so that initialize asks again with it.
     */
    public void Lang_list() {
        final JSONArray lang_list;
        final String[] names;
        try {
            // With no stored list the dialog opens with no items. A single entry without a name
            // throws, and then no dialog is shown at all.
            lang_list = new JSONArray(pref.getString("lang_list", "[]"));
            names = new String[lang_list.length()];
            for (int i = 0; i < names.length; i++)
                names[i] = lang_list.getJSONObject(i).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(TR("Language"))
                .setItems(names, (dialog, which) -> {
                    // which is the index into names, built in the same order as lang_list, so it
                    // picks the matching entry; a missing symbol gives en.
                    editor.putString("lang", lang_list.optJSONObject(which).optString("symbol", "en")).apply();
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.finish();
                    activity.startActivity(intent);
                })
                .show();
    }
}
