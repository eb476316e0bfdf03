package com.tordazo.lifeline;

import com.telvator.lifeline.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.telvator.lifeline.AppTestRunner;

/**
 * Starts the watch app from MainActivity, runs its main loop for a while and prints what the
 * watch shows. Run by name (see the README); it asserts nothing.
 */
@RunWith(AppTestRunner.class)
public class StartWatch extends AppTest {

    @Test
    public void start() {
        launch(MainActivity.class);
        idle(Duration.ofSeconds(Long.getLong("seconds", 30)));
        System.out.println("== The watch's screen\n" + screen());
    }
}
