/*
 * Runs the watch's MainActivity beside the phone's story and checks two directions. The watch must
 * mirror the phone's sequence, and taps on the watch must change that sequence through the phone.
 * Helpers answer choices on the watch in order, play up to the lost-signal row on the ice, and
 * long-press a list row. The tests cover refreshes, answering, game over, rewinding to a day or to
 * an answered choice, the long-press menu, notifications while the watch app is in front, and a
 * command sent while the phone's data is still loading.
 */
package com.tordazo.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvator.lifeline.AppTest;
import com.telvator.lifeline.AppTestRunner;
import com.telvator.lifeline.data.LifeLineNotification;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNotificationManager;

/** The watch mirrors the phone's story and drives it through the phone's ListenerService. */
@RunWith(AppTestRunner.class)
public class WatchTest extends AppTest {

    /** Starts the watch app for the first time and answers the choices given, on the watch. */
    private void playOnTheWatch(String... choices) {
        // Choices are awaited and tapped strictly in the order given, each with up to ten minutes
        // of waiting, so a later choice is only looked for after the earlier one was answered.
        launch(MainActivity.class);
        for (String choice : choices) {
            waitFor(watch(), choice, Duration.ofMinutes(10));
            tap(watch(), choice);
        }
    }

    private void playToTheIceOnTheWatch() {
        // These five answers, in this order, lead to the ice; the lost-signal row must follow
        // within ten seconds.
        playOnTheWatch("Loud and clear.", "Are you hurt?", "Go now.", "Walk down the mountain.", "Cross the ice.");
        waitFor(watch(), "[signal lost: tap here]", Duration.ofSeconds(10));
    }

    /** A long press on the row that shows the text. */
    private void longPressRow(String text) {
        View row = view(watch(), text);
        // The long click goes to the row itself, so this climbs from the text view until its
        // parent is the RecyclerView; the text must sit inside such a list or the loop runs out of
        // View parents.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle(Duration.ofSeconds(1));
    }

    private List<LifeLineNotification> phoneSequence() {
        // Read anew on each call, so indices and sizes always reflect the phone's latest sequence.
        return story().getSequence();
    }

    @Test
    public void eachSaveAndEachStoryUpdateOnThePhoneRefreshTheWatch() {
        play();
        launch(MainActivity.class);
        waitFor(watch(), "Who is this?\nLoud and clear.\n", Duration.ofSeconds(10));

        // The choice is tapped on the phone, not the watch; the watch must still show the reply
        // and mark that option selected.
        tap("Who is this?");
        waitFor(watch(), "Taylor. Relay technician, station four. Well, what is left of station four.", Duration.ofSeconds(10));
        assertTrue(view(watch(), "Who is this?").isSelected());
        waitFor(watch(), "Can you fix it?", Duration.ofSeconds(15));

        // An update pushed straight to the watch carries a line the story never had, so seeing it
        // last on the watch proves the watch redrew from the update.
        story().sendMessagesToWear(List.of(new LifeLineNotification("A line that only the update carries.", START_OF_DAY)));
        idle(Duration.ofSeconds(1));
        assertTrue(screen(watch()).endsWith("A line that only the update carries.\n"));
    }

    @Test
    public void aChoiceOnTheWatchAdvancesThePhone() {
        playOnTheWatch("Loud and clear.");

        // The fourth entry of the phone's sequence is the first choice; the watch tap must record
        // the decision clear on it.
        assertEquals("clear", phoneSequence().get(3).decision);
        waitFor(watch(), "Oh, thank goodness. I'm Taylor. I fix the relay up here, or I did until tonight.", Duration.ofSeconds(10));
        assertTrue(view(watch(), "Loud and clear.").isSelected());
        assertFalse(view(watch(), "Who is this?").isSelected());
        // The other option of an answered choice is tapped while rewind is off, which must not
        // bring up the offer to go back.
        tap(watch(), "Who is this?");
        assertFalse("no rewind offer while rewind is off", screen(watch()).contains("Go back to this choice?"));
    }

    @Test
    public void gameOverOnTheWatchEnablesFastModeAndRewindAndLeadsToRewinding() {
        playToTheIceOnTheWatch();
        // Tapping the lost-signal row ends the game, and that alone must switch on both rewind and
        // fast forward on the phone.
        tap(watch(), "[signal lost: tap here]");

        assertTrue(story().getRewindEnabled());
        assertTrue(story().getFastForwardEnabled());
        assertTrue(screen(watch()).endsWith("The line has gone dead.\nRewind\n"));
        tap(watch(), "Rewind");
        idle(Duration.ofSeconds(1));
        assertTrue(screen(watch()).endsWith("Rewind the story to:\nThe start\nDawn of day two\n"));
        tap(watch(), "Dawn of day two");
        // After rewinding, the sequence must hold the dawnofdaytwo waypoint and no entry starting
        // with the frozen lake text.
        assertTrue(phoneSequence().stream().anyMatch(entry -> "dawnofdaytwo".equals(entry.waypoint)));
        assertTrue(phoneSequence().stream().noneMatch(entry -> entry.alertBody.startsWith("There's a frozen lake")));
        waitFor(watch(), "Morning! The sun is out and the snow is knee deep.", Duration.ofSeconds(10));
        assertFalse(screen(watch()).contains("[signal lost: tap here]"));
    }

