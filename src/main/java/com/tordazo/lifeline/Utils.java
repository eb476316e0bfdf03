/*
 * Provides static helpers that share no state and can be called in any order. They read a text
 * asset as a list of lines, parse a localized strings XML asset into a key-to-text map with one
 * device-dependent font size entry, join strings with a delimiter, and return a fixed package
 * identifier.
 */
package com.tordazo.lifeline;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {
  /**
   * Reads the asset as UTF-8, one list entry per line with line terminators removed. Any exception
   * is printed and swallowed, so a missing asset yields an empty list and a failure partway
   * through yields the lines read so far.
   */
  public static List<String> readFileFromAssets(String fileName, Context context) {
    List<String> lines = new ArrayList<>();
    try {
      //load in file from assets
      BufferedReader reader = new BufferedReader(
              new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

      // do reading, usually loop until end of file reading
      String line = reader.readLine();
      while (line != null) {
        lines.add(line);
        line = reader.readLine();
      }
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return lines;
  }


  /**
   * Maps each element's name attribute to the text directly inside it, so <string
   * name="a">Hi</string> gives a -> Hi. Elements that have no name or no leading text are not
   * stored.
   */
  public static HashMap readLanguageFileFromAssets(String fileName, Context context) {

    HashMap stringsMap = new HashMap();

    XmlPullParser xpp = Xml.newPullParser();
    InputStream in = null;
    try {
      in = context.getAssets().open(fileName);
      xpp.setInput(in, "UTF-8");
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {

          try {
            String keyToFind = xpp.getAttributeValue(null, "name");
            String foundValue = "";
            String foundKey = "";
            // next() consumes the text event here, and the loop's own next() at the bottom then
            // moves on from it.
            if (xpp.next() == XmlPullParser.TEXT) {
              if (keyToFind != null) {
                foundValue = xpp.getText();
                foundKey = keyToFind;

                // Keys containing font are not stored under their own name. Only the one matching
                // the device kind (tablet or phone, from the is_tablet resource) is stored, as
                // font_size, and a later match overwrites an earlier one.
                if (foundKey.contains("font")) {
                  if (context.getResources().getBoolean(R.bool.is_tablet)) {
                    if (foundKey.contains("tablet")) {
                      stringsMap.put("font_size", foundValue);
                    }
                  } else if (!context.getResources().getBoolean(R.bool.is_tablet)) {

                    if (foundKey.contains("phone")) {
                      stringsMap.put("font_size", foundValue);
                    }

                  }
                } else {
                  stringsMap.put(foundKey, foundValue);
                }
              }
            }

          } catch (Exception e) {
            //there was a problem parsing this element
          }

        } else if (eventType == XmlPullParser.END_TAG) {
          // Stops at the closing resources tag, so nothing after it is read.
          if (xpp.getName().equalsIgnoreCase("resources")) {
            break;
          }
        }

        eventType = xpp.next();
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      //the file could not be read
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    return stringsMap;

  }

  /**
   * A delimiter goes before every element except the first, so [a, b, c] with ", " gives "a, b,
   * c". An empty or null list gives an empty string.
   */
  public static String join(List<String> list, String delim) {

    StringBuilder buf = new StringBuilder();

    if (list == null) {
      return "";
    }

    int i = 0;
    for (String s : list) {
      buf.append(i++ > 0 ? delim : "").append(s);
    }
    return buf.toString();
  }

  /**
   * Returns a constant, independent of the running build.
   */
  public static String getBundleID() {
    return "com.tordazo.lifeline.google";
  }
}
