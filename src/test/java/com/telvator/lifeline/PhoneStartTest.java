/*
 * Checks that launching the story screen, or the splash directly, shows the splash exactly once
 * and ends on the story screen. Splashes are counted among the running activities.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The splash loads the story and the player's data, once per process, then the story screen opens. */
@RunWith(AppTestRunner.class)
public class PhoneStartTest extends AppTest {

    private long splashes() {
        return running.stream().filter(c -> c.get() instanceof SplashActivity).count();
    }

    @Test
    public void launcherShowsTheSplashOnceThenTheStoryScreenWithTheFirstRunDialog() {
        // Launching StoryActivity goes through the splash; after two seconds the story screen is
        // in front, showing the first-run dialog.
        Activity shown = launch(StoryActivity.class);
        shown = idle(Duration.ofSeconds(2));

        assertTrue(shown instanceof StoryActivity);
        assertEquals(1, splashes());
        assertTrue(screen(), screen().contains("-- dialog --\nHow should Taylor's messages reach you while the game is closed?\nSeparate\nClustered"));
    }

    @Test
    public void enteringThroughTheSplashShowsItOnceToo() {
        Activity shown = start(new Intent(app, SplashActivity.class));
        shown = idle(Duration.ofSeconds(2));

        assertTrue(shown instanceof StoryActivity);
        assertEquals(1, splashes());
        // Only two activities were created: the splash and the story screen.
        assertEquals(2, running.size());
    }
}
