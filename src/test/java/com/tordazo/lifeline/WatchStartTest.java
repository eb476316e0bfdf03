package com.tordazo.lifeline;

import static org.junit.Assert.assertTrue;

import com.telvator.lifeline.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.telvator.lifeline.AppTestRunner;

@RunWith(AppTestRunner.class)
public class WatchStartTest extends AppTest {

    @Test
    public void firstLaunchAsksThePhoneToStartAndListsTheStory() {
        launch(MainActivity.class);
        idle(Duration.ofSeconds(5));

        assertTrue(screen(), screen().startsWith("[incoming communication]\nHello? Is this thing on? Anyone?\n"));
    }
}
