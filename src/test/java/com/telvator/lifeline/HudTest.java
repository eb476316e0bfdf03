/*
 * Uses the AppTest helpers to drive the HUD menu. play() starts a story, tap() presses an entry,
 * screen() prints the visible texts with any dialog after a "-- dialog --" marker, and idle() runs
 * the clock forward. One test covers the menu toggle, music and sound, the notification dialog,
 * credits and the store links. The other plays to the story's end and covers fast mode, rewinding
 * and the extra chapter.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSoundPool;

/** The HUD menu. */
@RunWith(AppTestRunner.class)
public class HudTest extends AppTest {

    /**
     * Clicks the menu button and gives the click 100 ms to take effect, then reports whether the
     * close image shows. Each call flips the menu, so two calls in a row return true and then
     * false.
     */
    private boolean menuOpen() {
        front().findViewById(R.id.menu_button).performClick();
        idle(Duration.ofMillis(100));
        return front().findViewById(R.id.menu_button_close_image).getVisibility() == View.VISIBLE;
    }

    @Test
    public void menuMusicSoundSettingsCreditsRatingAndMoreGames() {
        play();
        AudioEngine audio = AudioEngine.sharedInstance(app);
        ShadowSoundPool sounds = shadowOf(audio.mSoundPool);
        assertTrue(menuOpen());
        assertFalse(menuOpen());

        // Music is already playing after play(). Each label names what the tap will do, so "Music
        // off" stops the player and "Music on" restarts it.
        assertTrue(audio.mMediaPlayer.isPlaying());
        tap("Music off");
        assertFalse(audio.mMediaPlayer.isPlaying());
        tap("Music on");
        assertTrue(audio.mMediaPlayer.isPlaying());

        tap("Sound off");
        // Clearing the played list just before the tap means wasResourcePlayed sees only that tap.
        // With sound off the tray sound must be absent; after "Sound on" the same check on Credits
        // must find it.
        sounds.clearPlayed();
        tap("Notification settings");
        assertFalse(sounds.wasResourcePlayed(R.raw.button_tap_tray));
        assertTrue(screen().endsWith("-- dialog --\nHow should Taylor's messages reach you while the game is closed?\nSeparate\nClustered\n"));
        tap("Separate");
        // The default of true makes this fail if Separate stored nothing under
        // inboxStyleNotifications.
        assertFalse(new TinyDB(app).getBoolean("inboxStyleNotifications", true));
        tap("Sound on");
        sounds.clearPlayed();
        tap("Credits");
        assertTrue(sounds.wasResourcePlayed(R.raw.button_tap_tray));
        assertTrue(screen().endsWith("-- dialog --\nStory, code and placeholder art by the team.\nThanks for listening.\n"));
        back();

        tap("Rate the game");
        // The rating entry opens a market URI for this app's own package, read back through
        // lastOutside().
        assertEquals(Uri.parse("market://details?id=com.telvator.lifeline"), lastOutside());
        tap("More games");
        assertTrue(screen().endsWith("-- dialog --\nMore games\nOur next story\nOur winter story\n"));
        tap("Our winter story");
        assertEquals(Uri.parse("market://details?id=com.tordazo.lifelinesilentnight.goog"), lastOutside());
    }

    @Test
    public void afterTheGameFastModeRewindAndTheSneakPeek() {
        // These five choices lead to the story's end, where the signal-lost line shows up within
        // ten seconds.
        play("Loud and clear.", "Are you hurt?", "Wait for daylight.", "Fix the transmitter.", "Light a flare.");
        waitFor("[signal lost: tap here]", Duration.ofSeconds(10));
        tap("[signal lost: tap here]");
        // At the end, tapping the signal-lost line offers the extra chapter; back() declines it so
        // the HUD entries can be checked first.
        assertTrue(screen().contains("-- dialog --\nThe line has gone dead, but someone else is on the frequency. Listen in?\nListen in\n"));
        back();

        // Turning fast mode on asks for confirmation; turning it off does not, and the label flips
        // back.
        tap("Fast mode on");
        assertTrue(screen().endsWith("-- dialog --\nFast mode skips the waiting, so messages arrive within seconds. Turn it on?\nNo\nYes\n"));
        tap("Yes");
        assertTrue(story().getFastState());
        tap("Fast mode off");
        assertFalse(story().getFastState());
        assertTrue(screen().contains("\nFast mode on\n"));

        tap("Rewind the story");
        // Rewinding offers the start and the dawn of each later day. Day three drops the end line
        // and replays until the final choice shows again.
        assertTrue(screen().endsWith("-- dialog --\nRewind the story to:\nThe start\nDawn of day two\nDawn of day three\n"));
        tap("Dawn of day three");
        assertFalse(screen().contains("[signal lost: tap here]"));
        waitFor("Day three. I can hear an engine somewhere below the clouds.", Duration.ofSeconds(5));
        waitFor("Light a flare.", Duration.ofSeconds(10));

        tap("Sneak peek");
        assertTrue(screen().endsWith("-- dialog --\nTune in to the extra chapter now?\nNo\nYes\n"));
        tap("Yes");
        waitFor("[new frequency]", Duration.ofSeconds(5));
        waitFor("This is Mel, at the valley station.", Duration.ofSeconds(15));
        assertTrue(screen().contains("\nMore games\n"));

        // Rewinding to the start rebuilds the sequence from its first message, with a firetime
        // after START_OF_DAY, and the extra chapter's lines are gone.
        tap("Rewind the story");
        tap("The start");
        assertEquals("[incoming communication]", story().getSequence().get(0).alertBody);
        assertTrue(story().getSequence().get(0).firetime > START_OF_DAY);
        assertFalse(screen().contains("Mel"));
    }
}
