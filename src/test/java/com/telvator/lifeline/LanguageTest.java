/*
 * Checks the eight story languages. Each translated story must parse into the same waypoints,
 * choice categories, choice identifiers and string keys as English. A language picked from the HUD
 * must rebuild both the shown messages and the pending alarms. The watch app must follow the
 * switch, and the device locale must choose the starting language. Lines are matched by position:
 * a line's translation sits at the same index in the other language's story file.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telvator.lifeline.data.Action;
import com.telvator.lifeline.data.StoryData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The eight languages of the story, and changing language. */
@RunWith(AppTestRunner.class)
public class LanguageTest extends AppTest {

    /**
     * The codes loadFromFile takes and getPlayerLanguage returns; Chinese is "cn" here, while the
     * device test below sets the locale qualifier "zh".
     */
    static final String[] LANGUAGES = {"en", "de", "fr", "ja", "ru", "cn", "es", "ko"};

    /**
     * Reads an asset as UTF-8 and returns its lines without line endings; it throws if the asset
     * is missing.
     */
    private List<String> lines(String file) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open(file), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The line of a language's story that stands where the English one does. */
    private String translated(String language, String english) throws Exception {
        // Relies on each story file keeping the English line order. If the English line is absent,
        // indexOf gives -1 and get throws IndexOutOfBoundsException.
        return lines("StoryData_" + language + ".txt").get(lines("StoryData_en.txt").indexOf(english));
    }

    @Test
    public void everyLanguageHasTheEnglishWaypointsChoicesAndStrings() throws Exception {
        StoryData story = story();
        // Idling after story() lets startup work run before the files are loaded by hand.
        idle(Duration.ofSeconds(1));
        List<String> waypoints = new ArrayList<>();
        // Waypoint names come straight from the English file, where a line starting with ":: "
        // declares one.
        for (String line : lines("StoryData_en.txt")) {
            if (line.startsWith(":: ")) {
                waypoints.add(line.substring(3));
            }
        }
        story.loadFromFile("en");
        List<String> choices = new ArrayList<>();
        for (String category : story.getCategories()) {
            for (Action action : story.getChoices(category)) {
                // Recording category and identifier together makes both the grouping and the order
                // part of the comparison.
                choices.add(category + ">" + action.identifier);
            }
        }
        java.util.Set<Object> keys = story.localizedStrings.keySet();

        for (String language : LANGUAGES) {
            story.loadFromFile(language);
            for (String waypoint : waypoints) {
                assertTrue(language + " " + waypoint, story.getWayPoint(waypoint) != null);
            }
            List<String> translatedChoices = new ArrayList<>();
            for (String category : story.getCategories()) {
                for (Action action : story.getChoices(category)) {
                    translatedChoices.add(category + ">" + action.identifier);
                    // Identifiers must match English exactly, while titles are translated and only
                    // need to be non-empty.
                    assertFalse(action.title.isEmpty());
                }
            }
            assertEquals(language, choices, translatedChoices);
            assertEquals(language, keys, story.localizedStrings.keySet());
            // The second line of each story file must be the translation that
            // story_incoming_communication resolves to.
            assertEquals(language, lines("StoryData_" + language + ".txt").get(1), story.lookUpWord("story_incoming_communication"));
        }
    }

    @Test
    public void changingLanguageRebuildsTheStoryAndKeepsTheChoice() throws Exception {
        // After the first choice, later messages are still pending, so the switch must carry both
        // the shown lines and the scheduled ones into German.
        play("Loud and clear.");
        idle(Duration.ofSeconds(2));
        tap("Language");
        assertTrue(screen(), screen().endsWith("-- dialog --\n" + story().lookUpWord("dialog_change_language_text")
                + "\nEnglish\nDeutsch\nFrançais\n日本語\nРусский\n中文\nEspañol\n한국어\n"));
        tap("Deutsch");

        String thanks = translated("de", "Oh, thank goodness. I'm Taylor. I fix the relay up here, or I did until tonight.");
        String unit = translated("de", "This emergency unit only sends text, and only to one number. Apparently yours.");
        assertTrue(screen(), screen().startsWith(translated("de", "[incoming communication]") + "\n"));
        // The unit line has not been shown yet, so it must still have an alarm, found under its
        // German text.
        assertFalse("what is still to come stays scheduled", alarms(unit).isEmpty());
        waitFor(thanks, Duration.ofSeconds(10));
        waitFor(unit, Duration.ofSeconds(10));
        assertTrue(screen().contains(story().lookUpWord("hud_change_language")));
        // The choice played earlier, the second of lifeline0, must still be selected under its
        // German title.
        View taken = find(front().getWindow().getDecorView(), story().getChoices("lifeline0").get(1).title);
        assertTrue(taken.isSelected());

        // In a new process German must remain, because the language is saved in TinyDB under
        // "language".
        newProcess();
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(2));
        assertEquals("de", new TinyDB(app).getString("language"));
        assertTrue(screen().contains(unit));
    }

    @Test
    public void aDecisionTakenAfterAGameOverIsReplayedOnce() {
        play("Loud and clear.", "Are you hurt?", "Go now.", "Walk down the mountain.", "Cross the ice.");
        waitFor("[signal lost: tap here]", Duration.ofSeconds(10));
        story().triggerWayPoint("optIn_extra", true, false);
        waitFor("Can I ask you something strange?", Duration.ofSeconds(30));
        int entries = story().getSequence().size();

        tap("Language");
        tap("Deutsch");
        assertEquals(entries, story().getSequence().size());
    }

    @Test
    public void theWatchTakesTheLanguageThatOpensTheStory() throws Exception {
        play("Loud and clear.");
        // The watch app's activity reads the same story. After the switch its list must show the
        // French lines, and its own StoryData must resolve HUD words as the phone's does.
        launch(com.tordazo.lifeline.MainActivity.class);
        idle(Duration.ofSeconds(1));
        String okay = "Okay, the green light is blinking, so somebody must be out there.";
        assertTrue(screen(watch()).contains(okay));

        idle(Duration.ofSeconds(2));
        tap("Language");
        tap("Français");
        idle(Duration.ofSeconds(1));

        assertTrue(screen(watch()), screen(watch()).startsWith(translated("fr", "[incoming communication]") + "\n"));
        // On the watch, each message in the list ends with a space before the newline.
        assertTrue(screen(watch()).contains(translated("fr", okay) + " \n"));
        assertEquals(story().lookUpWord("hud_rewind_story"), com.tordazo.lifeline.data.StoryData.getInstance(app).lookUpWord("hud_rewind_story"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void aChineseDeviceStartsInChinese() throws Exception {
        // The zh qualifier sets the device locale, and the app maps it to "cn". The expected text
        // is the raw strings_cn.xml entry, with its tags removed by the regex.
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(1));
        assertEquals("cn", story().getPlayerLanguage());
        assertTrue(screen().contains(story().lookUpWord("dialog_notification_settings")));
        assertEquals(lines("strings_cn.xml").stream().filter(l -> l.contains("\"dialog_notification_settings\"")).findFirst().get().replaceAll(".*\">|</string>", ""),
                story().lookUpWord("dialog_notification_settings"));
    }

    @Test
    @Config(qualifiers = "pt")
    public void aDeviceInAnotherLanguageStartsInEnglish() {
        // A locale without a story file, here pt, falls back to English.
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(1));
        assertEquals("en", story().getPlayerLanguage());
        assertTrue(screen().contains("How should Taylor's messages reach you while the game is closed?"));
    }
}