    @Test
    public void anAnsweredChoiceOffersRewindingToItOnceRewindIsEnabled() {
        playToTheIceOnTheWatch();
        tap(watch(), "[signal lost: tap here]");
        // With rewind now on, tapping the unchosen option of the answered ice choice asks whether
        // to go back to it.
        tap(watch(), "Go around.");

        assertTrue(screen(watch()).endsWith("Go back to this choice? Everything after it is undone.\nNo\nYes\n"));
        tap(watch(), "Yes");
        idle(Duration.ofSeconds(1));
        // Going back leaves the lake choice as the last entry, unanswered, and removes from the
        // watch both the reply and the selection of the old answer.
        LifeLineNotification lake = phoneSequence().get(phoneSequence().size() - 1);
        assertEquals("CHOICE", lake.alertBody);
        assertNull(lake.decision);
        assertFalse(screen(watch()).contains("Across it is."));
        assertFalse(view(watch(), "Cross the ice.").isSelected());
    }

    @Test
    public void theMenuSetsFastModeAndRewindsToADay() {
        playToTheIceOnTheWatch();
        // Before game over the long press must open no menu; only after the lost-signal tap does
        // it offer rewind and fast mode.
        longPressRow("[connection lost]");
        assertFalse("no menu while rewind is off", screen(watch()).contains("Rewind the story"));
        tap(watch(), "[signal lost: tap here]");

        longPressRow("[connection lost]");
        assertTrue(screen(watch()), screen(watch()).contains("Rewind the story\nFast mode on\n"));
        watch().findViewById(R.id.menu_fast_button).performClick();
        // Turning fast mode on asks for confirmation first; turning it off below takes effect
        // without a question.
        assertTrue(screen(watch()).endsWith("Fast mode skips the waiting, so messages arrive within seconds. Turn it on?\nNo\nYes\n"));
        tap(watch(), "Yes");
        idle(Duration.ofSeconds(1));
        assertTrue(story().getFastState());

        longPressRow("[connection lost]");
        assertTrue(screen(watch()).contains("Rewind the story\nFast mode off\n"));
        watch().findViewById(R.id.menu_fast_button).performClick();
        idle(Duration.ofSeconds(1));
        assertFalse(story().getFastState());

        longPressRow("[connection lost]");
        watch().findViewById(R.id.menu_rewind_button).performClick();
        // Rewinding to the start leaves the system line first and an unanswered lifeline0 entry
        // last.
        tap(watch(), "The start");
        idle(Duration.ofSeconds(1));
        assertEquals("[incoming communication]", phoneSequence().get(0).alertBody);
        assertEquals("lifeline0", phoneSequence().get(phoneSequence().size() - 1).category);
        assertNull(phoneSequence().get(phoneSequence().size() - 1).decision);
    }

    @Test
    public void aPhoneNotificationReachesTheWatchOnlyWhileTheWatchAppIsNotInFront() {
        launch(com.telvator.lifeline.StoryActivity.class);
        idle(Duration.ofSeconds(1));
        // The phone app is set up through its first run and sent home, so the first alarm fires
        // with neither app in front.
        firstRun("Separate", false);
        home();
        ShadowNotificationManager shade = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The alarm for the first story line posts a notification under id 0, titled with the
        // system line.
        shadowOf(alarmManager).fireAlarm(alarms("Hello?").get(0));
        idle(Duration.ofSeconds(1));
        Notification onTheWatch = shade.getNotification(0);
        assertEquals("[incoming communication]", onTheWatch.extras.getString(Notification.EXTRA_TITLE));

        launch(MainActivity.class);
        idle(Duration.ofSeconds(1));
        // Launching the watch app removes that notification, and the next alarm adds none under id
        // 0 while the manager holds two notifications in all.
        assertNull(shade.getNotification(0));
        shadowOf(alarmManager).fireAlarm(alarms("Okay, the green light").get(0));
        idle(Duration.ofSeconds(1));
        assertNull(shade.getNotification(0));
        assertEquals(2, shade.size());
    }

    @Test
    public void thePhoneCarriesOutAWatchCommandAlsoWhileItsDataIsStillLoading() throws Exception {
        play();
        waitFor("Loud and clear.", Duration.ofSeconds(10));
        // In the new process the phone must load its data again; the watch taps only 100 ms after
        // launch, before loading finishes.
        newProcess();
        launch(MainActivity.class);
        idle(Duration.ofMillis(100));
        tap(watch(), "Who is this?");
        // The tap must not be lost: the decision is absent at first and recorded as who once two
        // more seconds have passed.
        assertNull("the command waits for the data to load", phoneSequence().get(3).decision);

        idle(Duration.ofSeconds(2));
        assertEquals("who", phoneSequence().get(3).decision);
        waitFor(watch(), "Taylor. Relay technician, station four. Well, what is left of station four.", Duration.ofSeconds(10));
    }
}
