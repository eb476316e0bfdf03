package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PhoneStartTest extends AppTest {

    @Test
    public void launcherShowsTheSplashOnceThenTheStoryScreenWithTheFirstRunDialog() {
        Activity shown = launch(StoryActivity.class);
        shown = idle(Duration.ofSeconds(2));

        assertTrue(shown instanceof StoryActivity);
        long splashes = running.stream().filter(c -> c.get() instanceof SplashActivity).count();
        assertEquals(1, splashes);
        assertTrue(screen(), screen().contains("-- dialog --\nHow should Taylor's messages reach you while the game is closed?\nSeparate\nClustered"));
    }
}
