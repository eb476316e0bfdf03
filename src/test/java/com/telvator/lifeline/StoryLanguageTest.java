/*
 * Feeds small hand-written stories to StoryData.parse and checks the messages parseWayPoint
 * returns. The tests cover arithmetic and interpolated variables, conditions, timed links with
 * busy lines, fast mode, comments, silent blocks and both choice forms. The last test plays the
 * real story and checks the colours and alignment the message list uses.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.telvator.lifeline.data.LifeLineNotification;
import com.telvator.lifeline.data.StoryData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The story language, as StoryData parses and plays it. */
@RunWith(AppTestRunner.class)
public class StoryLanguageTest extends AppTest {

    /**
     * Waits a second for startup work to finish, then parses the given lines into the StoryData
     * that story() returns.
     */
    private StoryData storyOf(String... lines) {
        StoryData story = story();
        idle(Duration.ofSeconds(1));
        story.parse(Arrays.asList(lines));
        return story;
    }

    private static List<String> texts(List<LifeLineNotification> messages) {
        List<String> texts = new ArrayList<>();
        for (LifeLineNotification message : messages) {
            texts.add(message.alertBody);
        }
        return texts;
    }

    /**
     * Reads a story variable from playerData, where values are kept as strings.
     */
    private String variable(String name) {
        return (String) ((Map<?, ?>) story().playerData.get("variables")).get(name);
    }

    @Test
    public void setsDoArithmeticAndMessagesShowVariables() {
        StoryData story = storyOf(":: sets",
                "<<set $x to 7>>", "<<set $x to $x + 5>>", "<<set $y to $x - 2>>", "<<set $y to $y * 3>>", "<<set $y to $y / 4>>",
                "<<set $name to \"Mel\">>", "x <<$x>>, y <<$y>>, <<$name>>");

        // Trace: x = 7 + 5 = 12, and y = 12 - 2 = 10, then 30, then 30 / 4 = 7, so division drops
        // the fraction.
        assertEquals(List.of("x 12, y 7, Mel"), texts(story.parseWayPoint("sets")));
        assertEquals("7", variable("$y"));
    }

    @Test
    public void conditionsBranchNestOneLevelAndCombineWithAndOr() {
        StoryData story = storyOf(":: cond", "<<set $a to 2>>", "<<set $b to 5>>",
                "<<if $a is 1>>", "one", "<<elseif $a eq 2 and $b gt 4>>", "two-and", "<<else>>", "else", "<<endif>>",
                "<<if $a lt 1 or $b gte 5>>", "or-true", "<<endif>>",
                "<<if $a == 2>>", "<<if $b lte 4>>", "inner-no", "<<else>>", "inner-else", "<<endif>>", "after-inner", "<<endif>>",
                "<<if $a is 3>>", "<<if $b is 5>>", "hidden-inner", "<<endif>>", "<<endif>>",
                "<<if $missing is 1>>", "missing", "<<else>>", "unset-is-false", "<<endif>>");

        // With $a 2 and $b 5: "is", "eq" and "==" test equality, and gt, gte, lt and lte test
        // order. An if nested under a false outer if shows nothing, and a test on an unset
        // variable is false.
        assertEquals(List.of("two-and", "or-true", "inner-else", "after-inner", "unset-is-false"), texts(story.parseWayPoint("cond")));
    }

