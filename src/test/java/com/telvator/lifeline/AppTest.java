package com.telvator.lifeline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(com.telvator.lifeline.data.StoryData.class, "sSharedStoryData", null);
        setStatic(com.tordazo.lifeline.data.StoryData.class, "sSharedStoryData", null);
        setStatic(StoryActivity.class, "didShowSplash", false);
        setStatic(StoryActivity.class, "sSharedStoryActivity", null);
        setStatic(com.tordazo.lifeline.MainActivity.class, "sSharedMainActivity", null);
        setStatic(AudioEngine.class, "mSharedInstance", null);
        setStatic(LifeLineApplication.class, "sActivityVisible", false);
        setStatic(BusProvider.class, "sBus", new Bus());
        clearDataLayer();
        Timber.uprootAll();
        // The host's clock starts at a plain date (by default it starts near 1970).
        SystemClock.setCurrentTimeMillis(START_OF_DAY);
        // The host fakes media: every sound is a second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void closeApps() {
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = running.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        running.clear();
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
                controller.pause().stop().destroy();
            }
        }
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            return start(next);
        }
        return current;
    }

    /** Lets time pass on the main thread, then follows any activity that was started meanwhile. */
    protected Activity idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return followStarts(front());
    }

    /** The activity in front: the newest one that is not destroyed. */
    protected Activity front() {
        for (int i = running.size() - 1; i >= 0; i--) {
            if (!running.get(i).get().isDestroyed()) {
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
        StringBuilder out = new StringBuilder();
        if (front() != null) {
            texts(front().getWindow().getDecorView(), out);
        }
        if (dialog() != null) {
            out.append("-- dialog --\n");
            texts(dialog().getWindow().getDecorView(), out);
        }
        return out.toString();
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
        View view = dialog() != null ? find(dialog().getWindow().getDecorView(), text) : null;
        if (view == null && front() != null) {
            view = find(front().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\" on the screen:\n" + screen());
        }
        view.performClick();
        return idle(Duration.ofMillis(100));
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
