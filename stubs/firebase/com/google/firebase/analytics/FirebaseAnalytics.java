/*
 * getInstance gives a new instance, with its own empty events list, on every call, unlike Firebase
 * Analytics, which returns one shared instance.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: it sends nothing anywhere, it
 * logs each event it is given and keeps it in {@link #events}, as "name {key=value, ...}".
 */
public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static final class Event {
        public static final String SHARE = "share";
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
    }

    public final List<String> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name).append(" {");
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                event.append(event.charAt(event.length() - 1) == '{' ? "" : ", ").append(key).append('=').append(params.get(key));
            }
        }
        events.add(event.append('}').toString());
        Log.i("FirebaseAnalytics", events.get(events.size() - 1));
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride);
        logEvent("screen_view", params);
    }
}
