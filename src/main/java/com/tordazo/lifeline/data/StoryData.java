package com.tordazo.lifeline.data;

import android.content.Context;
import android.util.Log;

import com.telvator.lifeline.TinyDB;
import com.tordazo.lifeline.Utils;

import java.util.HashMap;

/* This class handles the localization for all of the different languages. */

public class StoryData {
  String TAG = "StoryDataWatch";

  private static StoryData sSharedStoryData;

  private String mLocale = null;

  Context context;

   HashMap localizedStrings;

  private StoryData() {
    //empty default constructor to not make an object create without an instance
  }

  /**
   * There is one shared instance. The context is replaced on every call, so later lookups use the
   * most recent caller's context.
   */
  public static StoryData getInstance(Context context) {

    if (sSharedStoryData == null) {
      Log.d("Lifeline", "Creating new StoryData instance");
      sSharedStoryData = new StoryData();

      sSharedStoryData.context = context;

      sSharedStoryData.init();
    }

    sSharedStoryData.context = context;

    return sSharedStoryData;
  }

  public StoryData init() {
    Log.d(TAG, "init() called with: ");
    loadFromFile(getPlayerLanguage());
    return this;
  }

  public void savePlayerLanguage(String language) {
    //save to tiny db

    TinyDB tinyDB = new TinyDB(context);
    tinyDB.putString("language",language);

    Log.d("WTB", "Setting language in TinyDB to: " + language);
    // Clearing the cache makes the next getPlayerLanguage re-read TinyDB.
    mLocale = null;
  }

  public String getPlayerLanguage() {
    Log.d(TAG, "getPlayerLanguage() called with: ");

    //prefereable to go in tinyDB but if not there, try to pull from the config
    if (mLocale == null) {

      TinyDB tinyDB = new TinyDB(context);
      mLocale = tinyDB.getString("language");

      if (mLocale == null || mLocale.isEmpty()) {
        mLocale = context.getResources().getConfiguration().locale.getLanguage();

        // A device language of "zh" maps to "cn" to match strings_cn.xml.
        if (mLocale.equals("zh")) {
          //Chinese is stored as cn
          mLocale = "cn";
        }


        //if not supported, default to english
        if (!mLocale.equalsIgnoreCase("en") &&
                !mLocale.equalsIgnoreCase("fr") &&
                !mLocale.equalsIgnoreCase("de") &&
                !mLocale.equalsIgnoreCase("ru") &&
                !mLocale.equalsIgnoreCase("ja") &&
                !mLocale.equalsIgnoreCase("cn") &&
                !mLocale.equalsIgnoreCase("es") &&
                !mLocale.equalsIgnoreCase("ko")) {
          // Any language outside the eight listed falls back to English.
          mLocale = "en";
        }
      }
    }

    Log.d("WTB", "Returning tiny db language as " + mLocale);
    return mLocale;
  }

  public void loadFromFile(String language) {

    // For example, "fr" loads strings_fr.xml from assets.
    String fileName = "strings_" + language + ".xml";

    localizedStrings = Utils.readLanguageFileFromAssets(fileName, context);

    //set in TinyDB
    savePlayerLanguage(language);

    Log.d("WTB", "loadFromFile() called with: language = [" + language + "]");
  }

  public String lookUpWord(String key) {

    Log.d(TAG, "lookUpWord() called with: key = [" + key + "]");
    // A key absent from the file gives null here, and replace then throws NullPointerException.
    // Literal backslash-n sequences in the file become real newlines.
    String returnWord = ((String)localizedStrings.get(key)).replace("\\n", "\n");

    return returnWord;
  }

}
