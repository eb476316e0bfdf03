package com.telvator.lifeline;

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
	 * Puts del only between elements: ["a","b"] with "," gives "a,b". A null or empty list gives
	 * "", and a null element is written as "null".
	 */
	public static String join(List<String> list, String del) {
		StringBuilder sb = new StringBuilder();
		String loopDel = "";

		if (list == null) {
			return "";
		}
		for (String s : list) {
			sb.append(loopDel).append(s);
			loopDel = del;
		}

		return sb.toString();
	}
	

	public static String getBundleID() {
		
		return "com.tordazo.lifeline.google";
	}
	
	/**
	 * Never returns null. On any read error the lines read so far are returned and the trace is
	 * printed.
	 */
	public static List<String> readFileFromAssets(String fileName, Context c) {

		List<String> lifeLineTextLines = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(c.getAssets().open(fileName), "UTF-8"));
			String line = br.readLine();
			while (line != null) {
				lifeLineTextLines.add(line);
				line = br.readLine();
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lifeLineTextLines;
	}

	@SuppressWarnings("rawtypes")
	public static HashMap readLanguageFileFromAssets(String fileName, Context c) {

		HashMap<String, String> lifeLineTextLines = new HashMap<String, String>();

		XmlPullParser parser = Xml.newPullParser();
		InputStream in = null;
		try {
			in = c.getAssets().open(fileName);
			parser.setInput(in, "UTF-8");

			int event;
			event = parser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {

				case XmlPullParser.START_TAG:
					try {
						// the "name" attribute is the key, the following text event holds the value;
						// font sizes are stored under "font_size" for the current device type only

						String key = parser.getAttributeValue(null, "name");

						// This next() consumes the text event, so the loop's own next() moves on
						// past it.
						if (parser.next() == XmlPullParser.TEXT && key != null) {
							String value = "";

							// Every key containing "font" goes into one "font_size" entry. Only
							// keys naming this device's type ("tablet" or "phone") are kept, the
							// last one winning.
							if (key.contains("font")) {
								if (c.getResources().getBoolean(R.bool.is_tablet) && key.contains("tablet")) {
									value = parser.getText();
									lifeLineTextLines.put("font_size", value);
								} else if (!c.getResources().getBoolean(R.bool.is_tablet) && key.contains("phone")) {
									value = parser.getText();
									lifeLineTextLines.put("font_size", value);
								}

							} else {
								value = parser.getText();
								lifeLineTextLines.put(key, value);
							}
						}
					} catch (Exception e) {
						// skip entries that cannot be read
					}
					break;

				case XmlPullParser.END_TAG:
					// are we at the end of an element?
					if (parser.getName().equalsIgnoreCase("resources")) {
						// are we about to end the whole tree?
						return lifeLineTextLines;
					}
				} // end switch

				event = parser.next();
			}

			// we must have reached the end of the file

		} catch (XmlPullParserException e) {

			e.printStackTrace();
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return lifeLineTextLines;
	}
}
