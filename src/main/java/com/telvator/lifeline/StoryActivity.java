/*
 * Runs the story screen: a list of timed story messages, a menu tray that slides up from the
 * bottom, and modal popups for settings and choices. StoryData, fetched with getInstance on every
 * use, holds all story and settings state. getCurrentSequence filters its sequence by fire time,
 * and update pushes the result into StoryListAdapter, scheduling further refreshes while messages
 * are still pending. Every popup is described as a HashMap and built by showMessage, which reports
 * the pressed button's index through Callback, or -1 on cancel. onCreate sends the first launch in
 * a process to the splash screen, onStart and onStop bracket event-bus registration, and onResume
 * refreshes the list, audio and labels.
 */
package com.telvator.lifeline;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.telvator.lifeline.data.Action;
import com.telvator.lifeline.data.LifeLineNotification;
import com.telvator.lifeline.data.StoryData;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Single screen for the whole story; the overlapping popups and menu tray all live in this
 * activity's window rather than in separate activities.
 */
public class StoryActivity extends Activity
{
    /**
     * Receives the result of a showMessage popup: the Integer tag of the pressed button, 0 to 7
     * depending on layout, or -1 when the dialog is cancelled by back or an outside touch.
     */
    public interface  Callback
    {
        /**
         * Implementations must accept -1 and any index their popup did not define; every callback
         * here ignores choices it does not list.
         */
        abstract public void callback(int choice);
    }
    /**
     * Static, so it applies to every instance; updateHUD reads it to show or hide the
     * rewind-enabled and fast-mode-enabled toggles.
     */
    public static boolean debug;
    private String TAG = "Lifeline";
    private AudioEngine mAudioEngine;
    /**
     * Static so it outlives a single activity instance: the first onCreate in the process flips it
     * and redirects to the splash screen, and later creations skip the redirect for as long as the
     * process lives.
     */
    static boolean didShowSplash = false;

    /**
     * Flipped only by showHUD and hideHUD; the menu button's click handler reads it to choose
     * which of the two to run.
     */
    Boolean isHUDVisible = false;
    /**
     * Vertical spacing in pixels between two rows of menu buttons, measured once in the pre-draw
     * listener; showHUD multiplies it by a row count, so it is 0 and the tray barely opens if
     * showHUD runs before the first draw.
     */
    int mButtonHeight;

    /**
     * One flag per position in adapter.notificationList, index for index; setPositionVisible grows
     * it, update resets or trims it, and isPositionVisible treats any index past its end as not
     * visible.
     */
    ArrayList<Boolean> mVisibleRows = new ArrayList<>();
    ListView mListView;
    LinearLayout mMenuLayout;
    LinearLayout mMenuButtonsLayout;
    FrameLayout mMenuButtonFrameLayout;
    FrameLayout mStoryFrameLayout;
    ImageButton menuButton;
    ImageView menuButtonIconClose;
    ImageView menuButtonIconMenu;
    Button mNotificationToggleButton;
    Button mChangeLanguageButton;
    Button mCreditsButton;
    Button mMoreGamesButton;
    Button mMusicSwitch;
    LinearLayout mDebugButtonsLayout;
    Button mRewindEnabledButton;
    Button mFastModeEnabledButton;
    LinearLayout mSoundButtonsLayout;
    Button mSoundSwitch;
    Button mRatingButton;
    Button mRewindButton;
    Button mFastModeButton;
    ImageView mFastModeImage;
    FrameLayout mFastModeFrame;
    FrameLayout mRewindStoryFrame;
    StoryListAdapter adapter;
    /**
     * Millisecond timestamp of the last popup shown, or 0 once a popup is answered or cancelled.
     * Example: a popup at 10000 ms blocks another at 11500 ms, because 10000 > 11500 - 3000 =
     * 8500.
     */
    long mLastShowMessageTime = 0;
    long mLastShowMessageTimeDebounce = 3; // seconds
    boolean isStackFromBottom = true;

    private static StoryActivity sSharedStoryActivity;
    /**
     * Gives code without its own reference access to the live activity; callers must handle null
     * before the first instance passes the splash check and after that instance is destroyed.
     */
    public static StoryActivity getInstance()
    {
        return sSharedStoryActivity;
    }

    /**
     * While null, updateConfig and onConfigurationChanged leave the configuration untouched.
     */
    private Locale locale = null;

