package com.tordazo.lifeline.data;

import java.util.ArrayList;
import java.util.HashMap;

public class LifeLineNotification {
  //This class holds information for the watch notifications
  // and the data formatted for the watch.

  public long firetime;
  public String category;
  public String alertBody;
  public String wearBody;
  public ArrayList<HashMap<String, String>> choices;
  public String waypoint;
  public HashMap<String, String> currentVariables;
  public String decision;


  //constructor for a reg notification
  public LifeLineNotification(double fireTimeIn, String categoryIn, String alertBodyIn, String decisionIn) {
    // The cast drops the fractional part, so 12.9 becomes 12.
    firetime = (long)fireTimeIn;
    category = categoryIn;
    alertBody = alertBodyIn;
    decision = decisionIn;
  }

  //constructor for a quick notifications using minimal parameters
  public LifeLineNotification(String alertBodyIn, double fireTimeIn) {
    // category and decision stay null. A null decision means the adapter treats a choice as
    // unanswered.
    alertBody = alertBodyIn;
    firetime = (long)fireTimeIn;
  }

  public LifeLineNotification(String alertBodyIn, String categoryIn, double fireTimeIn) {
    alertBody = alertBodyIn;
    category = categoryIn;
    firetime = (long)fireTimeIn;
  }

}
