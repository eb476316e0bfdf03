/*
 * Registers itself for activity lifecycle callbacks when the process starts and keeps one static
 * flag, set when a StoryActivity resumes and cleared when one pauses. Other activities leave the
 * flag unchanged.
 */
package com.telvator.lifeline;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the story screen is in front, so that NotificationScheduler posts notifications
 * only while it is not.
 */
public class LifeLineApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so it can be read without an Application reference. It starts false, so the story
     * screen counts as hidden until its first resume.
     */
    private static boolean sActivityVisible = false;

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration the resumed and paused callbacks never fire, and the flag
        // stays false.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof StoryActivity) {
            sActivityVisible = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof StoryActivity) {
            sActivityVisible = false;
        }
    }

    /**
     * The remaining callbacks are required by the interface and change nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