    // Manually Changing Language from inside the application
    private void updateConfig(Configuration config)
    {
        // When a locale is set it becomes the process default and is written into the
        // configuration, using setLocale on API 17 and later and the plain locale field before
        // that; the base context's resources are then updated so later string lookups use it.
        if (locale != null)
        {
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                config.setLocale(locale);
            else
                config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS if it is not yet granted, with request code 101 that
     * onRequestPermissionsResult matches. If already granted, it starts the story right away when
     * shouldStartStoryAfterPermissions is set, clearing the flag first so the "Start" waypoint
     * fires once. The request path defers that start to the result handler.
     */
    public void checkNotificationPermissions()
    {
        Log.d("storyactivity", "checkPermissions");
        int permissionCheck;

        permissionCheck = ContextCompat.checkSelfPermission(StoryActivity.this, android.Manifest.permission.POST_NOTIFICATIONS);

        if (permissionCheck == PackageManager.PERMISSION_DENIED)
        {
            Log.d("storyactivity", "Permission DENIED: " + android.Manifest.permission.POST_NOTIFICATIONS);
            ActivityCompat.requestPermissions(StoryActivity.this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
        else
        {
            Log.d("storyactivity", "Permission GRANTED: " + android.Manifest.permission.POST_NOTIFICATIONS);
            if (shouldStartStoryAfterPermissions)
            {
                shouldStartStoryAfterPermissions = false;
                StoryData.getInstance(getApplicationContext()).triggerWayPoint("Start");
            }
        }

        // Only prompt the first time.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Written on every call, whether or not a prompt was shown; commit saves it synchronously,
        // so onCreate's check in getPreferences sees it from the next creation on and stops
        // scheduling the automatic check.
        prefs.edit().putBoolean("hasRequestedPermissions", true).commit();
    }

    /**
     * Set from showNotificationSettings' startGame argument and consumed by whichever of
     * checkNotificationPermissions' granted branch or onRequestPermissionsResult runs next; each
     * consumer resets it before triggering "Start".
     */
    boolean shouldStartStoryAfterPermissions = false;

    /**
     * Returns the prefix of StoryData's sequence whose fire times have passed, plus a "SPINNER"
     * placeholder if the next entry is due within 15 seconds. Example: now 100000, fire times
     * 90000, 99000, 108000, 200000: the first two are past, the third has delta 8000 < 15000, so a
     * spinner is appended and the loop stops, giving three items and a refresh at 8500 ms. The
     * loop stops at the first entry not yet due, so no entry after it is returned even if its time
     * has passed.
     */
    public List<LifeLineNotification> getCurrentSequence()
    {
        List<LifeLineNotification> result = new ArrayList<>();
        List<LifeLineNotification> sequence = StoryData.getInstance(this).getSequence();
        long timestamp = System.currentTimeMillis();
        long nextUpdate = 0;
        for (LifeLineNotification n: sequence )
        {
            long delta = n.firetime-timestamp;
            if ( delta < 0 )
            {
                result.add(n);
            }
            else if ( delta < 1000*15 )
            {
                result.add(new LifeLineNotification("SPINNER", 0.0));
                nextUpdate = delta;
                break;
            }
            else
            {
                nextUpdate = delta;
                break;
            }
        }
        // nextUpdate stays 0 when the sequence is empty or every entry has fired, and then no
        // refresh is scheduled.
        if ( nextUpdate != 0 )
        {
            // The delayed refresh calls update, which calls this method again, so each pending
            // entry schedules the next refresh 500 ms after it falls due until nothing remains in
            // the future.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    update(new Action.StoryDataUpdated());
                }
            }, nextUpdate+500);
        }
        return result;
    }


    /**
     * Reads the platform's own "status_bar_height" dimension by name; getIdentifier returns 0 when
     * no such resource exists, and the method then returns 0.
     */
    public int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Plays the tray sound and slides the menu down so that only the menu-button frame stays on
     * screen. The offset equals the one the pre-draw listener applies at start: a 900 px menu with
     * a 120 px button frame moves down 780 px.
     */
    public void hideHUD()
    {
        mAudioEngine.playSound(R.raw.button_tap_tray, getApplicationContext());

        mMenuLayout.setFocusable(false);

        menuButtonIconClose.setVisibility(View.INVISIBLE);
        menuButtonIconMenu.setVisibility(View.VISIBLE);

        menuButtonIconMenu.setImageResource(R.drawable.menu_btn_icon_menu);

        float newHeight = mMenuLayout.getHeight() - mMenuButtonFrameLayout.getHeight();

        mMenuLayout.animate().translationY(newHeight);
        isHUDVisible = false;
    }

    /**
     * Safe for any index: positions past the end of mVisibleRows read as not visible instead of
     * throwing.
     */
    public boolean isPositionVisible(int index)
    {
        return index < mVisibleRows.size() && mVisibleRows.get(index);
    }

    /**
     * Bus handler for the data-loaded event: it repeats onCreate's first-run test for the case
     * where data finished loading after the activity was created. An empty current sequence means
     * no story message has fired yet.
     */
    @Subscribe
    public void notificationSettings(Action.DataLoaded action)
    {
        if ( StoryData.getInstance(this).isDataLoaded() && getCurrentSequence().size() == 0)
        {
            // if this is the first access to the story data then
            // ask the kind of notifications (inbox style or separate notifications) they want.
            showNotificationSettings(true);
        }
    }

    /**
     * Re-applies the chosen locale because a configuration change would otherwise bring back the
     * system's locale in the resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The locale is re-applied on every configuration change.
        super.onConfigurationChanged(newConfig);

        if (locale != null)
        {
            if (newConfig.locale != locale)
            {
                newConfig.locale = locale;
                Locale.setDefault(locale);
                getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
            }
        }

        updateConfig(new Configuration());
    }

    /**
     * Sets up the screen in a fixed order: orientation, splash redirect, shared instance, audio,
     * layout and view lookups, button listeners, HUD labels, and finally either the first-run
     * notification dialog or a delayed permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Phones lock to portrait (either way up, following the sensor); tablets, flagged by the
        // is_tablet resource, keep the default orientation.
        if (!getResources().getBoolean(R.bool.is_tablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        // The first creation in a process only forwards to the splash screen and finishes; the
        // return is needed because none of the views, audio or listeners below are set up for that
        // instance.
        if (!didShowSplash)
        {
            didShowSplash = true;

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Assigned only after the splash check, so getInstance returns null until an instance has
        // passed that check, and again once it is destroyed.
        sSharedStoryActivity = StoryActivity.this;

        Timber.plant(new Timber.DebugTree());

        // Get the audio engine
        mAudioEngine = AudioEngine.sharedInstance(getApplicationContext());
        Constants.initAudioEngine(getApplicationContext(), mAudioEngine);

        setContentView(R.layout.activity_story);

        // Registered here, marked focused in onResume and removed in onDestroy, so the window
        // stays known to ViewServer for the activity's lifetime.
        ViewServer.get(this).addWindow(this);

        // Init our story
        ArrayList<LifeLineNotification> val = new ArrayList<LifeLineNotification>();
        // Starts with an empty list on purpose: update replaces notificationList wholesale, and an
        // empty previous list is what makes the first update mark every row visible.
        adapter = new StoryListAdapter(this, val);

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(adapter);

        mStoryFrameLayout = (FrameLayout) findViewById(R.id.story_frame_layout);
        menuButton = (ImageButton) findViewById(R.id.menu_button);
        mMenuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        menuButtonIconClose = (ImageView) findViewById(R.id.menu_button_close_image);
        menuButtonIconMenu = (ImageView) findViewById(R.id.menu_button_menu_image);
        mRatingButton = (Button) findViewById(R.id.rate_game_button);
        mRewindButton = (Button) findViewById(R.id.rewind_story_button);
        mFastModeButton = (Button) findViewById(R.id.fast_mode_button);
        mFastModeImage = (ImageView) findViewById(R.id.fast_mode_image);
        mFastModeFrame = (FrameLayout) findViewById(R.id.fast_mode_frame);
        mRewindStoryFrame = (FrameLayout) findViewById(R.id.rewind_story_frame);
        mRewindEnabledButton = (Button) findViewById(R.id.rewind_enabled_button);
        mFastModeEnabledButton = (Button) findViewById(R.id.fast_mode_enabled_button);
        mMenuButtonFrameLayout = (FrameLayout) findViewById(R.id.menu_button_frame_layout);

        mDebugButtonsLayout = (LinearLayout) findViewById(R.id.debug_buttons_layout);
        mSoundButtonsLayout = (LinearLayout) findViewById(R.id.sound_buttons_layout);

        mNotificationToggleButton = (Button) findViewById(R.id.notifications_debug_button);

        mCreditsButton = (Button) findViewById(R.id.credits_button);
        mChangeLanguageButton = (Button) findViewById(R.id.change_language_button);
        mMoreGamesButton = (Button) findViewById(R.id.more_games);

        // View heights are 0 until layout, so the tray is positioned in a pre-draw listener. It
        // removes itself first so it runs once, collapses the menu to the same offset hideHUD
        // uses, and returns true so the frame still draws.
        mMenuLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                mMenuLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                mMenuLayout.setTranslationY(mMenuLayout.getHeight() - mMenuButtonFrameLayout.getHeight());

                // Figure out how far apart our buttons are so that we can move the hud up
                mButtonHeight = Math.abs(mSoundButtonsLayout.getTop() - mRatingButton.getTop());

                return true;
            }
        });

        mMenuButtonsLayout = (LinearLayout) findViewById(R.id.menu_buttons_layout);

        mMusicSwitch = (Button) findViewById(R.id.music_switch);
        mSoundSwitch = (Button) findViewById(R.id.sound_switch);

        // Loaded once for the menu buttons; showMessage loads the same asset again for each popup.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/LetterGothicStd.otf");

        mMusicSwitch.setTypeface(font);
        mSoundSwitch.setTypeface(font);
        mRatingButton.setTypeface(font);
        mRewindButton.setTypeface(font);
        mFastModeButton.setTypeface(font);

        mRewindEnabledButton.setTypeface(font);
        mFastModeEnabledButton.setTypeface(font);

        mCreditsButton.setTypeface(font);
        mChangeLanguageButton.setTypeface(font);
        mMoreGamesButton.setTypeface(font);

        mChangeLanguageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());
                showChangeLanguageDialog();
            }
        });

        mMoreGamesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());
                // Reads the player's story variables. When rewind is enabled and $inBridgeContent
                // is not "1" (null counts as not started), the button offers the upsell started
                // from the menu; otherwise it lists other games. updateHUD tests the same
                // condition to label this button, so the label and the action agree.
                HashMap<String, Object> vars = (HashMap<String, Object>)StoryData.getInstance(StoryActivity.this).playerData.get("variables");
                String inbridge = (String)vars.get("$inBridgeContent");
                if (StoryData.getInstance(getApplicationContext()).getRewindEnabled() && (inbridge == null || !inbridge.equalsIgnoreCase("1") ))
                {
                    showUpsellConfirmation(true);
                }
                else
                {
                    showMoreGames();
                }

            }
        });


        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The single menu button toggles the tray; isHUDVisible decides the direction.
                if (!isHUDVisible)
                {
                    showHUD();
                }
                else
                {
                    hideHUD();
                }
            }
        });

        mMusicSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());
                // The stored music state in StoryData decides the branch and is updated alongside
                // the audio call, so onResume can restart music from it; updateHUD then relabels
                // the switch.
                if (!StoryData.getInstance(getApplicationContext()).getMusicState())
                {
                    mAudioEngine.playMusic(getApplicationContext(), R.raw.ambience);
                    StoryData.getInstance(getApplicationContext()).setMusicState(true);
                }
                else
                {
                    mAudioEngine.pauseMusic(getApplicationContext(), true);
                    StoryData.getInstance(getApplicationContext()).setMusicState(false);
                }
                updateHUD();
            }
        });

        mSoundSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());
                // Only the stored flag changes here; no audio call is made, and updateHUD relabels
                // the switch from the new value.
                if (!StoryData.getInstance(getApplicationContext()).getSoundState())
                {
                    StoryData.getInstance(getApplicationContext()).setSoundState(true);
                }
                else
                {
                    StoryData.getInstance(getApplicationContext()).setSoundState(false);
                }
                updateHUD();
            }
        });

        mRewindButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tray is closed before the rewind dialog so the dialog is not shown over an
                // open menu.
                hideHUD();
                showRewindConfirmation();
            }
        });

        mRatingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideHUD();
                rateApp();
            }
        });


        mFastModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());
                // Turning fast mode on goes through a confirmation whose callback stores the state
                // and calls updateHUD again; turning it off takes effect at once. The updateHUD
                // below therefore shows no change yet when enabling.
                if (!StoryData.getInstance(getApplicationContext()).getFastState()) {
                    showFastConfirmation();
                } else {
                    StoryData.getInstance(getApplicationContext()).setFastState(false);
                }
                updateHUD();
            }
        });

        mRewindEnabledButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());
                // Flips the rewind-enabled flag. showHUD runs after updateHUD because the tray
                // height it computes depends on whether the rewind and fast rows are now shown.
                if (!StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
                    StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
                } else {
                    StoryData.getInstance(getApplicationContext()).setRewindEnabled(false);
                }
                updateHUD();
                showHUD();

            }
        });

        mFastModeEnabledButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());
                // Same pattern as the rewind toggle: the fast-forward row's visibility changes, so
                // the tray is re-slid to the new height.
                if (!StoryData.getInstance(getApplicationContext()).getFastForwardEnabled())
                {
                    StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);
                }
                else
                {
                    StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(false);
                }
                updateHUD();
                showHUD();
            }
        });

        mNotificationToggleButton.setTypeface(font);

        mNotificationToggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideHUD();
                // Passing false means choosing a notification style from the menu never triggers
                // the "Start" waypoint.
                showNotificationSettings(false);
            }
        });

        mCreditsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideHUD();
                showCredits();
            }
        });

        // Fills the menu labels from StoryData before the first resume, so the tray never shows
        // empty buttons.
        updateHUD();

        // Two exclusive paths: on first access the notification-style dialog drives the permission
        // request and the story start; otherwise a one-time permission check is scheduled if none
        // was recorded in this activity's preferences.
        if (StoryData.getInstance(this).isDataLoaded() && getCurrentSequence().size() == 0)
        {
            // if this is the first access to the story data then
            // ask the kind of notifications (inbox style or separate notifications) they want.
            showNotificationSettings(true);
        }
        else
        {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            boolean hasRequestedPermissions = prefs.getBoolean("hasRequestedPermissions",false);

            if (!hasRequestedPermissions)
            {
                Handler handler = new Handler();
                // Runs one second later with shouldStartStoryAfterPermissions still false, so it
                // can only prompt, never start the story.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkNotificationPermissions();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        ViewServer.get(this).removeWindow(this);
        // Clears the static reference only if it still points here, so destroying an older
        // instance cannot wipe out a newer one that already replaced it.
        if (sSharedStoryActivity == this)
        {
            sSharedStoryActivity = null;
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Music is paused with false, unlike the menu switch, and the stored music state is left
        // on, so onResume's getMusicState check starts the ambience again.
        if (mAudioEngine.mMediaPlayer.isPlaying())
        {
            mAudioEngine.pauseMusic(getApplicationContext(), false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("storyactivity", "onRequestPermissionsResult: " + requestCode);

        // Only request code 101, the one checkNotificationPermissions uses, is handled; other
        // codes fall through with no effect.
        switch (requestCode)
        {
            case 101:
                boolean hasDenied = false;
                // Any single denial marks the result as denied; an empty grantResults array leaves
                // hasDenied false and logs the granted branch.
                for (int r : grantResults)
                {
                    if (r == PackageManager.PERMISSION_DENIED)
                    {
                        hasDenied = true;
                        break;
                    }
                }

                if (hasDenied)
                {
                    // Notification permission denied
                    Log.d ("storyactivity", "onRequestPermissionsResult DENIED");
                }
                else
                {
                    // Notification permissions granted
                    Log.d ("storyactivity", "onRequestPermissionsResult GRANTED");
                }

                // Start the story if it was waiting on the permission prompt
                if (shouldStartStoryAfterPermissions)
                {
                    shouldStartStoryAfterPermissions = false;
                    StoryData.getInstance(getApplicationContext()).triggerWayPoint("Start");
                }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Data can be missing when the process was restarted straight into this activity; the
        // splash screen reloads it.
        if ( !StoryData.getInstance(this).isDataLoaded() )
        {
            // By simply going back to the splash screen, we start from the beginning and the correct info will be loaded.
            Intent intent = new Intent(this, SplashActivity.class);

            // FLAG_ACTIVITY_CLEAR_TOP so that the story activity does not stay on top of the splash screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // If we don't finish() then the user will go back to the StoryActivity
            finish();

            return;
        }

        ((FrameLayout)findViewById(R.id.story_frame_layout)).setBackgroundResource(R.drawable.background_layer_list);

        // The player is looking at the story now, so every posted notification is removed and
        // StoryData's list of shown notifications is emptied to match.
        NotificationManagerCompat.from(this).cancelAll();
        StoryData.getInstance(this).getCurrentNotifications().clear();


        StoryData.getInstance(this);
        // A null action is accepted because update never reads its argument.
        update(null);

        // Restarts the ambience paused in onPause, but only if the player left music on.
        if (StoryData.getInstance(this).getMusicState())
        {
            mAudioEngine.playMusic(this, R.raw.ambience);
        }

        mNotificationToggleButton.setText(StoryData.getInstance(this).lookUpWord("hud_notification_settings"));
        // font_size must look up to a numeric string; Float.parseFloat throws
        // NumberFormatException on anything else, here and at every other text-size call in this
        // class.
        mNotificationToggleButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

        mChangeLanguageButton.setText(StoryData.getInstance(this).lookUpWord("hud_change_language"));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

        mRatingButton.setText(StoryData.getInstance(this).lookUpWord("hud_rate_the_game"));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

        mCreditsButton.setText(StoryData.getInstance(this).lookUpWord("credits"));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

        mRewindButton.setText(StoryData.getInstance(this).lookUpWord("hud_rewind_story"));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

        ViewServer.get(this).setFocusedWindow(this);

        // make sure we are scrolled to the bottom of the list
        if (mListView != null && mListView.getAdapter().getCount() > 0)
        {
            mListView.clearFocus();
            mListView.setSelection(mListView.getAdapter().getCount() -1);
            mListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mListView.setSelection(mListView.getAdapter().getCount() - 1);
                }
            });
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration lasts from onStart to onStop, so the @Subscribe methods update and
        // notificationSettings receive bus events only while the activity is visible.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs on every focus change, gained or lost, and re-applies fullscreen: the window flag
        // before API 16, the system UI visibility flag from API 16 on.
        super.onWindowFocusChanged(hasFocus);
        // Set fullscreen mode on the activity once focus is regained.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        else
        {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    // Open the given app's page in the Play Store app
    public void openAppStore(String appName) {
        Uri uri = Uri.parse("market://details?id=" + appName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // leave this blank ... if app store isn't present then that's ok.
        }
    }

    // Open the HasOffers tracking link
    public void openHasOffersLink() {
        Uri uri = Uri.parse("http://hastrk3.com/serve?action=click&publisher_id=YOUR_PUBLISHER_ID&site_id=YOUR_SITE_ID&sub_ad=YOUR_SUB_AD");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // leave this blank ... if no app can open the link then that's ok.
        }
    }

    public void rateApp()
    {
        // Points the store page at this app's own package, so the rating flow needs no hard-coded
        // id.
        openAppStore(getPackageName());
    }

    // set the last time that we showed a dialog popup so we can put a quick lockout
    // on showing popups too soon - otherwise a user mashing on the message area can bring
    // up a bunch of popups.
    public void setLastShowMessageTime(double secondsAgo)
    {
        // Backdates the timestamp so showMessage's lockout lasts about secondsAgo seconds from
        // now. Example: secondsAgo 1 stores now - 2000 ms, and a popup is refused until now + 1000
        // ms. The cast truncates, so 1.5 gives (long)1.5 = 1 and stores now - 1000, a 2-second
        // lockout.
        mLastShowMessageTime = System.currentTimeMillis() - ((long)(mLastShowMessageTimeDebounce-secondsAgo))*1000;
    }

    public void setPositionVisible(int index)
    {
        // Pads with false up to the index, so other positions stay hidden. Example: size 3 and
        // index 5 adds positions 3, 4 and 5 as false, then sets 5 to true.
        while ( index >= mVisibleRows.size() )
        {
            mVisibleRows.add(false);
        }
        mVisibleRows.set(index, true);
    }

    /**
     * Vertical popup with eight language buttons. The order of the button0 to button7 keys must
     * match the case order in the callback, because showMessage hands back the key's index as the
     * choice.
     */
    public void showChangeLanguageDialog()
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_change_language_text"));
        data.put("vertical", true);

        data.put("button0",getString(R.string.dialog_change_language_en_button));
        data.put("button1",getString(R.string.dialog_change_language_de_button));
        data.put("button2",getString(R.string.dialog_change_language_fr_button));
        data.put("button3",getString(R.string.dialog_change_language_jp_button));
        data.put("button4",getString(R.string.dialog_change_language_ru_button));
        data.put("button5",getString(R.string.dialog_change_language_cn_button));
        data.put("button6",getString(R.string.dialog_change_language_es_button));
        data.put("button7",getString(R.string.dialog_change_language_ko_button));

        data.put("callback", new Callback()
        {
            @Override
            public void callback(int choice)
            {
                // Cancel (-1) and any unlisted index fall to default, so the language stays as it
                // was.
                switch (choice)
                {
                    case 0:
                        StoryData.getInstance(getApplicationContext()).setLanguage("en");
                        break;
                    case 1:
                        StoryData.getInstance(getApplicationContext()).setLanguage("de");
                        break;
                    case 2:
                        StoryData.getInstance(getApplicationContext()).setLanguage("fr");
                        break;
                    case 3:
                        StoryData.getInstance(getApplicationContext()).setLanguage("ja");
                        break;
                    case 4:
                        StoryData.getInstance(getApplicationContext()).setLanguage("ru");
                        break;
                    case 5:
                        StoryData.getInstance(getApplicationContext()).setLanguage("cn");
                        break;
                    case 6:
                        StoryData.getInstance(getApplicationContext()).setLanguage("es");
                        break;
                    case 7:
                        StoryData.getInstance(getApplicationContext()).setLanguage("ko");
                        break;
                    default:
                        break;
                }
            }
        });

        showMessage(data, true);
    }

