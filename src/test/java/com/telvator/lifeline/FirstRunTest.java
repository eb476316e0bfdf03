/*
 * Drives the first launch step by step. Tapping a style stores it under inboxStyleNotifications,
 * and the notification permission is then requested. Messages begin only once the prompt's result
 * is delivered, each one preceded by a spinner. Short wait bounds make a message that arrives too
 * early or too late fail the test.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The notification style, then the notification prompt, then the story starts at "Start". */
@RunWith(AppTestRunner.class)
public class FirstRunTest extends AppTest {

    @Test
    public void styleThenPromptThenMessagesOneByOneWithASpinnerBeforeEach() {
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(1));
        Activity story = tap("Separate");

        // Separate stores false; reading with a default of true means a missing key would fail
        // this check.
        assertFalse(new TinyDB(app).getBoolean("inboxStyleNotifications", true));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(story).getLastRequestedPermission().requestedPermissions[0]);
        // Five seconds pass with the prompt unanswered, enough time for the opening row to appear
        // if it were not held back.
        idle(Duration.ofSeconds(5));
        assertFalse("nothing starts before the prompt is answered", screen().contains("[incoming communication]"));

        // Request code 101 with a denial (-1): the story must still start after a refusal.
        story.onRequestPermissionsResult(101, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        waitFor("[incoming communication]", Duration.ofSeconds(1));
        // Right after the opening row only the spinner shows, and the first spoken line is still
        // pending.
        assertFalse(screen().contains("Hello? Is this thing on? Anyone?"));
        assertNotNull("a spinner before the next message", shown(R.id.spinner_anim));

        waitFor("Hello? Is this thing on? Anyone?", Duration.ofSeconds(3));
        assertFalse(screen().contains("Okay, the green light is blinking"));
        waitFor("Okay, the green light is blinking, so somebody must be out there.", Duration.ofSeconds(3));
        waitFor("Who is this?\nLoud and clear.", Duration.ofSeconds(5));
        // startsWith checks the exact order of the rows, not just that each one appeared.
        assertTrue(screen().startsWith("[incoming communication]\nHello? Is this thing on? Anyone?\nOkay, the green light is blinking, so somebody must be out there.\nWho is this?\nLoud and clear.\n"));
    }

    @Test
    public void clusteredIsTheInboxStyleAndAGrantedPromptStartsTheStoryToo() {
        launch(StoryActivity.class);
        firstRun("Clustered", true);

        // The default here is false, the reverse of the first test, so only a stored true passes.
        assertTrue(new TinyDB(app).getBoolean("inboxStyleNotifications", false));
        waitFor("[incoming communication]", Duration.ofSeconds(1));
    }

    @Test
    public void leavingAtTheFirstQuestionLeavesNothingRunning() {
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(1));
        // Closes the activities while the first question is still on screen.
        closeApps();
        idle(Duration.ofSeconds(2));
        // Expects nothing left queued on the main looper, so closing must cancel every pending
        // delayed step.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
