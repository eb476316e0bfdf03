/*
 * Plays the phone app from a fresh install through the AppTest helpers, answering choices by their
 * shown text and letting simulated time pass until replies appear. The first test checks the
 * selected state of answered rows. It also checks that tapping an answered choice, or resetting to
 * a day not yet reached, leaves those rows alone while rewind is off. The second test reaches an
 * ending, enables rewind from the game-over row, then goes back to an earlier choice and takes the
 * other path.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A choice in the list brings the next waypoint's messages; answered choices show which was taken. */
@RunWith(AppTestRunner.class)
public class ChoiceTest extends AppTest {

    @Test
    public void eitherButtonAnswersAndTheAnsweredRowShowsWhichWasTaken() {
        play("Loud and clear.");

        waitFor("Oh, thank goodness. I'm Taylor. I fix the relay up here, or I did until tonight.", Duration.ofSeconds(5));
        // The reply to the other opening choice must not appear, which shows that only the tapped
        // branch ran.
        assertFalse(screen().contains("Taylor. Relay technician, station four."));
        assertTrue(view(front(), "Loud and clear.").isSelected());
        assertFalse(view(front(), "Who is this?").isSelected());

        choose("Can you fix it?");
        waitFor("I feel fine, so let's be useful.", Duration.ofSeconds(10));
        assertTrue(view(front(), "Can you fix it?").isSelected());

        // Taps the opening choice that was passed over, well after it was answered.
        tap("Who is this?");
        assertNull("an answered choice offers nothing while rewind is off", dialog());

        story().handleMessage("/resetToDay/2");
        idle(Duration.ofSeconds(1));
        assertTrue("a day not reached yet rewinds nothing", view(front(), "Can you fix it?").isSelected());
    }

    @Test
    public void onceRewindIsEnabledAnAnsweredChoiceOffersRewindingToIt() {
        play("Loud and clear.", "Are you hurt?", "Go now.", "Walk down the mountain.", "Cross the ice.");
        waitFor("[signal lost: tap here]", Duration.ofSeconds(10));
        tap("[signal lost: tap here]");
        // Closes the game-over dialog; tapping the row has already turned rewind on.
        back();

        tap("Go around.");
        assertTrue(screen(), screen().contains("-- dialog --\nGo back to this choice? Everything after it is undone.\nNo\nYes"));
        tap("Yes");

        // The reply to the undone choice is gone from the list after the rewind.
        assertFalse(screen().contains("Across it is."));
        assertFalse(view(front(), "Cross the ice.").isSelected());
        assertFalse(view(front(), "Go around.").isSelected());
        // After the rewind, the last sequence entry is the choice itself, so the story waits there
        // again.
        assertEquals("CHOICE", story().getSequence().get(story().getSequence().size() - 1).alertBody);
        choose("Go around.");
        waitFor("Around it is. My legs hate you, for the record.", Duration.ofSeconds(10));

        tap("Fix the transmitter.");
        tap("Yes");
        // Counts the entries before the language change so they can be compared with the count
        // afterwards.
        int entries = story().getSequence().size();
        tap("Language");
        tap("Deutsch");
        assertEquals("a language change replays nothing that the rewind undid", entries, story().getSequence().size());
    }
}