    public void showCredits()
    {
        HashMap<String, Object> data = new HashMap<>();
        // With noButtons set the popup shows only text; it closes by back or an outside touch, and
        // the cancel listener resets the lockout. It has no callback.
        data.put("text", StoryData.getInstance(this).lookUpWord("credits_dialog"));
        data.put("noButtons", true);
        showMessage(data, true);
    }

    /**
     * Two-button yes/no popup; only the right-hand button (choice 1) turns fast mode on, while the
     * left button and cancel leave it off.
     */
    public void showFastConfirmation()
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_fast_confirmation"));
        data.put("callback", new Callback()
        {
            @Override
            public void callback(int choice)
            {
                if (choice == 1)
                {
                    StoryData.getInstance(getApplicationContext()).setFastState(true);
                    updateHUD();
                }
            }
        });

        showMessage(data, true);

    }

    /**
     * Ends the game: it enables rewind and fast forward for good, refreshes the menu and list,
     * then shows one of three end dialogs. All three use the two-button layout, where button0 is
     * the left rate button, button1 the right rewind button, and an optional button3 becomes the
     * top button reported as choice 2.
     */
    public void showGameOver()
    {
        isStackFromBottom = false;
        StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
        StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);

        HashMap<String, Object> vars = (HashMap<String, Object>) StoryData.getInstance(getApplicationContext()).playerData.get("variables");
        String endGame = (String)vars.get("$gameend");
        String inbridge = (String)vars.get("$inBridgeContent");

        updateHUD();
        update(null);

        HashMap<String, Object> data = new HashMap<>();

        // An upsell is offered only when the ending variable matches one of the two names
        // (ignoring case) and $inBridgeContent is unset or "0"; a value of "1" leads to the
        // more-games variant, and any other state gets the plain two-button dialog.
        if ( ((endGame != null && endGame.equalsIgnoreCase("wrappingthingsup")) ||
              (endGame != null && endGame.equalsIgnoreCase("whatthehell"))) &&
             (inbridge == null || inbridge.equalsIgnoreCase("0")) )
        {
            // Normal ending and the bridge content hasn't been started: offer the upsell.
            data.put("text", StoryData.getInstance(this).lookUpWord("dialog_game_over_upsell"));
            data.put("button3", StoryData.getInstance(this).lookUpWord("dialog_game_over_offer_upsell_button"));
            data.put("callback", new Callback()
            {
                @Override
                public void callback(int choice)
                {
                    if (choice == 1)
                    {
                        showRewindConfirmation();
                    }
                    else if (choice == 0)
                    {
                        rateApp();
                    }
                    else if (choice == 2)
                    {
                        showUpsellConfirmation(false);
                    }
                }
            });
        }
        else if (inbridge != null && inbridge.equalsIgnoreCase("1"))
        {
            data.put("text", StoryData.getInstance(this).lookUpWord("dialog_game_over"));
            data.put("button3", StoryData.getInstance(this).lookUpWord("more_games"));
            data.put("callback", new Callback()
            {
                @Override
                public void callback(int choice)
                {
                    if (choice == 1)
                    {
                        showRewindConfirmation();
                    }
                    else if (choice == 0)
                    {
                        rateApp();
                    }
                    else if (choice == 2)
                    {
                        showMoreGames();
                    }
                }
            });
        }
        else
        {
            data.put("text", StoryData.getInstance(this).lookUpWord("dialog_game_over"));

            data.put("callback", new Callback()
            {
                @Override
                public void callback(int choice)
                {
                    if (choice == 1)
                    {
                        showRewindConfirmation();
                    }
                    else if (choice == 0)
                    {
                        rateApp();
                    }
                }
            });

        }

        // Added after the branch so that every variant has the same two buttons in the same
        // positions as its callback's choices 0 and 1.
        data.put("button0", StoryData.getInstance(this).lookUpWord("dialog_game_over_rate"));
        data.put("button1", StoryData.getInstance(this).lookUpWord("dialog_rewind_story"));

        showMessage(data, true);

    }

    /**
     * Plays the tray sound and slides the menu up by a number of button rows: 4.15 rows by
     * default, 5.15 when the rewind row shows, plus 1 when the fast row shows. Example: menu 900
     * px, frame 120 px, mButtonHeight 100 px with both rows shown: 900 - 120 - 6.15 * 100 = 165 px
     * of translation.
     */
    public void showHUD()
    {
        mAudioEngine.playSound(R.raw.button_tap_tray, getApplicationContext());

        mMenuLayout.setFocusable(true);

        menuButtonIconClose.setVisibility(View.VISIBLE);
        menuButtonIconMenu.setVisibility(View.INVISIBLE);

        float stepUp = 4.15F;
        if (StoryData.getInstance(getApplicationContext()).getRewindEnabled())
        {
            stepUp = 5.15F;
        }
        if (StoryData.getInstance(getApplicationContext()).getFastForwardEnabled())
        {
            stepUp += 1.0F;
        }

        float newHeight = mMenuLayout.getHeight() - mMenuButtonFrameLayout.getHeight() - mButtonHeight*stepUp;

        mMenuLayout.animate().translationY(newHeight);
        isHUDVisible = true;
    }

    /**
     * Builds and shows a popup from a spec with keys "text", "callback", "noButtons", "vertical"
     * and "button0" to "button7". Popups requested within the debounce window are dropped
     * silently, so callers cannot assume theirs appeared. The three layouts are no buttons, a
     * vertical column of up to eight buttons, or left/right buttons with an optional top button.
     */
    public void showMessage(HashMap<String, Object> data, boolean cancelOnTouchOutside)
    {
        final long now = System.currentTimeMillis();
        if (mLastShowMessageTime > now - mLastShowMessageTimeDebounce*1000)
        {
            return;  // reject attempts to show too soon.  Need to wait at least mLastShowMessageTimeDebounce seconds between dialog popups.
        }
        // Recorded before the dialog is built, so a second request made during construction is
        // already locked out.
        mLastShowMessageTime = now;

        final Dialog alertDialog = new Dialog(this);

        alertDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LayoutInflater li = getLayoutInflater();

        View content = li.inflate(R.layout.confirmation_popup,null);

        alertDialog.setContentView(content);

        Typeface monospaced = Typeface.createFromAsset(getAssets(), "fonts/LetterGothicStd.otf");

        final TextView textView = (TextView)content.findViewById(R.id.popup_label);
        if (data.get("text") != null)
        {
            String text = (String) data.get("text");
            textView.setText(text);
            textView.setTypeface(monospaced);
            textView.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        }

        // May be null, as for the credits popup; button presses then only dismiss the dialog.
        final Callback callback = (Callback) data.get("callback");


        final View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The lockout is cleared before the callback runs, so a popup opened from inside a
                // callback, such as the rewind dialog from game over, is not rejected; the old
                // dialog is dismissed only afterwards.
                mLastShowMessageTime = 0;

                mAudioEngine.playSound(R.raw.button_tap_b, getApplicationContext());

                if (callback != null)
                {
                    // setTag(int) autoboxes to Integer, so the cast recovers exactly the index
                    // given to that button below.
                    callback.callback((Integer) v.getTag());
                    updateHUD();
                }

                alertDialog.dismiss();
            }
        };

        // Hides all ten button views; the dialog can then only be cancelled.
        if ( data.get("noButtons") != null && (Boolean)data.get("noButtons") == true )
        {
            content.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

            content.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom4).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom5).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom6).setVisibility(View.GONE);
        }
        else if ( data.get("vertical") != null && (Boolean)data.get("vertical") == true )
        {
            content.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

            // Each present key fills its own slot with tag equal to the key's number, and each
            // missing key hides its slot. For example, the rewind dialog on day 2 shows only the
            // top and middle buttons.
            if (data.get("button0") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_top)).setText((String) data.get("button0"));
                ((Button) content.findViewById(R.id.popup_button_top)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_top).setTag(0);
                content.findViewById(R.id.popup_button_top).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_top)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            }

            if (data.get("button1") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_mid)).setText((String) data.get("button1"));
                ((Button) content.findViewById(R.id.popup_button_mid)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_mid).setTag(1);
                content.findViewById(R.id.popup_button_mid).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_mid)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            }

            if (data.get("button2") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_bottom)).setText((String) data.get("button2"));
                ((Button) content.findViewById(R.id.popup_button_bottom)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_bottom).setTag(2);
                content.findViewById(R.id.popup_button_bottom).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_bottom)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            }

            if (data.get("button3") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_bottom2)).setText((String) data.get("button3"));
                ((Button) content.findViewById(R.id.popup_button_bottom2)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_bottom2).setTag(3);
                content.findViewById(R.id.popup_button_bottom2).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_bottom2)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
            }

            if (data.get("button4") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_bottom3)).setText((String) data.get("button4"));
                ((Button) content.findViewById(R.id.popup_button_bottom3)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_bottom3).setTag(4);
                content.findViewById(R.id.popup_button_bottom3).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_bottom3)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
            }

            if (data.get("button5") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_bottom4)).setText((String) data.get("button5"));
                ((Button) content.findViewById(R.id.popup_button_bottom4)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_bottom4).setTag(5);
                content.findViewById(R.id.popup_button_bottom4).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_bottom4)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_bottom4).setVisibility(View.GONE);
            }

            if (data.get("button6") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_bottom5)).setText((String) data.get("button6"));
                ((Button) content.findViewById(R.id.popup_button_bottom5)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_bottom5).setTag(6);
                content.findViewById(R.id.popup_button_bottom5).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_bottom5)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_bottom5).setVisibility(View.GONE);
            }

            if (data.get("button7") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_bottom6)).setText((String) data.get("button7"));
                ((Button) content.findViewById(R.id.popup_button_bottom6)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_bottom6).setTag(7);
                content.findViewById(R.id.popup_button_bottom6).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_bottom6)).setTypeface(monospaced);
            }
            else
            {
                content.findViewById(R.id.popup_button_bottom6).setVisibility(View.GONE);
            }
        }
        else
        {
            content.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom4).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom5).setVisibility(View.GONE);
            content.findViewById(R.id.popup_button_bottom6).setVisibility(View.GONE);

            // The left button is always visible and falls back to the "dialog_no" label with tag
            // 0; setSelected gives it its selected look.
            Button button0 = ((Button) content.findViewById(R.id.popup_button_left));
            button0.setSelected(true);
            button0.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

            if (data.get("button0") != null) {
                button0.setText((String) data.get("button0"));
            }
            else
            {
                button0.setText(StoryData.getInstance(this).lookUpWord("dialog_no"));
            }
            ((Button)content.findViewById(R.id.popup_button_left)).setTypeface(monospaced);
            content.findViewById(R.id.popup_button_left).setTag(0);
            content.findViewById(R.id.popup_button_left).setOnClickListener(listener);
            ((Button)content.findViewById(R.id.popup_button_left)).setTypeface(monospaced);

            // The right button is always visible, labelled by button1 or "dialog_yes", and reports
            // 1; yes/no callbacks therefore test choice == 1.
            if (data.get("button1") != null)
            {
                ((Button) content.findViewById(R.id.popup_button_right)).setText((String) data.get("button1"));
                ((Button) content.findViewById(R.id.popup_button_right)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
            }
            else
            {
                ((Button) content.findViewById(R.id.popup_button_right)).setText(StoryData.getInstance(this).lookUpWord("dialog_yes"));
                ((Button) content.findViewById(R.id.popup_button_right)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
            }

            ((Button)content.findViewById(R.id.popup_button_right)).setTypeface(monospaced);
            content.findViewById(R.id.popup_button_right).setTag(1);
            content.findViewById(R.id.popup_button_right).setOnClickListener(listener);


            // In this layout the button3 key fills the top slot but reports 2, which is why the
            // game-over callbacks test choice 2 for it.
            if (data.get("button3") != null)
            {
                content.findViewById(R.id.popup_button_top).setVisibility(View.VISIBLE);
                ((Button) content.findViewById(R.id.popup_button_top)).setText((String) data.get("button3"));
                ((Button) content.findViewById(R.id.popup_button_top)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                content.findViewById(R.id.popup_button_top).setTag(2);
                content.findViewById(R.id.popup_button_top).setOnClickListener(listener);
                ((Button) content.findViewById(R.id.popup_button_top)).setTypeface(monospaced);
            }
        }

        // A transparent window background lets only the popup layout's own drawable show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            alertDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        else
        {
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }

        // Cancellation reports -1. Callers that pass false for cancelOnTouchOutside, as
        // showNotificationSettings does, can still be cancelled by back, so their callbacks also
        // receive -1.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mLastShowMessageTime = 0;
                if ( callback != null )
                {
                    callback.callback(-1);
                }
            }
        });

        alertDialog.show();
    }


    /**
     * Two vertical buttons, each opening a store page by package id; cancel and other indices do
     * nothing.
     */
    public void showMoreGames()
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", StoryData.getInstance(this).lookUpWord("more_games"));
        data.put("vertical", true);
        data.put("button0", StoryData.getInstance(this).lookUpWord("lifeline2"));
        data.put("button1", StoryData.getInstance(this).lookUpWord("lifelineX"));

        data.put("callback", new Callback()
        {
            @Override
            public void callback(int choice)
            {
                switch (choice)
                {
                    case 0:
                        openAppStore("com.tordazo.lifeline2.goog");
                        break;
                    case 1:
                        openAppStore("com.tordazo.lifelinesilentnight.goog");
                        break;
                }
            }
        });

        showMessage(data, true);
    }

    /**
     * Choice 1 selects inbox-style notifications and choice 0 separate ones. Every result, cancel
     * included, then sets the start flag from startGame and runs the permission check, so the
     * first-run story start cannot be skipped by dismissing the dialog.
     */
    public void showNotificationSettings(final boolean startGame)
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_notification_settings"));
        data.put("button0", StoryData.getInstance(this).lookUpWord("dialog_notification_separate"));
        data.put("button1", StoryData.getInstance(this).lookUpWord("dialog_notification_clustered"));

        data.put("callback", new Callback()
        {
            @Override
            public void callback(int choice)
            {
                if (choice == 1)
                {
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(true);
                }
                else if (choice == 0)
                {
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(false);
                }

                shouldStartStoryAfterPermissions = startGame;

                checkNotificationPermissions();
            }
        });

        showMessage(data, false);
    }

    /**
     * Offers rewind points based on daysPlayed: the start always, dawn of day 2 when more than one
     * day has been played, and dawn of day 3 when more than two have. The choice plus one is the
     * day passed to resetToDay; for example, the third button (tag 2) resets to day 3.
     */
    public void showRewindConfirmation()
    {
        isStackFromBottom = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_confirmation"));

        data.put("vertical", true);
        final int day = StoryData.getInstance(getApplicationContext()).daysPlayed();
        data.put("button0", StoryData.getInstance(this).lookUpWord("dialog_rewind_start_of_story"));
        if (day > 1)
        {
            data.put("button1", StoryData.getInstance(this).lookUpWord("dialog_rewind_dawn_day2"));
        }
        if (day > 2)
        {
            data.put("button2", StoryData.getInstance(this).lookUpWord("dialog_rewind_dawn_day3"));
        }

        data.put("callback", new Callback()
        {
            @Override
            public void callback(int choice)
            {
                Log.d("Lifeline", "callback: " + choice);
                StoryData.getInstance(getApplicationContext()).resetToDay(choice + 1);
            }
        });

        showMessage(data, true);
    }

    /**
     * Yes/no variant for rewinding to one position in the sequence; only the right-hand button
     * (choice 1) calls resetToIndex.
     */
    public void showRewindConfirmation(final int index)
    {
        isStackFromBottom = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_time") );

        data.put("callback", new Callback()
        {
            @Override
            public void callback(int choice)
            {
                if (choice == 1)
                {
                    StoryData.getInstance(getApplicationContext()).resetToIndex(index);
                }
            }
        });

        showMessage(data, true);
    }

    /**
     * inApp is true when called from the menu and false from the game-over dialog; only choice 1
     * starts the upsell content, after which the menu labels are refreshed.
     */
    public void showUpsellConfirmation(final boolean inApp)
    {
        HashMap<String, Object> data = new HashMap<>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_upsell_confirmation"));

        data.put("callback", new Callback()
        {
            @Override
            public void callback(int choice)
            {
                if (choice == 1)
                {
                    StoryData.getInstance(getApplicationContext()).startUpsellContent(inApp);
                    updateHUD();
                }
            }
        });

        showMessage(data, true);
    }


    /**
     * Refreshes the list; it is called from the bus, from delayed runnables and directly with
     * null, and never reads its argument. On the first fill every row is marked visible. When the
     * list shrinks, the flags are cut to the new length; for example, five flags and a three-item
     * list keep the first three. Rows added later have no flag and read as not visible until
     * setPositionVisible marks them.
     */
    @Subscribe
    public void update(Action.StoryDataUpdated action)
    {

        int prevCount = adapter.notificationList.size();
        List<LifeLineNotification> currentSequence = getCurrentSequence();
        int newCount = currentSequence.size();

        adapter.notificationList = currentSequence;
        if ( prevCount == 0 )
        {
            // first fill of the list: reveal everything to start.
            mVisibleRows = new ArrayList<>();
            for (int i = 0; i < adapter.notificationList.size(); i++)
            {
                mVisibleRows.add(true);
            }
        }
        else
        {
            if (adapter.notificationList.size() < mVisibleRows.size())
            {
                if (adapter.notificationList.size() == 0)
                {
                    mVisibleRows = new ArrayList<>();
                }
                else
                {
                    mVisibleRows = new ArrayList<>(mVisibleRows.subList(0, adapter.notificationList.size()));
                }
            }
        }

        // Stacking from the bottom is turned off when the list is empty or all its items fit in
        // the visible range.
        if ( mListView.getCount() <= 0 || mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() >= adapter.getCount() )
        {
            mListView.setStackFromBottom(false);
        }

        adapter.notifyDataSetChanged();

        // After the first non-empty fill, one more refresh runs 500 ms later.
        if ( prevCount == 0 && newCount > 0 )
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    update(new Action.StoryDataUpdated());
                }
            }, 500);
        }
    }

    /**
     * Rewrites every menu label and state from StoryData. Selected states change the switch
     * drawables, the rewind and fast frames show only when those features are enabled (which also
     * changes showHUD's row count), and the two enable toggles show only in debug. Text sizes are
     * re-parsed from the "font_size" lookup on each call.
     */
    public void updateHUD()
    {
        if (StoryData.getInstance(this).getMusicState())
        {
            mMusicSwitch.setText(StoryData.getInstance(this).lookUpWord("hud_turn_music_off"));
            mMusicSwitch.setSelected(true);
        }
        else
        {
            mMusicSwitch.setText(StoryData.getInstance(this).lookUpWord("hud_turn_music_on"));
            mMusicSwitch.setSelected(false);
        }

        if (StoryData.getInstance(this).getSoundState())
        {
            mSoundSwitch.setText(StoryData.getInstance(this).lookUpWord("hud_turn_sound_off"));
            mSoundSwitch.setSelected(true);
        }
        else
        {
            mSoundSwitch.setText(StoryData.getInstance(this).lookUpWord("hud_turn_sound_on"));
            mSoundSwitch.setSelected(false);
        }

        if (StoryData.getInstance(this).getFastState())
        {
            mFastModeButton.setText(StoryData.getInstance(this).lookUpWord("hud_turn_fast_mode_off"));
            mFastModeButton.setSelected(true);
            mFastModeImage.setImageResource(R.drawable.icon_slow);
        }
        else
        {
            mFastModeButton.setText(StoryData.getInstance(this).lookUpWord("hud_turn_fast_mode_on"));
            mFastModeButton.setSelected(false);
            mFastModeImage.setImageResource(R.drawable.icon_fast);
        }

        if (StoryData.getInstance(this).getRewindEnabled())
        {
            mRewindEnabledButton.setText(getString(R.string.debug_rewind_on));
            mRewindEnabledButton.setBackgroundResource(R.drawable.choice_btn_chosen);
            mRewindStoryFrame.setVisibility(View.VISIBLE);

        }
        else
        {
            mRewindEnabledButton.setText(getString(R.string.debug_rewind_off));
            mRewindEnabledButton.setBackgroundResource(R.drawable.choice_btn);
            mRewindStoryFrame.setVisibility(View.GONE);

        }
        if (StoryData.getInstance(this).getFastForwardEnabled())
        {
            mFastModeEnabledButton.setText(getString(R.string.debug_fast_on));
            mFastModeEnabledButton.setBackgroundResource(R.drawable.choice_btn_chosen);
            mFastModeFrame.setVisibility(View.VISIBLE);

        }
        else
        {
            mFastModeEnabledButton.setText(getString(R.string.debug_fast_off));
            mFastModeEnabledButton.setBackgroundResource(R.drawable.choice_btn);
            mFastModeFrame.setVisibility(View.GONE);

        }

        if (debug)
        {
            mFastModeEnabledButton.setVisibility(View.VISIBLE);
            mRewindEnabledButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mFastModeEnabledButton.setVisibility(View.GONE);
            mRewindEnabledButton.setVisibility(View.GONE);
        }

        mNotificationToggleButton.setText(StoryData.getInstance(this).lookUpWord("hud_notification_settings"));
        mChangeLanguageButton.setText(StoryData.getInstance(this).lookUpWord("hud_change_language"));
        mRatingButton.setText(StoryData.getInstance(this).lookUpWord("hud_rate_the_game"));
        mCreditsButton.setText(StoryData.getInstance(this).lookUpWord("credits"));
        mRewindButton.setText(StoryData.getInstance(this).lookUpWord("hud_rewind_story"));

        HashMap<String, Object> vars = (HashMap<String, Object>)StoryData.getInstance(this).playerData.get("variables");
        String inbridge = (String)vars.get("$inBridgeContent");

        // Same test as the more-games click handler, so the label switches to "sneak_peek" exactly
        // when that button would open the upsell.
        if (StoryData.getInstance(getApplicationContext()).getRewindEnabled() && (inbridge == null || !inbridge.equalsIgnoreCase("1")))
        {
            mMoreGamesButton.setText(StoryData.getInstance(this).lookUpWord("sneak_peek"));
        }
        else
        {
            mMoreGamesButton.setText(StoryData.getInstance(this).lookUpWord("more_games"));
        }

        mNotificationToggleButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mChangeLanguageButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mCreditsButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mRatingButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mMusicSwitch.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mMoreGamesButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mSoundSwitch.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mFastModeButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

    }
}
