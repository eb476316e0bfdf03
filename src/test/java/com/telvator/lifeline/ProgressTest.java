/*
 * Checks what survives newProcess(): the sequence, the sound and music settings and story
 * variables. A saved sequence that ends on a plain message is cut back to its last choice when
 * loaded, and play continues from that choice.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.lifeline.data.LifeLineNotification;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The settings and the sequence are saved, and restored at the next start. */
@RunWith(AppTestRunner.class)
public class ProgressTest extends AppTest {

    @Test
    public void theNextStartShowsTheStoryWhereItWasWithItsSettings() throws Exception {
        play("Loud and clear.");
        // Waiting for the next choice makes the saved sequence end on a choice before the settings
        // change and the process restarts.
        waitFor("Can you fix it?", Duration.ofSeconds(15));
        tap("Sound off");
        tap("Music off");

        newProcess();
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(2));

        assertNull("no first-run dialog", dialog());
        assertTrue(screen(), screen().contains("This emergency unit only sends text, and only to one number. Apparently yours.\nCan you fix it?\nAre you hurt?\nMusic on\nSound on\n"));
        assertFalse(story().getSoundState());
        assertFalse(AudioEngine.sharedInstance(app).mMediaPlayer.isPlaying());
        // Variables are saved as strings; $trust reads "2" after the played choice.
        assertEquals("2", ((java.util.Map<?, ?>) story().playerData.get("variables")).get("$trust"));
        choose("Are you hurt?");
        waitFor("A cut on my hand, nothing dramatic. Thanks for asking, though.", Duration.ofSeconds(10));
    }

    @Test
    public void aSequenceThatEndsOnAPlainMessageIsRewoundToItsLastChoice() throws Exception {
        play("Loud and clear.");
        waitFor("Can you fix it?", Duration.ofSeconds(15));
        List<LifeLineNotification> sequence = story().getSequence();
        int choices = sequence.size();
        // Appending a plain message and saving leaves the stored sequence ending without a choice.
        // On reload that message is dropped and the size returns to the count taken before.
        sequence.add(new LifeLineNotification("A line with nothing after it.", START_OF_DAY));
        story().savePlayerData();

        newProcess();
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(2));

        assertEquals(choices, story().getSequence().size());
        assertFalse(screen().contains("A line with nothing after it."));
        choose("Can you fix it?");
        waitFor("I feel fine, so let's be useful.", Duration.ofSeconds(10));
    }
}
