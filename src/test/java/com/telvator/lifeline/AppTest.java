package com.telvator.lifeline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Bus;
import com.telvator.lifeline.data.StoryData;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Runs the apps the way a user does: from the launcher entry, by taps and time passing. Each test
 * starts as a new process would: the static state the apps keep is cleared first.
 */
public abstract class AppTest {

    /** 2026-12-17, 09:00 UTC: when each test's clock starts. */
    protected static final long START_OF_DAY = 1797498000000L;

    protected Application app;
    /** Activities started and not yet destroyed, the newest last. */
    protected final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /** Intents for other apps (the store), in the order they were started. */
    protected final List<Intent> startedOutside = new ArrayList<>();
    /** What the last intent for another app (the store) shows. */
    protected Uri lastOutside() {
        return startedOutside.isEmpty() ? null : startedOutside.get(startedOutside.size() - 1).getData();
    }

    /** Those of them that another activity has covered. */
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clearDataLayer();
        newProcess();
        // The host's clock starts at a plain date (by default it starts near 1970).
        SystemClock.setCurrentTimeMillis(START_OF_DAY);
        // The host fakes media: every sound lasts ten days, so the music loops no more than it must.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(864000000, 0));
    }

    /** Closes the apps and clears what their process kept; what they saved stays. */
    protected void newProcess() throws Exception {
        closeApps();
        setStatic(StoryData.class, "sSharedStoryData", null);
        setStatic(com.tordazo.lifeline.data.StoryData.class, "sSharedStoryData", null);
        setStatic(StoryActivity.class, "didShowSplash", false);
        setStatic(StoryActivity.class, "sSharedStoryActivity", null);
        setStatic(com.tordazo.lifeline.MainActivity.class, "sSharedMainActivity", null);
        setStatic(AudioEngine.class, "mSharedInstance", null);
        setStatic(LifeLineApplication.class, "sActivityVisible", false);
        setStatic(BusProvider.class, "sBus", new Bus());
        Field services = Class.forName("com.google.android.gms.wearable.StandInLayer").getDeclaredField("services");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        Timber.uprootAll();
    }

    @After
    public void closeApps() {
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = running.get(i);
            if (!controller.get().isDestroyed()) {
                close(controller);
            }
        }
        running.clear();
        stopped.clear();
    }

    /** The phone's story engine. */
    protected StoryData story() {
        return StoryData.getInstance(app);
    }

    /** Empties the data layer that the stand-in keeps for the process. */
    protected static void clearDataLayer() throws Exception {
        for (Field field : Class.forName("com.google.android.gms.wearable.StandInLayer").getDeclaredFields()) {
            field.setAccessible(true);
            Object value = java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? field.get(null) : null;
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof List) {
                ((List<?>) value).clear();
            }
        }
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the launcher entry named by activityClass, then whatever it starts in turn. */
    protected Activity launch(Class<? extends Activity> activityClass) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(activityClass.getName())) {
                return start(new Intent(launcher).setClassName(app, info.activityInfo.name));
            }
        }
        throw new AssertionError(activityClass.getName() + " is no launcher entry");
    }

    /** Opens the activity an intent names, as the system would, and follows what it starts. */
    protected Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> covered : running) {
                if (!covered.get().isDestroyed() && !stopped.contains(covered) && onWatch(covered.get()) == onWatch(cls)) {
                    covered.pause().stop();
                    stopped.add(covered);
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            running.add(controller);
            controller.create();
            if (controller.get().isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            }
            return followStarts(controller.get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activities that were asked for, and finishes those that asked to finish. */
    protected Activity followStarts(Activity current) {
        Intent next = shadowOf(app).getNextStartedActivity();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                close(controller);
            }
        }
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            return start(next);
        } else if (next != null) {
            startedOutside.add(next);
        }
        return current;
    }

    private void close(ActivityController<? extends Activity> controller) {
        if (!stopped.contains(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** Lets time pass on the main thread, then follows any activity that was started meanwhile. */
    protected Activity idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return followStarts(front());
    }

    /** The activity in front: the phone's newest that is not destroyed, else the watch's. */
    protected Activity front() {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (!running.get(i).get().isDestroyed() && !onWatch(running.get(i).get())) {
                return running.get(i).get();
            }
        }
        return watch();
    }

    /**
     * The watch app runs on the other device: it covers no phone activity, and none covers it.
     */
    private static boolean onWatch(Object activity) {
        Class<?> cls = activity instanceof Class ? (Class<?>) activity : activity.getClass();
        return cls.getName().startsWith("com.tordazo.");
    }

    /** The watch app's screen, while it runs. */
    protected Activity watch() {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (!running.get(i).get().isDestroyed() && onWatch(running.get(i).get())) {
                return running.get(i).get();
            }
        }
        return null;
    }

    /** The dialog that is showing, or null. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts the screen shows: the front activity's visible views, then an open dialog's. */
    protected String screen() {
        return screen(front());
    }

    /** What a device shows: the activity's visible views, then (on the phone) an open dialog's. */
    protected String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity != null) {
            scrollToNewest(activity.getWindow().getDecorView());
            texts(activity.getWindow().getDecorView(), out);
        }
        if (dialog() != null && !onWatch(activity)) {
            out.append("-- dialog --\n");
            texts(dialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Scrolls each list to its last row, as a reader of the newest messages does. */
    private static void scrollToNewest(View view) {
        boolean scrolled = false;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            scrolled = list.getCount() > 0 && list.getLastVisiblePosition() < list.getCount() - 1;
            list.setSelection(list.getCount() - 1);
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            list.scrollToPosition(list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - 1);
            scrolled = true;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scrollToNewest(group.getChildAt(i));
            }
        }
        if (scrolled) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Taps the shown view whose text is the given one: the open dialog's first, else the screen's. */
    protected Activity tap(String text) {
        return tap(front(), text);
    }

    /** Taps the shown view with the given text on the device of the given activity. */
    protected Activity tap(Activity activity, String text) {
        View view = dialog() != null && !onWatch(activity) ? find(dialog().getWindow().getDecorView(), text) : null;
        if (view == null && activity != null) {
            view = view(activity, text);
        }
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\" on the screen:\n" + screen(activity));
        }
        view.performClick();
        return idle(Duration.ofMillis(100));
    }

    /** Lets time pass, a second at a time, until the screen shows the text. */
    protected Activity waitFor(String text, Duration atMost) {
        return waitFor(null, text, atMost);
    }

    /** Lets time pass until the device of the given activity (the front one if null) shows the text. */
    protected Activity waitFor(Activity activity, String text, Duration atMost) {
        for (long waited = 0; !screen(activity == null ? front() : activity).contains(text); waited += 1000) {
            if (waited > atMost.toMillis()) {
                throw new AssertionError("\"" + text + "\" did not show within " + atMost + ":\n" + screen(activity == null ? front() : activity));
            }
            idle(Duration.ofSeconds(1));
        }
        return front();
    }

    /** The first run: picks the notification style, then answers the notification prompt. */
    protected Activity firstRun(String style, boolean allowNotifications) {
        tap(style);
        Activity story = front();
        String[] asked = {android.Manifest.permission.POST_NOTIFICATIONS};
        if (!asked[0].equals(shadowOf(story).getLastRequestedPermission().requestedPermissions[0])) {
            throw new AssertionError("No notification prompt");
        }
        if (allowNotifications) {
            shadowOf(app).grantPermissions(asked[0]);
        }
        story.onRequestPermissionsResult(101, asked, new int[] {allowNotifications ? 0 : -1});
        return idle(Duration.ofMillis(100));
    }

    /** Starts the phone app for the first time and answers the choices given, in turn. */
    protected Activity play(String... choices) {
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(1));
        firstRun("Clustered", false);
        for (String choice : choices) {
            choose(choice);
        }
        return front();
    }

    /** The home key: the activity in front goes to the background. */
    protected void home() {
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get() == front() && !stopped.contains(controller)) {
                controller.pause().stop();
                stopped.add(controller);
            }
        }
        idle(Duration.ofMillis(100));
    }

    /** The alarms set for scheduled messages that start with the given text. */
    protected List<ScheduledAlarm> alarms(String message) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String text = shadowOf(alarm.operation).getSavedIntent().getStringExtra("message");
            if (text != null && text.startsWith(message)) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The back key: closes the open dialog. */
    protected Activity back() {
        dialog().cancel();
        return idle(Duration.ofSeconds(1));
    }

    /** Waits for a choice to show and taps it. */
    protected Activity choose(String title) {
        waitFor(title, Duration.ofHours(1));
        return tap(title);
    }

    /** The shown view with this text on a device's screen (lists scrolled to their newest row), or null. */
    protected View view(Activity activity, String text) {
        screen(activity);
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The shown view with this id on the screen (lists scrolled to their newest row), or null. */
    protected View shown(int id) {
        screen();
        View view = front().findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    protected static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
