/*
 * Plays two routes to an ending and checks what the game-over row offers. Tapping that row opens a
 * dialog and turns on both rewind and fast-forward. On the first route the dialog also offers an
 * extra chapter; once accepted, it runs and ends with a row that opens an outside link instead of
 * a dialog. On the other route only Rate and Rewind are offered: Rate opens the app's store page,
 * and Rewind lists the points to go back to.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game-over row opens the game-over dialog, which enables rewind and fast mode; the bridge content's row opens the offer link. */
@RunWith(AppTestRunner.class)
public class GameOverTest extends AppTest {

    @Test
    public void afterTheIceTheDialogOffersTheUpsellThenMelsContentEndsWithTheOfferLink() {
        play("Loud and clear.", "Are you hurt?", "Go now.", "Walk down the mountain.", "Cross the ice.");
        waitFor("[connection lost]\n[signal lost: tap here]\n", Duration.ofSeconds(10));
        // Rewind stays off until the ending row is tapped, which the next assertions then check.
        assertFalse(story().getRewindEnabled());

        tap("[signal lost: tap here]");
        assertTrue(story().getRewindEnabled());
        assertTrue(story().getFastForwardEnabled());
        // endsWith checks the dialog's exact text and button order after the message rows.
        assertTrue(screen(), screen().endsWith("-- dialog --\nThe line has gone dead, but someone else is on the frequency. Listen in?\nListen in\nRate\nRewind\n"));

        tap("Listen in");
        assertTrue(screen().endsWith("-- dialog --\nTune in to the extra chapter now?\nNo\nYes\n"));
        tap("Yes");
        waitFor("This is Mel, at the valley station. I picked up Taylor's relay and found your number in the log.", Duration.ofSeconds(10));
        choose("Sure.");
        waitFor("[Mel is busy]", Duration.ofSeconds(10));
        // This wait is bounded by a minute, against ten seconds for the earlier ones.
        waitFor("More soon. Keep this channel open.\n[more signal ahead: tap here]\n", Duration.ofMinutes(1));

        tap("[more signal ahead: tap here]");
        // This row opens no dialog; its only effect is an intent for another app.
        assertFalse(screen(), screen().contains("-- dialog --"));
        // startedOutside records intents for other packages in order, so its last entry is the one
        // this tap started.
        Intent offer = startedOutside.get(startedOutside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals(Uri.parse("http://hastrk3.com/serve?action=click&publisher_id=YOUR_PUBLISHER_ID&site_id=YOUR_SITE_ID&sub_ad=YOUR_SUB_AD"), offer.getData());
    }

    @Test
    public void anotherEndingOffersRateAndRewindOnly() {
        play("Who is this?", "Can you fix it?", "Go now.", "Fix the transmitter.", "Wave the orange tarp.");
        waitFor("[signal lost: tap here]", Duration.ofSeconds(10));

        tap("[signal lost: tap here]");
        assertTrue(screen(), screen().endsWith("-- dialog --\nThe line has gone dead.\nRate\nRewind\n"));
        tap("Rate");
        // lastOutside reads the data of the newest outside intent, which here is the store page.
        assertEquals(Uri.parse("market://details?id=com.telvator.lifeline"), lastOutside());

        // Tapping the row again brings the dialog back so that Rewind can be chosen.
        tap("[signal lost: tap here]");
        tap("Rewind");
        // Rewind opens a second dialog that lists the start and each day's dawn as places to go
        // back to.
        assertTrue(screen(), screen().endsWith("-- dialog --\nRewind the story to:\nThe start\nDawn of day two\nDawn of day three\n"));
    }
}