    @Test
    public void linksAndDelaysTimeTheMessagesAndPausesOfThirtySecondsAddTheBusyLine() {
        String[] lines = {":: d", "first", "[[delay 45s|d2]]", ":: d2", "second", "[[delay 2m|d3]]", ":: d3", "third", "[[delay 10s|d4]]",
                ":: d4", "fourth", "[[d5]]", ":: d5", "<<set $inBridgeContent to 1>>", "fifth", "[[delay 30s|d6]]", ":: d6", "sixth"};
        StoryData story = storyOf(lines);

        List<LifeLineNotification> m = story.parseWayPoint("d");
        // The 45 s, 2 m and 30 s pauses each put a busy line before the next message, while 10 s
        // and a plain link do not. With $inBridgeContent set, the busy line names the other
        // speaker.
        assertEquals(List.of("first", "[Taylor is busy]", "second", "[Taylor is busy]", "third", "fourth", "fifth", "[Mel is busy]", "sixth"), texts(m));
        // The last argument allows a 1 ms difference. Each timed message lands its full delay
        // after its busy line.
        assertEquals(45000, m.get(2).firetime - m.get(1).firetime, 1);
        assertEquals(120000, m.get(4).firetime - m.get(3).firetime, 1);
        assertEquals(11167, m.get(5).firetime - m.get(4).firetime, 1);
        assertEquals(1200, m.get(6).firetime - m.get(5).firetime, 1);
        assertEquals(30000, m.get(8).firetime - m.get(7).firetime, 1);
        // Each message records the waypoint it was produced from.
        assertEquals(List.of("d", "d2", "d3", "d4", "d5", "d6"), Arrays.asList(m.get(0).waypoint, m.get(2).waypoint, m.get(4).waypoint, m.get(5).waypoint, m.get(6).waypoint, m.get(8).waypoint));

        // In fast mode the 45 s pause shrinks to 3 s, and the gap between consecutive messages to
        // 1 s.
        story.setFastState(true);
        m = story.parseWayPoint("d");
        assertEquals(3000, m.get(2).firetime - m.get(1).firetime, 1);
        assertEquals(1000, m.get(1).firetime - m.get(0).firetime, 1);
    }

    @Test
    public void commentsAndSilentBlocksShowNothingAndBothChoiceFormsMakeCategories() {
        StoryData story = storyOf(":: quiet", "// not a message", "shown one", "<<silently>>", "<<set $heard to 1>>", "hidden", "<<endsilently>>",
                "shown two", "[[Left|left]] | [[Right|right]]", ":: macro", "again", "<<choice [[Up|up]]>> | <<choice [[Down|down]]>>");

        List<LifeLineNotification> m = story.parseWayPoint("quiet");
        // Comments and lines inside a silently block produce no message, but the set inside it
        // still runs. The message before the choices gets " [reply]" and the choices' category.
        assertEquals(List.of("shown one", "shown two [reply]"), texts(m));
        assertEquals("lifeline0", m.get(1).category);
        assertEquals("1", variable("$heard"));
        // Each choice line opens a new category, numbered in order from lifeline0; both the link
        // form and the choice macro count.
        assertEquals(List.of("lifeline0", "lifeline1"), story.getCategories());
        assertEquals("Right", story.getChoices("lifeline0").get(1).title);
        assertEquals("right", story.getChoices("lifeline0").get(1).identifier);
        assertEquals("Up", story.getChoices("lifeline1").get(0).title);
        assertEquals("down", story.getChoices("lifeline1").get(1).identifier);
    }

    @Test
    public void greenAndBracketedLinesAreColouredInTheList() {
        // Plays to the green power-cell line and compares three kinds of line: green, bracketed
        // system lines, which are also centred, and plain ones, each in its own colour.
        play("Who is this?", "Can you fix it?", "Go now.");
        waitFor("Power cell: 1", Duration.ofMinutes(2));

        TextView green = (TextView) find(front().getWindow().getDecorView(), "Power cell: 1");
        TextView system = (TextView) find(front().getWindow().getDecorView(), "[Taylor is busy]");
        TextView plain = (TextView) find(front().getWindow().getDecorView(), "Got it! The cell was under a pile of old maps, but it was there.");
        assertEquals(Color.rgb(117, 251, 21), green.getCurrentTextColor());
        assertEquals(Color.rgb(103, 173, 100), system.getCurrentTextColor());
        assertEquals(Gravity.CENTER, system.getGravity());
        assertEquals(Color.rgb(174, 223, 243), plain.getCurrentTextColor());
        assertTrue(screen().contains("Right. Headlamp on, boots on. Back soon.\n[Taylor is busy]\n"));
    }
}
