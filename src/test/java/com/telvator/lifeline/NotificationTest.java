/*
 * Checks the notifications that scheduled messages post: reminder alarms, the inbox that stacks
 * lines with reply buttons, dismissing and opening it, one notification per message in the
 * separate style, the bridge-content title, and answering from a notification in a fresh process.
 * Alarms are looked up by their message text with alarms() and fired through the AlarmManager
 * shadow. Expanded notifications are inflated from bigContentView and read back as text.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvator.lifeline.data.LifeLineNotification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The scheduled messages post notifications while the story screen is not in front.
 *
 * <p>The phone and the watch share one process here, so they share one notification shade, where
 * the watch's own notification (id 0) would replace the phone's inbox (id 0). With the watch app in
 * front the watch posts none of its own, so these tests open it while the story screen is in
 * the background: what the shade then holds is the phone's.
 */
@RunWith(AppTestRunner.class)
public class NotificationTest extends AppTest {

    private ShadowNotificationManager shade() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarm of a scheduled message goes off. */
    private void fire(String message) {
        // Fires the first alarm whose message matches and idles 10 ms so the notification gets
        // posted. If nothing matches, get(0) throws.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms(message).get(0));
        idle(Duration.ofMillis(10));
    }

    private void watchAppInFront() {
        // home() sends the story screen to the background before the watch activity opens.
        home();
        launch(com.tordazo.lifeline.MainActivity.class);
        idle(Duration.ofSeconds(1));
    }

    /** The notification as the shade shows it expanded. */
    private View expanded(int id) {
        // Inflates the big content view into a throwaway FrameLayout parent so its views can be
        // read or clicked. Each call builds a fresh view tree.
        return shade().getNotification(id).bigContentView.apply(app, new FrameLayout(app));
    }

    /**
     * Collects visible TextView texts depth first, one per line. A hidden group hides all its
     * children, and visible views of any other kind add nothing.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void inboxStyleStacksTheLastLinesAndItsChoiceButtonAnswers() {
        play();
        // Reminder times are measured from the question's alarm: 3600000, 86400000 and 172800000
        // ms are one hour, one day and two days.
        long asked = alarms("Okay, the green light").get(0).triggerAtTime;
        List<Long> reminders = new ArrayList<>();
        for (ScheduledAlarm reminder : alarms("Taylor is waiting for your reply.")) {
            reminders.add(reminder.triggerAtTime - asked);
        }
        assertEquals(List.of(3600000L, 86400000L, 172800000L), reminders);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("default"));

        // While the story screen is in front, the first message posts nothing.
        fire("[incoming communication]");
        assertEquals("none while the story screen is in front", 0, shade().size());

        watchAppInFront();
        fire("Hello?");
        fire("Okay, the green light");
        assertEquals(1, shade().size());
        Notification inbox = shade().getNotification(0);
        assertEquals("default", inbox.getChannelId());
        // The expanded inbox lists the title, the stacked lines, and then the titles of the two
        // choice buttons.
        assertEquals("Taylor\nHello? Is this thing on? Anyone?\nOkay, the green light is blinking, so somebody must be out there.\nWho is this?\nLoud and clear.\n",
                texts(expanded(0)));

        // The second button answers "clear", stored as the decision of the fourth sequence entry.
        // The new waypoint's question brings three fresh reminders, and the shade empties.
        expanded(0).findViewById(R.id.choiceTwo).performClick();
        idle(Duration.ofMillis(100));
        List<LifeLineNotification> sequence = story().getSequence();
        assertEquals("clear", sequence.get(3).decision);
        assertTrue("the new waypoint cancels the first choice's reminders", alarms("Taylor is waiting for your reply.").size() == 3 && alarms("Okay, the green light").isEmpty());
        // Every alarm still set must lie after START_OF_DAY.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertTrue("no alarm is set to go off in the past", alarm.triggerAtTime > START_OF_DAY);
        }
        assertEquals(0, shade().size());
    }

    @Test
    public void dismissingClearsTheStackAndOpeningEntersThroughTheSplash() throws Exception {
        play();
        watchAppInFront();
        fire("[incoming communication]");
        fire("Hello?");
        // Sending the delete intent empties the stack, so the next inbox holds only the later
        // line.
        shade().getNotification(0).deleteIntent.send();
        idle(Duration.ofMillis(10));
        fire("Okay, the green light");
        assertEquals("Taylor\nOkay, the green light is blinking, so somebody must be out there.\nWho is this?\nLoud and clear.\n", texts(expanded(0)));

        // Opening the notification passes through SplashActivity, which must be the second-to-last
        // running activity, before StoryActivity comes to the front.
        shade().getNotification(0).contentIntent.send();
        idle(Duration.ofMillis(100));
        assertTrue(running.get(running.size() - 2).get() instanceof SplashActivity);
        assertTrue(front() instanceof StoryActivity);
        assertEquals("the story screen clears the shade", 0, shade().size());
    }

    @Test
    public void separateStyleGivesEachMessageItsOwnNotificationAndDrawsGreenLinesGreen() {
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(1));
        firstRun("Separate", false);
        choose("Who is this?");
        choose("Can you fix it?");
        choose("Go now.");
        watchAppInFront();
        // The green line's alarm carries its notification id as the "id" extra; it picks that
        // line's notification out of the two.
        Intent green = shadowOf(alarms("<green>").get(0).operation).getSavedIntent();
        fire("Got it!");
        fire("<green>Power cell: 1</green>");

        assertEquals(2, shade().size());
        Notification notification = shade().getNotification(green.getIntExtra("id", -1));
        assertEquals(NotificationScheduler.GROUP_KEY_TAYLOR, notification.getGroup());
        TextView line = expanded(green.getIntExtra("id", -1)).findViewById(R.id.notificationText);
        assertEquals("Power cell: 1", line.getText().toString());
        // The green markup is stripped from the text, and the line is drawn in the list's green.
        assertEquals(Color.rgb(117, 251, 21), line.getCurrentTextColor());
    }

    @Test
    public void inTheBridgeContentTheTitleNamesMel() {
        // The route to the end, followed by "Listen in" and "Yes", enters the bridge content,
        // whose speaker's name the title shows.
        play("Loud and clear.", "Are you hurt?", "Go now.", "Walk down the mountain.", "Cross the ice.");
        waitFor("[signal lost: tap here]", Duration.ofSeconds(10));
        tap("[signal lost: tap here]");
        tap("Listen in");
        tap("Yes");
        watchAppInFront();
        fire("This is Mel");

        TextView title = expanded(0).findViewById(R.id.notificationTitle);
        assertEquals("Mel", title.getText().toString());
    }

    @Test
    public void aNotificationChoiceAnswersAlsoBeforeTheStoryDataIsLoaded() throws Exception {
        // The view is inflated before newProcess(), so its click runs where StoryData has not
        // loaded yet. Answering must still record "who" and schedule the reply.
        play();
        watchAppInFront();
        fire("Okay, the green light");
        View choices = expanded(0);

        newProcess();
        choices.findViewById(R.id.choiceOne).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals("who", story().getSequence().get(3).decision);
        assertEquals("Taylor. Relay technician, station four. Well, what is left of station four.", story().getSequence().get(4).alertBody);
    }
}
