/*
 * The application creates the Firebase Analytics instance at startup and stores it in a companion
 * property for app-wide access. The property stays null until onCreate runs.
 */
package com.renrevia.hairstyles

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics

class HairstylesApp : Application() {
    override fun onCreate() {
        super.onCreate()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    companion object {
        var mFirebaseAnalytics: FirebaseAnalytics? = null
    }
}
