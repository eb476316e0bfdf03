/*
 * Launches the watch's MainActivity for the first time and checks the screen twice. After one
 * second it checks the opening lines, the spinner and the list's padding rows. Once the first
 * choice has appeared, it checks the full opening text and the colours and alignment of the system
 * line against a plain story line.
 */
package com.tordazo.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvator.lifeline.AppTest;
import com.telvator.lifeline.AppTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The first launch asks the phone to start; the watch lists the story as it fires. */
@RunWith(AppTestRunner.class)
public class WatchStartTest extends AppTest {

    @Test
    public void firstLaunchAsksThePhoneToStartAndListsTheStory() {
        launch(MainActivity.class);
        idle(Duration.ofSeconds(1));

        // After one second only the system line may show; the first story line must still be
        // absent while the spinner stands in for it.
        assertTrue(screen(), screen().startsWith("[incoming communication]\n"));
        assertFalse(screen().contains("Hello?"));
        assertTrue("a spinner before the next message", watch().findViewById(R.id.spinner_anim).isShown());
        RecyclerView list = watch().findViewById(R.id.wearable_list);
        WearStoryListAdapter rows = (WearStoryListAdapter) list.getAdapter();
        // Four rows in all, with the padding type at both ends, index 0 and the last index 3.
        assertEquals(2 + 2, rows.getItemCount());
        assertEquals(rows.PADDING_TYPE, rows.getItemViewType(0));
        assertEquals(rows.PADDING_TYPE, rows.getItemViewType(3));

        waitFor("Who is this?\nLoud and clear.\n", Duration.ofSeconds(10));
        assertTrue(screen().startsWith("[incoming communication]\nHello? Is this thing on? Anyone?\nOkay, the green light is blinking, so somebody must be out there. \n"));
        // Both views are searched from the window's decor view, so each text must be unique on the
        // screen for find to return the intended row.
        TextView system = (TextView) find(watch().getWindow().getDecorView(), "[incoming communication]");
        TextView plain = (TextView) find(watch().getWindow().getDecorView(), "Hello? Is this thing on? Anyone?");
        assertEquals(Color.rgb(103, 173, 100), system.getCurrentTextColor());
        assertEquals(Gravity.CENTER, system.getGravity());
        assertEquals(Color.rgb(174, 223, 243), plain.getCurrentTextColor());
    }
}
