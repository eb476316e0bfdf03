/*
 * Models one scheduled notification: its body text, fire time, category, decision, optional wear
 * text and the variables tied to it. Choices are filled in lazily: updateChoices looks up the
 * category's actions in StoryData and turns exactly two of them into title/identifier maps.
 */
package com.telvator.lifeline.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LifeLineNotification {
    public String alertBody;
    public ArrayList<HashMap<String, String>> choices;
    public String category;
    public HashMap<String, String> currentVariables;
    public String decision;
    public long firetime;
    public String waypoint;
    public String wearBody = null;

    public LifeLineNotification(double firetime, String category, String alertBody, String decision) {
        // The cast drops any fractional part, so a firetime of 12.9 is stored as 12.
        this.firetime = (long) firetime;
        this.category = category;
        this.alertBody = alertBody;
        this.decision = decision;
    }

    public LifeLineNotification(String alertBody, double firetime) {
        this.alertBody = alertBody;
        this.firetime = (long) firetime;
    }

    public LifeLineNotification(String alertBody, String category, double firetime) {
        this.alertBody = alertBody;
        this.category = category;
        this.firetime = (long) firetime;
    }

    /** Fills in the two choices for this notification's category, if not set yet. */
    public void updateChoices(Context context) {
        // This runs only when a category is set and choices are still unset, so repeated calls
        // leave the first result in place and a null category leaves choices null.
        if (this.category != null && this.choices == null) {
            List<Action> choices = StoryData.getInstance(context).getChoices(this.category);
            // Any count other than two leaves choices null, so a later call tries the lookup
            // again.
            if (choices.size() == 2) {
                ArrayList<HashMap<String, String>> choiceList = new ArrayList<>();
                HashMap<String, String> firstChoice = new HashMap<>();
                // Each choice map uses the keys "title" and "identifier", in the order the actions
                // come back.
                firstChoice.put("title", choices.get(0).title);
                firstChoice.put("identifier", choices.get(0).identifier);
                HashMap<String, String> secondChoice = new HashMap<>();
                secondChoice.put("title", choices.get(1).title);
                secondChoice.put("identifier", choices.get(1).identifier);
                choiceList.add(firstChoice);
                choiceList.add(secondChoice);
                this.choices = choiceList;
            }
        }
    }
}
