package com.telvator.lifeline;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the phone app from its launcher entry, runs its main loop for a while and prints what
 * the screen shows. Run by name (see the README); it asserts nothing.
 */
@RunWith(AppTestRunner.class)
public class StartPhone extends AppTest {

    @Test
    public void start() {
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(Long.getLong("seconds", 5)));
        System.out.println("== The phone's screen\n" + screen());
    }
}
