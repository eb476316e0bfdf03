/*
 * Keeps one shared story state: it parses a localized script of named passages into token lists
 * and two-way choices, turns passages into timed messages while tracking player variables and
 * if/else blocks, and schedules those messages as alarms and notifications. Player progress lives
 * in playerData, whose "sequence" entry mirrors mSequence and whose "variables" map feeds
 * conditions and text substitution. init loads the script and then starts a wearable data-layer
 * connection; the connection result picks the data layer or local TinyDB storage before
 * loadPlayerData rebuilds the sequence and announces readiness. Choices go through
 * triggerWayPoint, which validates the decision, appends parsed messages and CHOICE entries,
 * schedules alarms and saves; rewinds, day resets and language switches rebuild the sequence
 * through the same path.
 */
package com.telvator.lifeline.data;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.lifeline.BusProvider;
import com.telvator.lifeline.NotificationScheduler;
import com.telvator.lifeline.StoryActivity;
import com.telvator.lifeline.TinyDB;
import com.telvator.lifeline.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class StoryData {

	/**
	 * Values of the if/else state tracked in parseWayPoint: TRUE emits the branch, FALSE skips it
	 * while waiting for an else or elseif, DONE skips the rest of the block after a branch was
	 * taken.
	 */
	public static final String FALSE = "false";
	/**
	 * Key prefix under which each story variable is persisted, so variable $x is stored as
	 * "variables-$x"; loading strips the prefix again.
	 */
	public static final String VARIABLES = "variables-";
	public static final String DONE = "done";
	public static final String TRUE = "true";
	/**
	 * Alert body that marks the end of the story; such entries are skipped when scheduling and
	 * select the restart reminder text.
	 */
	public static final String GAMEOVER = "gameover";
	/**
	 * playerData key for the alarm request codes set by scheduleNotifications, kept so
	 * cancelAllNotifications can cancel them after a reload.
	 */
	public static final String LIST_OF_INTENTS = "listOfIntents";

	/**
	 * Messages delivered or scheduled so far, in order; after loadPlayerData the same list object
	 * is stored in playerData under "sequence", and rewinds may replace it with a subList view.
	 */
	List<LifeLineNotification> mSequence;
	/**
	 * Holds settings flags (sound, music, fastforward and others), the locale, the sequence and,
	 * under "variables", a String-to-String map of story variables whose keys keep their leading
	 * "$".
	 */
	public HashMap<String, Object> playerData;

	/**
	 * Passage identifier to its tokens, filled by parse; each token is a piece of text or a macro
	 * such as <<if ...>> split out on its own.
	 */
	HashMap<String, List<String>> wayPoints;
	/**
	 * Generated category id ("lifeline0", "lifeline1", ...) to the two Actions of that choice,
	 * rebuilt by each parse.
	 */
	HashMap<String, List<Action>> mCategoriesDict;
	/**
	 * Category ids in the order their choice lines appear in the script.
	 */
	List<String> mCategories;
	private static StoryData sSharedStoryData;
	private String mLocale;

	/**
	 * Wearable data-layer client; while it is connected, savePlayerData writes the sequence to the
	 * data layer instead of the TinyDB part lists.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Node picked by pickBestNodeId as the target of messages sent to the wearable; null until a
	 * capable node is found.
	 */
	private String mWearNodeID;

	Context context;
	/**
	 * Localized strings read from strings_<locale>.xml, accessed through lookUpWord.
	 */
	public HashMap localizedStrings;

	/**
	 * Set by postDataLoaded; handleMessage waits and changeLanguage returns until it is true.
	 */
	private boolean mLoaded = false;
	private String TAG = "Lifeline";
	/**
	 * Last alarm request code handed out by getAlarmInt.
	 */
	int mAlarmInt = 0;
	/**
	 * Callbacks run by postDataLoaded each time loading finishes.
	 */
	private ArrayList<DataLoadedCallbackListener> listeners = new ArrayList<DataLoadedCallbackListener>();

	List<NotificationScheduler.NotificationUpdateObject> currentNotifications = new ArrayList<NotificationScheduler.NotificationUpdateObject>();
	/**
	 * Request codes of alarms set by scheduleNotifications; cancelAllNotifications cancels them
	 * and clears the list.
	 */
	ArrayList<Integer> pendingAlarmRequestCodes = new ArrayList<Integer>();

	private String LIFELINE_STORY_READER = "lifeline_story_reader";

	/**
	 * Matches a two-link choice line such as "[[Go|north]] | [[Stay|camp]]", each link optionally
	 * wrapped in "<<choice " and ">>"; groups 1 and 2 hold the text inside each pair of brackets.
	 */
	Pattern mRegexChoice = Pattern
			.compile("(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)[\\s]+\\|[\\s]+(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)");
	Pattern mRegexCategory= Pattern.compile("<<category (.+?)>>");
	Pattern mRegexSet = Pattern.compile("<<set (.+?)>>");

	Pattern mRegexIf = Pattern.compile("<<if (.+?)>>");
	Pattern mRegexElseIf = Pattern.compile("<<(?:elseif|else if) (.+?)>>");
	Pattern mRegexElse = Pattern.compile("<<else>>");
	Pattern mRegexEndIf = Pattern.compile("<<endif>>");
	Pattern mRegexLink = Pattern.compile("\\[\\[([^\\]]+)\\]\\]");

	/**
	 * A whole-line comment: optional leading whitespace, then "//" and at least one more
	 * character.
	 */
	Pattern mRegexComment = Pattern.compile("^(\\s*)\\/\\/(.+?)$");
	/**
	 * A variable insert in message text, such as "<<$name>>"; group 1 is "$name".
	 */
	Pattern mRegexVariable = Pattern.compile("<<(\\$.+?)>>");

	/**
	 * Any macro whose first character after "<<" is not "$", so variable inserts stay inside the
	 * text while commands such as <<set ...>> become separate tokens.
	 */
	Pattern mTokenRegex = Pattern.compile("(<<[^\\$][^>]+?>>)");


	/**
	 * Get a singleton instance of StoryData.
	 */
	public static StoryData getInstance(Context context) {

		// Lazily creates the single instance; init runs once, on the first call, with that
		// caller's context.
		if (sSharedStoryData == null) {

			Log.d("Lifeline", "Creating new StoryData instance");

			sSharedStoryData = new StoryData();
			sSharedStoryData.context = context;
			sSharedStoryData.init();

		}

		// Every call replaces the stored context, so later system-service lookups use the latest
		// caller's context.
		sSharedStoryData.context = context;
		return sSharedStoryData;
	}






	private StoryData() {

	}

	/**
	 * Registers the "default" channel with high importance; its name comes from lookUpWord, so
	 * localizedStrings must already be loaded, which init ensures by calling loadFromFile first.
	 */
	private void createNotificationChannel()
	{
		// Notification channels only exist on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = lookUpWord("story_incoming_message");
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("default", name, importance);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}



	/**
	 * Compares the evaluated left and right token lists with op, returning false when either side
	 * is empty or op is null. Equality operators compare strings ignoring case, so "Yes" eq "yes"
	 * holds; the ordering operators parse both sides with Integer.parseInt, which throws
	 * NumberFormatException for non-numeric or null values.
	 */
	private boolean evalConditionalLeft(List<String> leftTokens, List<String> rightTokens, String op) {
		boolean result = false;
		if(leftTokens.size() > 0 && rightTokens.size() > 0 && op != null){
			String left = evalTokens(leftTokens);
			String right = evalTokens(rightTokens);
			if( op.equalsIgnoreCase("=") || op.equalsIgnoreCase("==") || op.equalsIgnoreCase("eq") || op.equalsIgnoreCase("is") ){
				if(left != null && right != null && left.equalsIgnoreCase(right))
				result = true;
			} else if( op.equalsIgnoreCase("gt") || op.equalsIgnoreCase(">") ){
				if(Integer.parseInt(left) > Integer.parseInt(right))
				result = true;
			} else if( op.equalsIgnoreCase("gte") || op.equalsIgnoreCase(">=") ){
				if(Integer.parseInt(left) >= Integer.parseInt(right))
				result = true;
			} else if( op.equalsIgnoreCase("lt") || op.equalsIgnoreCase("<") ){
				if(Integer.parseInt(left) < Integer.parseInt(right))
				result = true;
			} else if( op.equalsIgnoreCase("lte") || op.equalsIgnoreCase("<=") ){
				if(Integer.parseInt(left) <= Integer.parseInt(right))
				result = true;
			}
		}
		return result;
	}
	/**
	 * Replaces a "$name" token with that variable's value; any other token, including numbers and
	 * operators, is returned unchanged.
	 */
	private String evalToken(String token) {
		// resolve $variables from the player's variables
		if( token.startsWith("$")){
			String val = ((HashMap<String, String>)(playerData.get("variables"))).get(token);
			if(val != null){
				token = val;
			} else {
				// An unset variable yields null, which callers drop from their token lists.
				Timber.e("ERROR: token " + token + " was not initialized prior to being used");
				return null;
			}
		}
		return token;
	}
	/**
	 * Evaluates a token list left to right with no precedence. The first token is the start value,
	 * with one pair of surrounding double quotes removed; an operator token is remembered and
	 * applied to every later operand, so ["5", "+", "2", "3"] gives "10". A second operator token
	 * returns null, an operand before any operator is logged and ignored, and the arithmetic uses
	 * Integer.parseInt, so non-numbers throw.
	 */
	private String evalTokens(List<String> arr) {
		// arr should be a list of number strings and/or "+", "-", "*" or "/" operators
		String result = null;
		String result_mod = null;
		for(String token: arr ){
			if(result == null) {
				if(token.length() >= 2 && ( token.substring(0,1).equalsIgnoreCase("\"") &&  token.substring(token.length()-1).equalsIgnoreCase("\""))  ){
					result = token.substring(1, token.length()-1);
				} else {
					result = token;
				}
			} else if (token.equalsIgnoreCase("+") || token.equalsIgnoreCase("-") || token.equalsIgnoreCase("*") || token.equalsIgnoreCase("/")){
				if(result_mod != null){
					Timber.e("invalid format! " + token +": " + arr);
					return null;
				}
				result_mod = token;
			} else {
				if(result_mod != null){
					if(result_mod.equalsIgnoreCase("+") ){
						result = "" + (Integer.parseInt(result) + Integer.parseInt(token));
					}
					if(result_mod.equalsIgnoreCase("-") ){
						result = "" + (Integer.parseInt(result) - Integer.parseInt(token));
					}
					if(result_mod.equalsIgnoreCase("*") ){
						result = "" + (Integer.parseInt(result) * Integer.parseInt(token));
					}
					if(result_mod.equalsIgnoreCase("/") ){
						// Integer division truncates, so "7 / 2" gives "3".
						result = "" + (Integer.parseInt(result) / Integer.parseInt(token));
					}
				} else {
					Timber.e("invalid format! " +token +": " + arr);
				}
			}
		}
		// An empty list returns null, which evalSet treats as no assignment.
		return result;
	}

	/**
	 * Re-sets an alarm for each of the actions "0" to "99" to fire at Long.MAX_VALUE.
	 * AlarmManager.set replaces any alarm with an equal PendingIntent, and PendingIntent matching
	 * ignores extras, so an alarm from scheduleNotifications with one of these actions is pushed
	 * out of reach.
	 */
	public void cancelAllAlarms(){
		for( int i = 0; i < 100; ++i){
			Intent alarmIntent = new Intent(context, NotificationScheduler.class);
			alarmIntent.setAction("" + i);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_MUTABLE);
		    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    am.set(AlarmManager.RTC, Long.MAX_VALUE, pendingIntent);
		}
	}

	/**
	 * Cancels every alarm and notification this class scheduled. Request codes stored in
	 * playerData are merged into pendingAlarmRequestCodes first, so alarms set before a reload are
	 * covered too; a missing or non-list LIST_OF_INTENTS entry is replaced with an empty list.
	 */
	public void cancelAllNotifications(){
		if(currentNotifications != null){
			currentNotifications.clear();
		}

		List<Integer> tempList;
		if (playerData.get(LIST_OF_INTENTS) instanceof List) {
			try {
				tempList = (List<Integer>) playerData.get(LIST_OF_INTENTS);
			} catch(ClassCastException e){
				tempList = new ArrayList<Integer>();
				playerData.put(LIST_OF_INTENTS, new ArrayList<Integer>());
			}
		} else {
			playerData.put(LIST_OF_INTENTS, new ArrayList<Integer>());
			tempList = new ArrayList<Integer>();
		}

		if(tempList != null){
			// After scheduleNotifications has run, LIST_OF_INTENTS refers to
			// pendingAlarmRequestCodes itself, so the clear at the end also empties the stored
			// entry.
			pendingAlarmRequestCodes.addAll(tempList);
		}

		Timber.i("Cancelling Notifications for taylor waiting for you");
		NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// 404 is the id scheduleNotifications gives reminder notifications; id 0 is cancelled as
		// well.
		notificationManager.cancel(404);
		notificationManager.cancel(0);

		// unschedule alarm notifications
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The intent is rebuilt with each request code as its action, request code 0 and the same
		// target class, which matches the PendingIntents created in scheduleNotifications;
		// FLAG_CANCEL_CURRENT also cancels the matching PendingIntent itself.
		Intent alarmIntent = new Intent(context, NotificationScheduler.class);
		for (Integer requestCode: pendingAlarmRequestCodes) {
			alarmIntent.setAction("" + requestCode);
			Timber.i("Cancelling Notifications for " + requestCode);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
											(PendingIntent.FLAG_CANCEL_CURRENT  | PendingIntent.FLAG_MUTABLE));
			alarmManager.cancel(pendingIntent);
		}

        NotificationManager mNoteNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNoteNotificationManager.cancelAll();

		pendingAlarmRequestCodes.clear();
	}

	/**
	 * Reloads the script for locale and replays the player's decisions against it, so messages
	 * already shown get the new language's text. The old sequence is set aside, variables are
	 * cleared and Start is replayed silently; then each recorded decision is re-triggered in
	 * order. Replays of entries in the past stay silent with firetime 0, while the first choice
	 * still scheduled in the future is replayed for real with its old firetime as the timing
	 * anchor, after which the loop stops.
	 */
	public void changeLanguage(String locale) {
		if(!isDataLoaded()){
			return;
		}
		loadFromFile(locale);
		if(mSequence.size() > 0) {
			if (mSequence != null) {
				List<LifeLineNotification> notifications = (List<LifeLineNotification>) playerData.get("sequence");
				playerData.put("sequence", new ArrayList<LifeLineNotification>());
				mSequence = (List<LifeLineNotification>) playerData.get("sequence");
				playerData.put("variables", new HashMap<String, String>());
				triggerWayPoint("Start", false, true);

				// Becomes true at the first old entry whose firetime is still in the future, and
				// stays true.
				boolean is_future_scheduled = false;
				long timeNow = System.currentTimeMillis();
				boolean pastGameOver = false;
				LifeLineNotification lastNotification = notifications.get(notifications.size() - 1);
				LifeLineNotification prevChoiceNotification = null;
				long prev_firetime = -1;
				for(int i=0;i<notifications.size();i++){
					if(timeNow < notifications.get(i).firetime){
						is_future_scheduled = true;
					}
					boolean isGameOver = false;
					// A GAMEOVER entry counts as a decision point only when it has a decision
					// recorded.
					if(notifications.get(i).alertBody.equalsIgnoreCase(GAMEOVER) && notifications.get(i).decision!= null){
						isGameOver = true;
					}
					// Decision points are CHOICE entries, the last entry and GAMEOVER entries with
					// a decision. At each one the previous decision point's decision is replayed;
					// at the first CHOICE there is no predecessor, so only Start has run by then.
					if( notifications.get(i).alertBody.equalsIgnoreCase("CHOICE") || notifications.get(i) == lastNotification || isGameOver ) {
						if( ( prevChoiceNotification != null && prevChoiceNotification.alertBody.equalsIgnoreCase("CHOICE") && prevChoiceNotification.decision != null) || pastGameOver ) {
							if(is_future_scheduled) {
								// If any re-trigger returns false, the old list is put back under
								// "sequence" and the replay stops.
								if(pastGameOver && !triggerWayPoint(prevChoiceNotification.decision, true, !is_future_scheduled, prev_firetime)){
									playerData.put("sequence", notifications);
									break;
								} else if(!pastGameOver && !triggerWayPoint(prevChoiceNotification.decision, true, !is_future_scheduled, prev_firetime)){
									playerData.put("sequence", notifications);
									break;
								}
							} else {
								if(pastGameOver && !triggerWayPoint(prevChoiceNotification.decision, true, !is_future_scheduled)){
									playerData.put("sequence", notifications);
									break;
								} else if(!pastGameOver && !triggerWayPoint(prevChoiceNotification.decision, true, !is_future_scheduled)){
									playerData.put("sequence", notifications);
									break;
								}
							}
						}
						// This entry becomes the one whose decision is replayed at the next
						// decision point.
						prevChoiceNotification = notifications.get(i);
						prev_firetime = notifications.get(i).firetime;
						pastGameOver = isGameOver;
						// Stops after the first decision point reached once a future entry has
						// been seen, leaving later choices unplayed.
						if(is_future_scheduled){
							break;
						}
					}
				}
			}
		}
		// Saves whenever data is loaded, even when the sequence was empty and nothing was
		// replayed.
		savePlayerData();
	}

	public void checkForHungState() {
	    // We verify that there are no messages scheduled after the most recent choice
        if (mSequence.size() > 0) {
            LifeLineNotification lastNotification = mSequence.get(mSequence.size() - 1);
            // A last entry without a category that is not GAMEOVER leaves nothing for the player
            // to answer.
            if( lastNotification != null && lastNotification.category == null && !lastNotification.alertBody.equalsIgnoreCase(GAMEOVER)){
                Timber.e("Story is in a hung state!");

                // The search stops above index 0; with no category entry found, resetToIndex(0)
                // restarts from Start. A found index is always below size - 1, because the last
                // entry has no category, so resetToIndex keeps that choice as the new end.
                int resetToIndex = 0;
                for( int i = mSequence.size() - 1; i > 0; i--){
                    if(mSequence.get(i).category != null) {
                        resetToIndex = i;
                        break;
                    }
                }

                Timber.e("Resetting back to index: " + resetToIndex);
                resetToIndex(resetToIndex);
            }
        }
    }

	/**
	 * Counts days by which day-marker waypoint has already fired, checking the later day first.
	 */
	public int daysPlayed(){
		if( indexOfWayPoint("dawnofdaythree") != -1){
			return 3;
		} else if( indexOfWayPoint("dawnofdaytwo") != -1) {
            return 2;
        } else {
		    return 1;
        }
	}
	/**
	 * Evaluates a space-separated condition such as "$a is 1 and $b gt 2". Tokens are resolved
	 * through evalToken and unset variables are dropped. Tokens before an operator form the left
	 * side and those after it the right side, until a connector closes the comparison. Comparisons
	 * combine strictly left to right with no precedence, so "A or B and C" means (A or B) and C.
	 * With $a = "1" and $b = "3" the example gives true && (3 > 2), which is true.
	 */
	public boolean evalConditional(String left_conditional) {

		String[] tokens = left_conditional.split("\\s+");

		ArrayList<String> tokList = new ArrayList<String>();
		ArrayList<String> valList = new ArrayList<String>();
		List<String> conditionals = Arrays.asList("=", "==", "eq", "is", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=");
		List<String> connectors = Arrays.asList("&&", "and", "||", "or");

		boolean prevResult = true;
		String connector = null;
		String op = null;
		for(String token: tokens) {
			token = evalToken(token);
			if( token != null) {
				// Once an operator is seen, a connector ends the comparison and folds it into
				// prevResult using the connector that came before it; the new connector is kept
				// for the next comparison.
				if (op != null) {
					if(connectors.contains(token)){
						boolean isEqual = evalConditionalLeft(tokList, valList, op);
						if(connector != null && ( connector.equalsIgnoreCase("&&") || connector.equalsIgnoreCase("and") ) ){
							prevResult = prevResult && isEqual;
						} else if(connector != null && ( connector.equalsIgnoreCase("||") || connector.equalsIgnoreCase("or") ) ){
							prevResult = prevResult || isEqual;
						} else {
							prevResult = isEqual;
						}
						tokList.clear();
						valList.clear();
						connector = token;
						op = null;
					} else {
						valList.add(token);
					}
				} else {
					// Operator words are recognized only before the first operator of a
					// comparison; later ones land in the right side.
					if (conditionals.contains(token)) {
						op = token;
					} else {
						tokList.add(token);
					}
				}
			}
		}
		// Folds in the final comparison; with no connector at all, the result is that comparison
		// alone.
		boolean isEqual = evalConditionalLeft(tokList, valList, op);
		if(connector != null && ( connector.equalsIgnoreCase("&&") || connector.equalsIgnoreCase("and") ) ){
			return prevResult && isEqual;
		} else if(connector != null && ( connector.equalsIgnoreCase("||") || connector.equalsIgnoreCase("or") ) ){
			return prevResult || isEqual;
		}
		return isEqual;
	}
	/**
	 * Assigns a variable from a <<set>> body such as "$gold to $gold + 5": the first token is the
	 * key, taken as written, the second token (for example "to" or "=") is skipped, and the rest
	 * goes through evalToken and evalTokens. With $gold = "10" this stores "15". A null result,
	 * from an empty expression or a bad format, leaves the variable unchanged.
	 */
	public void evalSet(String cmd) {
		String[] tokens = cmd.split("\\s+");
		int i = -1;

		ArrayList<String> tokList = new ArrayList<String>();
		String key = null;
		for(String token: tokens) {
			i++;
			if(i ==0){
				key = token;
				continue;
			}
			if(i == 1){
				continue;
			}
			token = evalToken(token);
			if(token != null) {
				tokList.add(token);
			}
		}

		if( key == null || key.isEmpty()){
			return;
		}

		String val = evalTokens(tokList);

		if( val != null) {
			Map<String, String> currentValues = (HashMap<String, String>) playerData.get("variables");
			currentValues.remove(key);
			currentValues.put(key, val);
		}
	}

	/**
	 * Finds wearable nodes that advertise the story-reader capability: a one-off query for
	 * reachable nodes sets mWearNodeID now, and a listener updates it whenever the capability's
	 * nodes change. It needs a connected mGoogleApiClient, so it is called from onConnected.
	 */
	public void findWearNode() {
		// Look up the nodes that have the story reader capability
		Wearable.CapabilityApi.getCapability(
				mGoogleApiClient, LIFELINE_STORY_READER,
				CapabilityApi.FILTER_REACHABLE).setResultCallback(
				new ResultCallback<CapabilityApi.GetCapabilityResult>() {

					@Override
					public void onResult(CapabilityApi.GetCapabilityResult result) {
						updateStoryReaderCapability(result.getCapability());
					}
				}
		);

		CapabilityApi.CapabilityListener capabilityListener =
                new CapabilityApi.CapabilityListener() {
                    @Override
                    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                        updateStoryReaderCapability(capabilityInfo);
                    }
                };

		Wearable.CapabilityApi.addCapabilityListener(
				mGoogleApiClient, capabilityListener, LIFELINE_STORY_READER
		);
	}

	private void updateStoryReaderCapability(CapabilityInfo capabilityInfo) {
		Set<Node> connectedNodes = capabilityInfo.getNodes();
		mWearNodeID = pickBestNodeId(connectedNodes);
		Log.d(TAG, "found wearNodeID: " + mWearNodeID);
	}

	/**
	 * Returns the first nearby node, otherwise the last node iterated, or null for an empty set.
	 */
	private String pickBestNodeId(Set<Node> nodes) {
		String bestNodeId = null;
		// Find a nearby node or pick one arbitrarily
		for (Node node : nodes) {
			if (node.isNearby()) {
				return node.getId();
			}
			bestNodeId = node.getId();
		}
		return bestNodeId;
	}


	/**
	 * Hands out request codes cycling through 1 to 101: from 100 the next value is 101, and from
	 * 101 the counter resets so the next value is 1. A reused code makes the new PendingIntent
	 * match the earlier one with the same action.
	 */
	public int getAlarmInt() {
		if( mAlarmInt > 100) {
			mAlarmInt = 0;
		}
		return ++mAlarmInt;
	}

	/**
	 * Flattens every match into the array: the whole match, then groups 1 to 4. Asking for a group
	 * past the pattern's count throws, which is caught, so each match adds 1 + group count
	 * entries. For mRegexLink on "[[a]] [[b]]" the result is ["[[a]]", "a", "[[b]]", "b"]; a group
	 * that took no part in the match adds null.
	 */
	public String[] getArrayOfMatches(Pattern regex, String st) {
		List<String> matchList = new ArrayList<String>();
		Matcher regexMatcher = regex.matcher(st);
		while (regexMatcher.find()) {
			matchList.add(regexMatcher.group());
			matchList.add(regexMatcher.group(1));
			try {
				matchList.add(regexMatcher.group(2));
				matchList.add(regexMatcher.group(3));
				matchList.add(regexMatcher.group(4));
			} catch(Exception e) {}
		}
		return matchList.toArray(new String[matchList.size()]);
	}
	public List<String> getCategories() {
		return mCategories;
	}
	/**
	 * Returns the two choices for a category id, or null for an unknown id.
	 */
	public List<Action> getChoices(String identifier) {
		return mCategoriesDict.get(identifier);
	}
	public List<NotificationScheduler.NotificationUpdateObject> getCurrentNotifications() {
		return currentNotifications;
	}
	/**
	 * These getters unbox the stored Boolean, so the key must be present; loadPlayerData supplies
	 * defaults for fastforward, fastForwardEnabled, resetEnabled, sound and music.
	 */
	public boolean getFastForwardEnabled() {
		return (boolean) playerData.get("fastForwardEnabled");
	}
	public boolean getFastState() {
		return (boolean) playerData.get("fastforward");
	}

    public boolean getInboxStyleNotifications() {
        return (boolean) playerData.get("inboxStyleNotifications");
    }
	public boolean getMusicState() {
		return (boolean) playerData.get("music");
	}
	/**
	 * Counts non-overlapping matches of regex in st.
	 */
	public int getNumberOfRegexMatches(Pattern regex, String st) {
		Matcher regexMatcher = regex.matcher(st);
		int matches = 0;
		while (regexMatcher.find()) {
			matches += 1;
		}
		return matches;
	}
	/**
	 * Returns the cached language code, resolving it once: the value saved under "language" in
	 * TinyDB, else the device language with "zh" mapped to "cn" and anything outside en, fr, de,
	 * ru, ja, cn, es and ko mapped to "en". The result is written back so later launches skip the
	 * device lookup, and it selects the asset files in loadFromFile; savePlayerLanguage clears the
	 * cache.
	 */
	public String getPlayerLanguage() {

		if( mLocale == null){
			TinyDB tinyDB = new TinyDB(context);
			mLocale = tinyDB.getString("language");

			if( mLocale == null || mLocale.isEmpty() ){
				mLocale = context.getResources().getConfiguration().locale.getLanguage();
				if( "zh".equals(mLocale) ){
					mLocale = "cn";
				}

				if( !mLocale.equalsIgnoreCase("en") &&
					!mLocale.equalsIgnoreCase("fr") &&
					!mLocale.equalsIgnoreCase("de") &&
					!mLocale.equalsIgnoreCase("ru") &&
					!mLocale.equalsIgnoreCase("ja") &&
					!mLocale.equalsIgnoreCase("cn") &&
					!mLocale.equalsIgnoreCase("es") &&
					!mLocale.equalsIgnoreCase("ko") ){
					mLocale = "en";
				}
			}
			tinyDB.putString("language", mLocale);

		}
		return mLocale;
	}
	/**
	 * Locale stored in playerData by loadPlayerData or setLanguage; null before loading.
	 */
	public String getPlayerLocale() {
		return (String) playerData.get("locale");
	}
	public boolean getRewindEnabled() {
		return (boolean) playerData.get("resetEnabled");
	}
	public List<LifeLineNotification> getSequence() {
		return mSequence;
	}
	public boolean getSoundState() {
		return (boolean) playerData.get("sound");
	}
	/**
	 * Tokens of the passage, or null for an unknown identifier.
	 */
	public List<String> getWayPoint(String identifier) {
		return wayPoints.get(identifier);
	}



	/**
	 * Handles commands from the wearable in the form "/command/argument": splitting on "/" gives
	 * an empty first part, the command and the argument, so "/resetToDay/2" calls resetToDay(2).
	 * Messages with fewer than three parts or an unknown command are ignored, and anything after a
	 * further "/" in the argument is dropped.
	 */
	public void handleMessage(final String message){
		Log.d(TAG, "onMessageReceived: " + message);
		// Until data is loaded the message is re-posted every 500 ms on the calling thread's
		// looper instead of acting on an empty story.
		if( !mLoaded ) {
			Log.d(TAG, "onMessageReceived (DELAYING): " + message);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					handleMessage(message);
				}
			}, 500);
			return;
		}


		String[] data = message.split("/");
		if(data.length >= 3) {
			if(data[1].equals("triggerWayPoint")){
				triggerWayPoint(data[2]);
			} else if(data[1].equals("resetToDay")){
				resetToDay(Integer.parseInt(data[2]));
			} else if(data[1].equals("resetToIndex")) {
                resetToIndex(Integer.parseInt(data[2]));
            } else if(data[1].equals("setFast")){
				setFastState(Boolean.parseBoolean(data[2]));
			} else if(data[1].equals("setFastEnabled")){
				setFastForwardEnabled(Boolean.parseBoolean(data[2]));
			} else if(data[1].equals("setRewindEnabled")){
				setRewindEnabled(Boolean.parseBoolean(data[2]));
			} else if(data[1].equals("firstLaunch")){
				if(mSequence == null || mSequence.size() == 0){
					resetToIndex(0);
				}
			}
		}
	}
	/**
	 * Returns the index of the first entry that has already fired and carries identifier as its
	 * waypoint, ignoring case, or -1. Entries scheduled in the future never match. For the two day
	 * markers, an entry whose alert text equals a fixed English message also matches and is tagged
	 * with the waypoint, so later searches find it through the first check.
	 */
	public int indexOfWayPoint(String identifier){
		List<LifeLineNotification> seq = mSequence;
		for(int i = 0; i < mSequence.size(); i++) {
			if (seq.get(i).firetime <= System.currentTimeMillis()) {
				if (seq.get(i).waypoint != null && seq.get(i).waypoint.equalsIgnoreCase(identifier)) {
					return i;
				} else if (identifier.equals("dawnofdaytwo") && seq.get(i).alertBody.equals("Hey! Check it out! I'm not dead!")){
                    seq.get(i).waypoint = identifier;
                    return i;
                } else if(identifier.equals("dawnofdaythree") && seq.get(i).alertBody.equals("Morning, which means it's time to rise and shine. So I'm rising. And I'm definitely shining.")){
                    seq.get(i).waypoint = identifier;
                    return i;
                }
			}
		}
		return -1;
	}


	/**
	 * Order matters: loadFromFile needs the language and fills localizedStrings, which
	 * createNotificationChannel reads. setupDataLayer only starts connecting; player data is
	 * loaded later from its callbacks, so the sequence stays empty until then.
	 */
	public StoryData init(){
		mSequence = new ArrayList<LifeLineNotification>();
		playerData = new HashMap<String, Object>();
		playerData.put("variables", new HashMap<String, String>());
		loadFromFile(getPlayerLanguage());
		setupDataLayer();
		createNotificationChannel();
		return this;
	}
	public boolean isDataLoaded() {
		return mLoaded;
	}


	/**
	 * Reads "StoryData_<locale>.txt" and "strings_<locale>.xml" from the assets. localizedStrings
	 * is replaced whatever happens to the script; if the script can't be read, the previous
	 * waypoints and categories stay in place.
	 */
	public void loadFromFile(String locale){
		final List<String> lines = Utils.readFileFromAssets("StoryData_" +  locale + ".txt", context);
		localizedStrings = Utils.readLanguageFileFromAssets("strings_" +  locale + ".xml", context);

		if(lines != null)
			parse(lines);
		else{
			Timber.tag("LoadFromFile");
			Timber.e("Could Not Load file");

		}
	}


	/**
	 * Rebuilds mSequence from whichever stored form playerData holds, checked in this order: an
	 * input stream from the data-layer asset, the "sequence-part1A" to "part3A" lists that
	 * savePlayerData writes to TinyDB, the unsuffixed part lists, a single "sequence" list, or
	 * nothing. It then fills missing settings with defaults, records the locale, repairs a hung
	 * story and announces that loading finished.
	 */
	public void loadPlayerData(){


		if( playerData.get("sequence-asset-inputstream") instanceof  InputStream ) {
			Log.d(TAG, "Loading sequence asset");

			InputStream inputStream = (InputStream) playerData.get("sequence-asset-inputstream");

			this.mSequence = new ArrayList<LifeLineNotification>();
			Gson gson = new Gson();


			// Each entry was written with writeUTF in savePlayerData, so entries are read back one
			// readUTF at a time while the stream reports bytes available.
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			try {
				while (dataInputStream.available() > 0) {
					LifeLineNotification msg = gson.fromJson(dataInputStream.readUTF(), LifeLineNotification.class);
					msg.updateChoices(context);
					this.mSequence.add(msg);
				}
			} catch(IOException e){
				// A read failure keeps the entries decoded so far.
				Log.d(TAG, "Unable to convert input stream to byte array");
			} finally {
				try {
					dataInputStream.close();
				} catch (IOException e) {
				}
			}
			// The stream is removed so a later load does not try to read it again.
			playerData.remove("sequence-asset-inputstream");

			playerData.remove("sequence");
			playerData.put("sequence", mSequence);

		} else if( playerData.get("sequence-part1A") instanceof List ){
			// Part lists hold JSON strings and are concatenated in order; the part2A and part3A
			// lists are optional.
			mSequence = new ArrayList<LifeLineNotification>();

			playerData.put("sequence", new ArrayList<LifeLineNotification>());

			Gson gson = new Gson();
			for (String msg : ((List<String>) (playerData.get("sequence-part1A")))) {
				LifeLineNotification new_msg = gson.fromJson(msg, LifeLineNotification.class);
				new_msg.updateChoices(context);
				mSequence.add(new_msg);
			}

			if(playerData.get("sequence-part2A") instanceof List ) {
				for (String msg : ((List<String>) (playerData.get("sequence-part2A")))) {
					LifeLineNotification new_msg = gson.fromJson(msg, LifeLineNotification.class);
					new_msg.updateChoices(context);
					mSequence.add(new_msg);
				}
			}

			if( playerData.get("sequence-part3A") instanceof List ) {
				for (String msg : ((List<String>) (playerData.get("sequence-part3A")))) {
					LifeLineNotification new_msg = gson.fromJson(msg, LifeLineNotification.class);
					new_msg.updateChoices(context);
					mSequence.add(new_msg);
				}
			}

			playerData.remove("sequence");
			playerData.put("sequence", mSequence);

		} else if( playerData.get("sequence-part1") instanceof List ){
			// For the unsuffixed part keys, entries don't get updateChoices, only the tail from
			// the last incoming-communication message on is kept, and the part keys are then
			// removed from playerData.
			mSequence = new ArrayList<LifeLineNotification>();

			playerData.put("sequence", new ArrayList<LifeLineNotification>());

			Gson gson = new Gson();
			for (String msg : ((List<String>) (playerData.get("sequence-part1")))) {
				mSequence.add(gson.fromJson(msg, LifeLineNotification.class));
			}

			if(playerData.get("sequence-part2") instanceof List ) {
				for (String msg : ((List<String>) (playerData.get("sequence-part2")))) {
					mSequence.add(gson.fromJson(msg, LifeLineNotification.class));
				}
			}

			if( playerData.get("sequence-part3") instanceof List ) {
				for (String msg : ((List<String>) (playerData.get("sequence-part3")))) {
					mSequence.add(gson.fromJson(msg, LifeLineNotification.class));
				}
			}


			// Keep only the part from the last incoming communication on.
			for(int i = mSequence.size()-1; i >= 0; i--) {
				if( mSequence.get(i).alertBody.equalsIgnoreCase(lookUpWord("story_incoming_communication")) ){
					// subList returns a view backed by the decoded list.
					mSequence = mSequence.subList(i, mSequence.size());
					break;
				}
			}

			playerData.remove("sequence-part3");
			playerData.remove("sequence-part1");
			playerData.remove("sequence-part2");
			playerData.remove("sequence");
			playerData.put("sequence", mSequence);

		} else if(playerData.get("sequence") instanceof List){
			// A single list of JSON strings under "sequence", as loadPlayerDataFromDB produces for
			// a stored "sequence" key.
			mSequence = new ArrayList<LifeLineNotification>();

			Gson gson = new Gson();
			for(String msg: ((List<String>) (playerData.get("sequence")))) {
				mSequence.add(gson.fromJson(msg, LifeLineNotification.class));
			}
			playerData.remove("sequence");
			playerData.put("sequence", mSequence);
		} else {
			mSequence = new ArrayList<LifeLineNotification>();
			playerData.remove("sequence");
			playerData.put("sequence", mSequence);
		}

		// A missing key or an empty string counts as unset; fastforward, fastForwardEnabled and
		// resetEnabled default to false, sound and music to true.
		if(playerData.get("fastforward") == null || "".equals(playerData.get("fastforward"))){
			playerData.put("fastforward", false);
		}
		if(playerData.get("fastForwardEnabled") == null || "".equals(playerData.get("fastForwardEnabled"))){
			playerData.put("fastForwardEnabled", false);
		}

		if(playerData.get("resetEnabled") == null || "".equals(playerData.get("resetEnabled"))){
			playerData.put("resetEnabled", false);
		}

		if(playerData.get("sound") == null || "".equals(playerData.get("sound"))){
			playerData.put("sound", true);
		}
		if(playerData.get("music") == null  || "".equals(playerData.get("music"))){
			playerData.put("music", true);
		}

		playerData.put("locale", getPlayerLanguage());

		// Runs after the defaults are set, because resetToIndex may parse passages, and
		// parseWayPoint unboxes "fastforward".
		checkForHungState();
		postDataLoaded();
		postStoryWasUpdated();
	}

	/**
	 * Rebuilds playerData from every TinyDB entry. Sequence keys are split on
	 * TinyDB.LIST_SEPARATOR into string lists, and startsWith also takes the A-suffixed part keys.
	 * "language" is left to getPlayerLanguage, "variables-" keys go into the variables map with
	 * the prefix removed, and other values are copied as stored.
	 */
	public void loadPlayerDataFromDB(){
		Log.d(TAG, "Load from tinyDB");

		playerData = new HashMap<String, Object>();
		TinyDB tinyDB = new TinyDB(context);
		Map<String, ?> hmap = tinyDB.getAll();
		HashMap<String, String> variables = new HashMap<String, String>();
		for (String key : hmap.keySet()) {
			if( key.startsWith("sequence-part1") ||
				key.startsWith("sequence-part2") ||
				key.startsWith("sequence-part3") ||
				key.equalsIgnoreCase("sequence")){
				playerData.put(key, new ArrayList<String>(Arrays.asList(TextUtils.split((String)hmap.get(key), TinyDB.LIST_SEPARATOR))));
			} else if(key.equalsIgnoreCase("language")) {
				continue;
			} else if(key.startsWith("variables-")){
				variables.put(key.replaceFirst(VARIABLES, ""), (String)hmap.get(key));
			} else {
				playerData.put(key, hmap.get(key));
			}
		}
		playerData.put("variables", variables);
		loadPlayerData();


		postDataLoaded();

	}

	/**
	 * Loads player data from the first "/playerData" item in the wearable data layer, falling back
	 * to TinyDB when there is none, and returns at once without a connected client. Keys with the
	 * "variables-" prefix become the variables map; the sequence asset, when present, is opened
	 * asynchronously and handed to loadPlayerData as an input stream.
	 */
	public void loadPlayerDataFromDataLayer(){
		Log.d(TAG, "Load from dataLayer");

		if(mGoogleApiClient == null || !mGoogleApiClient.isConnected()){
			Log.d(TAG, "loadPlayerDataFromDataLayer: apiClient not connected");
			return;
		}

		Log.d(TAG, "loadPlayerDataFromDataLayer: start");

		PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient);
		results.setResultCallback(new ResultCallback<DataItemBuffer>() {
			@Override
			public void onResult(DataItemBuffer dataItems) {
				Log.d(TAG, "loadPlayerDataFromDataLayer: onResult");
				boolean hasResults = false;
				for (int i = 0; i < dataItems.getCount(); i++) {
					if (dataItems.get(i).getUri().getPath().compareTo("/playerData") != 0) continue;

					Log.d(TAG, "loadPlayerDataFromDataLayer: found result: " + dataItems.get(i).getUri().toString());
					DataMapItem data = DataMapItem.fromDataItem(dataItems.get(i));
					DataMap datamap     = data.getDataMap();

					playerData = new HashMap<String, Object>();
					HashMap<String, String> variables = new HashMap<String, String>();

					for(String key : datamap.keySet()){
						if(key.startsWith(VARIABLES)){
							variables.put(key.replaceFirst(VARIABLES, ""), (String)datamap.get(key));
						} else {
							playerData.put(key, datamap.get(key));
						}
					}
					playerData.put("variables", variables);

					// Without an asset, loadPlayerData uses whatever sequence keys the data map
					// held, or starts an empty sequence.
					Asset asset = datamap.getAsset("sequence-asset");

					if( asset == null ) {
						loadPlayerData();
					} else {
						Wearable.DataApi.getFdForAsset(
								mGoogleApiClient, asset).setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>() {
							@Override
							public void onResult(DataApi.GetFdForAssetResult getFdForAssetResult) {
								if (getFdForAssetResult.getStatus().isSuccess()) {
									Log.d(TAG, "Loaded inputstream from asset");

									InputStream assetInputStream = getFdForAssetResult.getInputStream();

									playerData.put("sequence-asset-inputstream", assetInputStream);

									loadPlayerData();

								} else {
									// On failure only a log line is written; loadPlayerData is not
									// called.
									Log.d(TAG, "Failed to load sequence from asset");
								}
							}
						});
					}
					hasResults = true;
					break;
				}

				dataItems.release();

				if( hasResults == false ){
					loadPlayerDataFromDB();
				}
			}
		});
	}

	/**
	 * Returns the localized string with each literal backslash-n turned into a newline; the key
	 * must exist, since the looked-up value is dereferenced.
	 */
	public String lookUpWord(String word) {
		return ((String) localizedStrings.get(word)).replace("\\n", "\n");
	}
	/**
	 * Splits the script into passages. A line starting with ":: " opens the passage named by the
	 * rest of the line; lines before the first one and comment lines are ignored. A two-link
	 * choice line is registered as the next generated category and replaced in the line by
	 * "<<category lifelineN>>". Each line is then split so every non-variable macro becomes its
	 * own token.
	 */
	public void parse(List<String> arrayData){
		wayPoints = new HashMap<String, List<String>>();
		mCategoriesDict = new HashMap<String, List<Action>>();
		List<String> categories = new ArrayList<String>();
		Integer categoryCount = 0;
		String currentWaypoint = null;
		Timber.i("total lines..." + arrayData.size());
		for(int i = 0; i < arrayData.size(); i++){
			String line = arrayData.get(i);
			if(line.length() > 0) {
				// strip a leading byte order mark
				if (line.charAt(0) == 65279) {
					line = line.substring(1);
				}
			}

			// Needs more than three characters, so a ":: " header with no name opens no passage.
			if( line.length() > 3 && line.substring(0,3).equalsIgnoreCase(":: ") ){
				String identifier = line.substring(3);
				currentWaypoint = identifier;
				wayPoints.put(identifier, new ArrayList<String>());
			} else if( mRegexComment.matcher(line).find() ){
			} else {
				Matcher regexMatcher = mRegexChoice.matcher(line);
				if (regexMatcher.find()) {
					// Each link must hold "text|target"; Action gets the two halves, so a link
					// without "|" throws ArrayIndexOutOfBoundsException.
					String[] choice1 = regexMatcher.group(1).split("\\|");
					String[] choice2 = regexMatcher.group(2).split("\\|");
					// Ids depend only on the order of choice lines, so a script in another
					// language yields the same ids when its choices appear in the same order.
					String catId = "lifeline" + categoryCount;
					categoryCount++;
					List<Action> choices = new ArrayList<Action>();
					Action val1 = new Action(choice1[0], choice1[1], false);
					Action val2 = new Action(choice2[0], choice2[1], false);
					choices.add(val1);
					choices.add(val2);
					categories.add(catId);
					mCategoriesDict.put(catId, choices);
					line = line.replace(regexMatcher.group(), "<<category " + catId + ">>");
				}

				// For example "Hi <<set $x to 1>>there" becomes the tokens "Hi ", "<<set $x to
				// 1>>" and "there".
				String [] toks = line.replaceAll(mTokenRegex.pattern(), "\n$1\n").split("\n");

				if(currentWaypoint != null) {
					for( String el : toks){
						// Empty pieces are dropped, except that a line producing a single piece
						// keeps it, so a blank line stays as one empty token.
						if( toks.length ==1 || (el != null && el.length() > 0))
							wayPoints.get(currentWaypoint).add(el);
					}
				}
			}
		}

		mCategories = categories;
	}
	/**
	 * Delay 0 selects the default start delay in the three-argument overload.
	 */
	public List<LifeLineNotification> parseWayPoint(String identifier) {
		return parseWayPoint(identifier,0);
	}
	public List<LifeLineNotification> parseWayPoint(String identifier, double delay) {
		return parseWayPoint(identifier, delay, -1);
	}
	/**
	 * Turns a passage into timed messages. delay is in seconds and prev_firetime, when not -1,
	 * replaces the current clock as the base, so each message fires at base + delay * 1000 ms. The
	 * default start delay is 1.5 s, or 1.0 s in fast-forward, and Start always begins at 0.
	 * Conditionals, sets, silent sections, delays and links are handled along the way, and the
	 * first resulting message is tagged with identifier as its waypoint.
	 */
	public List<LifeLineNotification> parseWayPoint(String identifier, double delay, long prev_firetime) {
		if( delay == 0 && (boolean) playerData.get("fastforward") == true){
			delay = 1.0;
		}
		else if (delay == 0) {
			delay = 1.5;
		}

		if( identifier.equalsIgnoreCase("Start")) {
			delay = 0;
		}

		List<String> toks = getWayPoint(identifier);

		if(toks != null) {
			Timber.i("Here's the waypoints: " + Utils.join(toks, ", "));
		}

		if( toks == null) {
			Timber.e("Something terrible happened! " + identifier);
		}

		List<LifeLineNotification> messages = new ArrayList<LifeLineNotification>();
		// ifEval is the state of the current if block: null outside one, then TRUE, FALSE or DONE.
		// elseEval holds the enclosing block's state while a second if is open, which allows one
		// level of nesting.
		String ifEval = null;
		String elseEval = null;
		LifeLineNotification lifeLineNotification = null;
		boolean silence = false;

		for (String tok: toks) {
			Timber.d("Here's my line " + tok);
			if (tok.isEmpty())
				continue;

			// Control tokens are matched before the emission check, so they update the state even
			// inside a skipped branch. With $a = "1", the tokens "<<if $a is 1>>", "A",
			// "<<else>>", "B", "<<endif>>" set TRUE, emit A, move to DONE, skip B and end at null.
			String newEval = ifEval;
			if( mRegexComment.matcher(tok).find() ) {
				newEval = ifEval;
			} else if(mRegexIf.matcher(tok).find()){
				newEval = FALSE;
				Matcher regexMatcher = mRegexIf.matcher(tok);
				regexMatcher.matches();
				boolean eval = evalConditional(regexMatcher.group(1));

				// this is legal, must close endif before nesting in another if
				if( ifEval != null ){
					if( elseEval != null){
						Timber.e("ERROR!: if statements can only be nested one level deep!");
					}
					// An if inside an open block saves the outer state in elseEval; text then
					// needs both states to be null or TRUE, so a true inner if inside a false
					// outer branch still emits nothing.
					elseEval = ifEval;
					ifEval = null;
				}

				if( ifEval == null && eval ){
					newEval = TRUE;
				}

			} else if (mRegexElse.matcher(tok).find()){
				// else takes its branch only when no earlier branch matched (FALSE); after a taken
				// branch it moves to DONE, which skips until endif.
				if (ifEval != null && ifEval.equalsIgnoreCase(FALSE) ){
					newEval = TRUE;
				} else if (ifEval != null && ifEval.equalsIgnoreCase(TRUE) ) {
					newEval = DONE;
				} else {
					newEval = ifEval;
				}

			} else if (mRegexElseIf.matcher(tok).find()){
				Matcher regexMatcher = mRegexElseIf.matcher(tok);
				regexMatcher.matches();
				boolean eval =  evalConditional(  regexMatcher.group(1) );
				newEval = ifEval;
				if (ifEval != null && ifEval.equalsIgnoreCase(FALSE) && eval) {
					newEval = TRUE;
				} else if (ifEval != null && ifEval.equalsIgnoreCase(TRUE)  ) {
					newEval = DONE;
				}

			} else if (mRegexEndIf.matcher(tok).find()){
				// endif restores the enclosing state when nested, otherwise leaves the block.
				if( elseEval != null ){
					newEval = elseEval;
					elseEval = null;
				} else {
					newEval = null;
				}
			} else if ((ifEval == null || ifEval.equalsIgnoreCase(TRUE)) && ( elseEval == null || elseEval.equalsIgnoreCase(TRUE) )) {
				// Between <<silently>> and <<endsilently>> plain text is dropped, while sets,
				// links and categories still apply.
				if( tok.equalsIgnoreCase("<<silently>>") ){
					silence = true;
					newEval = ifEval;
				} else if( tok.equalsIgnoreCase("<<endsilently>>") ){
					silence = false;
					newEval = ifEval;
				} else {
					Matcher regexMatcher = mRegexCategory.matcher(tok);
					if (regexMatcher.find()) {
						regexMatcher = mRegexCategory.matcher(tok);
						regexMatcher.matches();
						// Attaches the choice to the latest notification created in this call and
						// appends the localized respond hint, so a category token must follow at
						// least one message or busy notice in the same passage.
						lifeLineNotification.category = regexMatcher.group(1);
						lifeLineNotification.alertBody += " " + getInstance(context).lookUpWord("story_respond");
					} else {
						regexMatcher = mRegexSet.matcher(tok);
						// Only a token that is entirely a <<set ...>> macro counts as a set.
						if (regexMatcher.matches()) {
							regexMatcher = mRegexSet.matcher(tok);
							regexMatcher.matches();
							evalSet(regexMatcher.group(1));
						} else {
							regexMatcher = mRegexLink.matcher(tok);
							if (regexMatcher.find()) {
								String[] toks2 = getArrayOfMatches(mRegexLink, tok);
								String link = toks2[1];
								// A link of the form "delay 2m|target" waits before continuing in
								// target; any other link jumps to the passage named by its whole
								// text.
								String[] delayString = link.split("\\|");
								if (delayString.length == 2) {
									String delayTiming = delayString[0];
									// Matches "delay <number><unit>" with unit s or m; "delay 2m"
									// gives ["delay 2m", "2", "m"] and a wait of 120 s.
									Pattern delayRegex = Pattern.compile("^delay (.+?)([m|s])$");
									String[] delayString2 = getArrayOfMatches(delayRegex, delayTiming);
									List<String> delayTiming2 = Arrays.asList(delayString2);

									if(delayTiming2.size() > 0) {
										Double delayTime = Double.parseDouble(delayTiming2.get(1));
										if( delayTiming2.size() > 2  && delayTiming2.get(2).equalsIgnoreCase("m") ){
											delayTime = delayTime * 60;
										}

										// A wait of 30 s or more adds a busy notice at the current
										// delay, before the wait is added; $inBridgeContent equal
										// to "1" chooses between the two localized variants.
										if( delayTime >= 30 ){
											Timber.d("[Taylor is busy] delay: " + delay);
											HashMap<String, String> tempVariables = (HashMap<String, String>) playerData.get("variables");
											String isAboardBridge = tempVariables.get("$inBridgeContent");
											if(isAboardBridge != null && isAboardBridge.equalsIgnoreCase("1")){
												if( prev_firetime != -1 ) {
													lifeLineNotification = new LifeLineNotification(lookUpWord("story_mel_is_busy"), prev_firetime + (delay * 1000));
												} else {
													lifeLineNotification = new LifeLineNotification(lookUpWord("story_mel_is_busy"), System.currentTimeMillis() + (delay * 1000));
												}
											} else {
												if( prev_firetime != -1 ) {
													lifeLineNotification = new LifeLineNotification(lookUpWord("story_taylor_is_busy"), prev_firetime + (delay * 1000));
												} else {
													lifeLineNotification = new LifeLineNotification(lookUpWord("story_taylor_is_busy"), System.currentTimeMillis() + (delay * 1000));
												}
											}
											messages.add(lifeLineNotification);
										}
										// In fast-forward any wait counts as 3 s.
										if(!((boolean) playerData.get("fastforward")) ) {
											delay = delay + delayTime;
										} else {
											delay = delay + 3;
										}
									}
									// The recursive call gets no prev_firetime, so the linked
									// passage is timed from the current clock plus the delay
									// reached so far; the delay here is not advanced by the
									// messages it produces.
									Timber.d("recursing " + delayString[1]);
									messages.addAll(parseWayPoint(delayString[1], delay));
								} else {
									Timber.d("recursing again " + toks2[1]);
									messages.addAll(parseWayPoint(toks2[1], delay));
								}
							} else if (silence == false && tok.length() > 0) {

								String message = tok;
								// Each "<<$name>>" insert is replaced by the variable's value;
								// getArrayOfMatches returns pairs of whole insert and name, walked
								// two at a time.
								if( getNumberOfRegexMatches(mRegexVariable, tok) > 0 ){
									String[] varTokens = getArrayOfMatches(mRegexVariable, message);
									for(int j=0;j< varTokens.length-1;j=j+2) {
										if( playerData.get("variables") != null ) {
											message = message.replace(varTokens[j], ((HashMap<String, String>) playerData.get("variables")).get(varTokens[j + 1]));
										} else {
											message = message.replace(varTokens[j], "0");
										}
									}
								}

								if( prev_firetime != -1 ) {
									lifeLineNotification = new LifeLineNotification(message, prev_firetime + (delay * 1000));
								} else {
									lifeLineNotification = new LifeLineNotification(message, System.currentTimeMillis() + (delay * 1000));
								}

								// The next message waits 1 s plus 4 s per 120 characters of this
								// one, with the length term tripled for the ja locale: 60
								// characters give 3 s, or 7 s in ja. Fast-forward uses a flat 1 s.
								if( !((boolean) playerData.get("fastforward")) ) {
									boolean isJapanese = playerData.get("locale") != null && playerData.get("locale").toString().equalsIgnoreCase("ja");
									delay = delay + 1.0 + (4.0 * ((double) message.length()/120.0)) * (isJapanese ? 3 : 1);
								} else {
									delay = delay + 1.0;
								}
								messages.add(lifeLineNotification);
							}
						}
					}
				}
			}
			ifEval = newEval;
		}

		// Tags the first message so indexOfWayPoint and resetToIndex can find where this passage
		// began.
		if( messages.size() > 0) {
			messages.get(0).waypoint = identifier;
		}

		return messages;
	}

	/**
	 * Marks data as loaded, posts DataLoaded to the bus on the main thread and runs the listeners
	 * directly on the calling thread.
	 */
	public void postDataLoaded(){
		mLoaded = true;
		Handler mainHandler = new Handler(context.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override

			public void run()
			{
				BusProvider.getInstance().post(new Action.DataLoaded());
			}
		});

		if( listeners != null && listeners.size() > 0 ){
			// Iterates a copy so a callback may call removeCallbackListener without disturbing the
			// loop.
			List<DataLoadedCallbackListener> listenersCopy = new ArrayList<DataLoadedCallbackListener>(listeners);
			for( DataLoadedCallbackListener callback :listenersCopy ) {
				callback.execute();
			}
		}
	}

	/**
	 * Posts StoryDataUpdated on the main thread, but only while a StoryActivity instance exists.
	 */
	public void postStoryWasUpdated(){
		if(StoryActivity.getInstance() == null){
			return;
		}

		Handler mainHandler = new Handler(context.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override

			public void run()
			{
				BusProvider.getInstance().post(new Action.StoryDataUpdated());
			}
		});
	}
	public void removeCallbackListener( DataLoadedCallbackListener l ){
		listeners.remove(l);
	}

	/**
	 * Days 2 and 3 rewind to their day-marker waypoint; if it has not fired yet, indexOfWayPoint
	 * gives -1 and resetToIndex does nothing. Other day numbers are ignored.
	 */
	public void resetToDay(int day){
		if (day == 1){
			resetToIndex(0);
		}
		else if (day == 2 ){
			resetToIndex(indexOfWayPoint("dawnofdaytwo"));
		}
		else if (day == 3){
			resetToIndex(indexOfWayPoint("dawnofdaythree"));
		}

	}

	/**
	 * Index 0 clears sequence and variables and replays Start. Other indexes must be below size -
	 * 1; higher ones change nothing beyond the cancellation. A category entry becomes the new end
	 * with its decision cleared and its snapshot restored, so the player chooses again. A waypoint
	 * entry is cut off and re-triggered as a decision, using the first later choice's snapshot.
	 * Any other entry only saves. A negative index, a waypoint not reached, changes nothing.
	 */
	public void resetToIndex(int rewindToIndex){
		if (rewindToIndex < 0) {
			return;
		}
		cancelAllNotifications();

		List<LifeLineNotification> seq = getSequence();
		String waypointToTrigger = null;
		if( rewindToIndex == 0){
			if( seq != null ){
				// Clears the list in place, which also empties the playerData "sequence" entry
				// when both refer to the same list.
				getSequence().clear();
				if(playerData != null && playerData.get("variables") != null ){
					((HashMap<String, String>) playerData.get("variables")).clear();
				}
			}

			// With the sequence empty, triggerWayPoint skips the decision checks, then schedules
			// and saves Start.
			triggerWayPoint("Start");
		} else if(rewindToIndex < seq.size()-1){

			if(seq.get(rewindToIndex).category != null && !seq.get(rewindToIndex).category.isEmpty() ){
				seq.get(rewindToIndex).decision = null;
				// mSequence becomes a view of the old list; entries appended later go through this
				// view into the backing list.
				mSequence = seq.subList(0, rewindToIndex+1);

				playerData.remove("variables");
				playerData.put("variables", new HashMap<String, String>(seq.get(rewindToIndex).currentVariables));
			} else if(seq.get(rewindToIndex).waypoint != null ) {
				// need to loop till we find next choice to get good variables
				for (int i = rewindToIndex; i < seq.size(); i++) {
					if (seq.get(i).category != null && !seq.get(i).category.isEmpty()) {
						playerData.remove("variables");
						playerData.put("variables", new HashMap<String, String>(seq.get(i).currentVariables));
						break;
					}
				}
				waypointToTrigger = seq.get(rewindToIndex).waypoint;
				// The waypoint entry itself is cut off; replaying it as a decision records the
				// decision on the new last entry and reparses from there.
				mSequence = seq.subList(0, rewindToIndex);
			}
			playerData.put("sequence", mSequence);

			savePlayerData();

			if(waypointToTrigger != null){
				triggerWayPoint(waypointToTrigger, true, false);
			}
		}
	}
	/**
	 * Serializes each entry with Gson and stores the progress. With a connected data-layer client
	 * it puts one "/playerData" item holding all entries as a byte asset plus settings, locale and
	 * "variables-" keys; otherwise it writes the sequence to TinyDB as three part lists, along
	 * with settings, request codes and variables. Settings, locale and request codes are then
	 * written to TinyDB in both cases.
	 */
	public void savePlayerData(){

		List<String> part1 = new ArrayList<String>();
		List<String> part2 = new ArrayList<String>();
		List<String> part3 = new ArrayList<String>();

		List<String> saveArray = new ArrayList<String>();

		Gson gson = new Gson();

		int n_parts = mSequence.size();
		int i = 0;
		for( LifeLineNotification msg : mSequence ) {
			// Splits into thirds by integer division: for 7 entries, 7/3 = 2 and 7*2/3 = 4, so
			// part1 gets indices 0-1, part2 2-3 and part3 4-6.
			if( i < n_parts/3 ) {
				part1.add(gson.toJson(msg));
			} else if( i < n_parts * 2/3 ) {
				part2.add(gson.toJson(msg));
			} else {
				part3.add(gson.toJson(msg));
			}
			saveArray.add(gson.toJson(msg));
			++i;
		}


		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

			Log.d(TAG, "Saving to wearable data layer");

			PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/playerData");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream oos = null;
			oos = new DataOutputStream(baos);

			// Matches the readUTF loop in loadPlayerData. writeUTF rejects a string over 65535
			// encoded bytes with an IOException, which is logged, and that entry is left out.
			for( String msg : saveArray) {
				try {
					oos.writeUTF(msg);
				} catch (IOException e) {
					Log.d(TAG, "Failed to write byte array");
				}
			}

			Asset asset = Asset.createFromBytes(baos.toByteArray());
			putDataMapRequest.getDataMap().putAsset("sequence-asset", asset);

			// save all the player data
			for (String key : playerData.keySet()) {
				// Skips the sequence keys, variables and request codes, which are written
				// separately or not at all; locale is stored as a string here.
				if(key.contains("sequence") || key.equalsIgnoreCase("variables") || key.equalsIgnoreCase("locale") || key.equalsIgnoreCase(LIST_OF_INTENTS) || key.equalsIgnoreCase("language")){
					if( key.equalsIgnoreCase("locale") ) {
						putDataMapRequest.getDataMap().putString(key, (String)playerData.get(key));
					}
					continue;
				}

				if (playerData.get(key) instanceof Boolean) {
					putDataMapRequest.getDataMap().putBoolean(key, (boolean) playerData.get(key));
				}

				if (playerData.get(key) instanceof String) {
					putDataMapRequest.getDataMap().putString(key, (String) playerData.get(key));
				}
			}

			HashMap<String, String> variables = (HashMap<String, String>) playerData.get("variables");
			for(String key: variables.keySet()){
				putDataMapRequest.getDataMap().putString(VARIABLES + key, variables.get(key));
			}


			PutDataRequest request = putDataMapRequest.asPutDataRequest();
			PendingResult<DataApi.DataItemResult> pendingresult = Wearable.DataApi.putDataItem(mGoogleApiClient, request);
			pendingresult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
				@Override
				public void onResult(DataApi.DataItemResult dataItemResult) {
					Log.d(TAG, "Data API: finished");
					if(!dataItemResult.getStatus().isSuccess()){
						Log.d(TAG, "Data API: failed: " + dataItemResult.getStatus().getStatusMessage() + " (" + dataItemResult.getStatus().getStatusCode() + ")");
					}
				}
			});
		}
		else {

			Log.d(TAG, "Saving to tinyDB");

			TinyDB tinyDB = new TinyDB(context);
			tinyDB.putListString("sequence-part1A", part1);
			tinyDB.putListString("sequence-part2A", part2);
			tinyDB.putListString("sequence-part3A", part3);

			for (String key : playerData.keySet()) {
				if(key.contains("sequence") || key.equalsIgnoreCase("variables") || key.equalsIgnoreCase("locale") || key.equalsIgnoreCase(LIST_OF_INTENTS) ){
					if( key.equalsIgnoreCase("locale") ) {
						tinyDB.putString(key, (String)playerData.get(key));
					} else if( key.equalsIgnoreCase(LIST_OF_INTENTS) ) {
						if(!(playerData.get(LIST_OF_INTENTS) instanceof List )){
							playerData.put(LIST_OF_INTENTS, new ArrayList<Integer>());
						}
						tinyDB.putListInt(LIST_OF_INTENTS, (List<Integer>) playerData.get(LIST_OF_INTENTS));
					}
					continue;
				}

				if (playerData.get(key) instanceof Boolean) {
					tinyDB.putBoolean(key, (boolean) playerData.get(key));
				}

				if (playerData.get(key) instanceof String) {
					tinyDB.putString(key, (String) playerData.get(key));
				}
			}

			HashMap<String, String> variables = (HashMap<String, String>) playerData.get("variables");
			// Old "variables-" keys are removed first so variables no longer in the map don't
			// reappear on the next load.
			for (String key : tinyDB.getAll().keySet()) {
				if (key.startsWith(VARIABLES)) {
					tinyDB.remove(key);
				}
			}
			for(String key: variables.keySet()){
				tinyDB.putString(VARIABLES + key, variables.get(key));
			}
		}

		// save to tinyDB either way
		{
			TinyDB tinyDB = new TinyDB(context);

			// save all the player data
			for (String key : playerData.keySet()) {
				if (key.contains("sequence") || key.equalsIgnoreCase("variables") ) {
					continue;
				}

				// Both "locale" and "language" keys are stored under "locale".
				if (key.equalsIgnoreCase("locale") || key.equalsIgnoreCase("language")) {
					tinyDB.putString("locale", (String) playerData.get(key));
					continue;
				}

				if (key.equalsIgnoreCase(LIST_OF_INTENTS)) {
					if (!(playerData.get(LIST_OF_INTENTS) instanceof List)) {
						playerData.put(LIST_OF_INTENTS, new ArrayList<Integer>());
					}
					tinyDB.putListInt(LIST_OF_INTENTS, (List<Integer>) playerData.get(LIST_OF_INTENTS));
					continue;
				}


				if (playerData.get(key) instanceof Boolean) {
					tinyDB.putBoolean(key, (boolean) playerData.get(key));
				}

				if (playerData.get(key) instanceof String) {
					tinyDB.putString(key, (String) playerData.get(key));
				}
			}
		}

		postStoryWasUpdated();
	}

	/**
	 * Persists the choice and clears the cache so the next getPlayerLanguage reads it back.
	 */
	public void savePlayerLanguage(String locale){
		TinyDB tinyDB = new TinyDB(context);
		tinyDB.putString("language", locale);
		mLocale = null;
	}


	/**
	 * Sends the full list to the wearable, then sets an RTC alarm for each entry except CHOICE and
	 * GAMEOVER ones. Each alarm broadcasts to NotificationScheduler with the text, title, wear
	 * text, category and a notification id: reminder texts get 404, others a running count from 1.
	 * A fresh request code becomes the intent action so each PendingIntent is distinct, and the
	 * codes are recorded for cancellation. Any exception ends scheduling silently.
	 */
	public void scheduleNotifications(Action.StoryDataNotificationEvent event){
		try {
			List<LifeLineNotification> msgs = event.lifeLineNotifications;

			sendMessagesToWear(event.lifeLineNotifications);

			int index = 0;
			for( LifeLineNotification msg : msgs ) {

				if( msg.alertBody.equals("CHOICE") ){
					continue;
				}

				if( msg.alertBody.equalsIgnoreCase(GAMEOVER) ){
					continue;
				}

				++index;

				Intent notificationIntent = new Intent(context, NotificationScheduler.class);
				notificationIntent.putExtra("message", msg.alertBody);
				notificationIntent.putExtra("title", context.getString(com.telvator.lifeline.R.string.taylor));
				notificationIntent.putExtra("wearBody", msg.wearBody);

				if( msg.alertBody.equalsIgnoreCase(lookUpWord("story_taylor_is_waiting_for_you")) ||
						msg.alertBody.equalsIgnoreCase(lookUpWord("story_restart_the_story")) ) {
					notificationIntent.putExtra("id", 404);
				} else {
					notificationIntent.putExtra("id", index);
				}
				int requestCode = getAlarmInt();
				notificationIntent.setAction("" + requestCode);

				notificationIntent.putExtra("identifier", msg.category);
				// FLAG_UPDATE_CURRENT refreshes the extras when getAlarmInt reuses a code after
				// wrapping.
				int flags = (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
						0, notificationIntent, flags);
				pendingAlarmRequestCodes.add(requestCode);
				Timber.i("Message: " + msg.alertBody + "Time: " + msg.firetime);

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						alarmManager.set(AlarmManager.RTC, msg.firetime, pendingIntent);
					} catch (SecurityException e) {
						Timber.i("Security Exception setting alarm: " + e.getMessage());
					}

				} else {
					alarmManager.set(AlarmManager.RTC, msg.firetime, pendingIntent);
				}
			}

			// Stores the live list, so later additions and clears show up under this key.
			playerData.put(LIST_OF_INTENTS, pendingAlarmRequestCodes);
		} catch(Exception e){

		}
	}

	/**
	 * The whole list is sent as JSON inside the message path, after "/storyUpdate/".
	 */
	public void sendMessagesToWear(List<LifeLineNotification> messages){
		Gson gson = new Gson();
		sendNotificationToWear("/storyUpdate/" + gson.toJson(messages));
	}

	/**
	 * Sends message as the path of a wearable message with no payload to mWearNodeID, only when at
	 * least one node is connected; the node lookup and the send are asynchronous.
	 */
	public void sendNotificationToWear(final String message) {

		if( mGoogleApiClient == null ) {
			Log.d(TAG, "Unable to send notification to wear");
			return;
		}

		Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
				.setResultCallback(
						new ResultCallback<NodeApi.GetConnectedNodesResult>() {
							@Override
							public void onResult(NodeApi.GetConnectedNodesResult nodes) {
								boolean deviceFound = false;

								if (nodes.getNodes().size() > 0) {
									deviceFound = true;
								}

								if (deviceFound) {

									Wearable.MessageApi.sendMessage(
											mGoogleApiClient, mWearNodeID, message, null);
								}
							}
						}
				);
	}

	public void setDataCallbackListener( DataLoadedCallbackListener l ){
		listeners.add(l);
	}

	/**
	 * Each of these setters stores its value and saves at once, and the save also posts
	 * StoryDataUpdated.
	 */
	public void setFastForwardEnabled( boolean val ) {
		playerData.put("fastForwardEnabled", val);
		savePlayerData();
	}

	public void setFastState( boolean state) {
		playerData.put("fastforward", state);
		savePlayerData();
	}

    public void setInboxStyleNotifications( boolean val ) {
        playerData.put("inboxStyleNotifications", val);
        savePlayerData();
    }

	/**
	 * Does nothing when locale is already current; otherwise records it in playerData and TinyDB
	 * and rebuilds the story text through changeLanguage. getPlayerLocale must not return null
	 * here, so this needs loaded player data.
	 */
	public void setLanguage( String locale) {
		if( getPlayerLocale().equals(locale) ){
			return;
		}
		playerData.put("locale", locale);
		savePlayerLanguage(locale);
		changeLanguage(locale);
	}
	public void setMusicState( boolean state) {
		playerData.put("music", state);
		savePlayerData();
	}
	public void setRewindEnabled( boolean val ) {
		playerData.put("resetEnabled", val);
		savePlayerData();
	}
	public void setSoundState( boolean state) {
		playerData.put("sound", state);
		savePlayerData();
	}

	/**
	 * Builds and connects the data-layer client. On connection it locates the wearable node and
	 * loads from the data layer, which falls back to TinyDB; on failure it loads from TinyDB
	 * directly, and a suspension only logs. connect returns at once, so loading happens in these
	 * callbacks.
	 */
	public void setupDataLayer(){



		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						Log.d(TAG, "onConnected: " + connectionHint);
						findWearNode();
						loadPlayerDataFromDataLayer();
					}
					@Override
					public void onConnectionSuspended(int cause) {
						Log.d(TAG, "onConnectionSuspended: " + cause);
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						Log.d(TAG, "onConnectionFailed: " + result);


						loadPlayerDataFromDB();
					}
				})
				.addApi(Wearable.API)
				.build();

		mGoogleApiClient.connect();

	}
	/**
	 * Rebuilds the ending for the extra content: drops entries still scheduled in the future from
	 * the end, stopping at the first past one and never removing index 0, then drops a trailing
	 * GAMEOVER, and replays optIn_extra or Start_extra as a decision. The sequence must not be
	 * empty.
	 */
	public void startUpsellContent( boolean optInToStay ) {

		// Remove everything scheduled in the future
		for(int i=mSequence.size()-1;i>0;--i){
			if(mSequence.get(i).firetime > System.currentTimeMillis() ) {
				mSequence.remove(i);
			} else {
				break;
			}
		}

		if(mSequence.get(mSequence.size()-1).alertBody.equalsIgnoreCase(GAMEOVER)){
			mSequence.remove(mSequence.size()-1);
		}

		if( optInToStay ){
			// trigger the opt in path
			triggerWayPoint("optIn_extra", true, false);
		} else {
			// take the other path
			triggerWayPoint("Start_extra", true, false);
		}

	}
	/**
	 * A plain player choice: validated against the last entry's category and scheduled normally.
	 */
	public boolean triggerWayPoint(String identifier){
		return triggerWayPoint(identifier, false, false );
	}
	public boolean triggerWayPoint(String identifier, boolean isDecision, boolean silent){
		return triggerWayPoint(identifier, isDecision, silent, -1);
	}
	/**
	 * Records identifier as the decision on the last entry, parses that passage and appends its
	 * messages. Unless isDecision is set, identifier must be one of the two choices of the last
	 * entry's category, ignoring case, or it returns false with only alarms and notifications
	 * cancelled. silent gives every new entry firetime 0 and skips scheduling and saving;
	 * prev_firetime anchors timing as in parseWayPoint. Every other case returns true, including a
	 * passage with no messages.
	 */
	public boolean triggerWayPoint(String identifier, boolean isDecision, boolean silent, long prev_firetime){
		cancelAllAlarms();
		cancelAllNotifications();
		if(getSequence().size() > 0) {
			LifeLineNotification lastNotification = getSequence().get(getSequence().size()-1);

			if(mCategoriesDict == null) {
				Timber.e("SOMETHING REAL BAD HAPPENED (mCategoriesDict is null): waypoint = " +  identifier);
				return false;
			}
			List<Action> choices = mCategoriesDict.get(lastNotification.category);

			if(!isDecision && choices == null){
				Timber.e("SOMETHING REAL BAD HAPPENED (unable to find validActions): waypoint = " +  identifier);
				return false;
			}

			// choices is non-null here whenever isDecision is false, since that case returned
			// above.
			if(    !isDecision
					&& !identifier.equalsIgnoreCase(choices.get(0).identifier)
					&& !identifier.equalsIgnoreCase(choices.get(1).identifier) ){
				Timber.e("SOMETHING REAL BAD HAPPENED: waypoint = " +  identifier);
				return false;
			}

			lastNotification.decision = identifier;
		}

		Timber.d("waypoint: " + identifier);

		List<LifeLineNotification> sequence;
		if(prev_firetime != -1) {
			sequence = parseWayPoint(identifier, 0, prev_firetime);
		} else {
			sequence = parseWayPoint(identifier);
		}

		if(!silent) {
			cancelAllNotifications();
		}

		if( sequence != null && sequence.size() > 0 ) {

			LifeLineNotification finalNotification = sequence.get(sequence.size()-1);
			List<LifeLineNotification> parsedSequence = new ArrayList<LifeLineNotification>();
			for (LifeLineNotification notification : sequence) {
				Timber.i("Scheduling notifications time: " + notification.firetime + " message: " + notification.alertBody);
				parsedSequence.add(notification);

				// Firetime 0 puts silent entries in the past, so indexOfWayPoint and
				// changeLanguage treat them as already delivered.
				if(silent){
					notification.firetime = 0;
				}

				// Each category message gets a snapshot of the variables and is followed by a
				// CHOICE entry with its own snapshot; resetToIndex restores these snapshots when
				// rewinding.
				if (notification.category != null) {
					notification.currentVariables = new HashMap<String, String>(((HashMap<String, String>) playerData.get("variables")));
					String category = notification.category;
					mSequence.add(notification);
					// The CHOICE follows after 1 s plus 4 s per 120 characters, truncated to whole
					// seconds: a 90-character message gives 1 + 3 = 4 s. Fast-forward uses 1 s.
					long deltaTime = 1;
					if(!((boolean) playerData.get("fastforward")) ) {
						deltaTime = 1 + (long) (4.0 * ((double) notification.alertBody.length() / 120.0));
					}

					LifeLineNotification newChoice;

					if(silent){
						newChoice = new LifeLineNotification("CHOICE",  0);
					} else{
						newChoice = new LifeLineNotification("CHOICE",  notification.firetime + (deltaTime * 1000));
					}
					newChoice.category = category;
					newChoice.updateChoices(context);
					newChoice.currentVariables = new HashMap<String, String>(((HashMap<String, String>) playerData.get("variables")));
					mSequence.add(newChoice);
					parsedSequence.add(newChoice);
				} else {
					if(silent){
						notification.firetime = 0;
					}
					mSequence.add(notification);
				}
			}
			postStoryWasUpdated();

			String message;
			// Reminders come one hour, one day and two days after the final parsed message; the
			// values are seconds, scaled to milliseconds below.
			long[] times = {3600, 86400, 172800};
			// Reminders are added only when the passage ends on a choice or GAMEOVER; GAMEOVER
			// gets the restart text, a choice the waiting text in one of two variants chosen by
			// $inBridgeContent.
			if( finalNotification != null && (finalNotification.category != null || finalNotification.alertBody.equalsIgnoreCase(GAMEOVER) ) ) {

				if( finalNotification.alertBody.equalsIgnoreCase(GAMEOVER) ){
					message = lookUpWord("story_restart_the_story");
				} else {
					String isAboardBridge = ((HashMap<String, String>) playerData.get("variables")).get("$inBridgeContent");
					if(isAboardBridge != null && isAboardBridge.equalsIgnoreCase("1")){
						message = lookUpWord("story_mel_is_waiting_for_you");
					} else {
						message = lookUpWord("story_taylor_is_waiting_for_you");
					}
				}

				for(int i = 0; i < times.length; ++i) {
					Timber.i("Scheduling notifications time: " + times[i] + " message: " + message);
					LifeLineNotification reminder;
					if(silent){
						reminder = new LifeLineNotification(message, 0);
					} else {
						reminder = new LifeLineNotification(message, finalNotification.firetime + (times[i] * 1000));
					}
					reminder.wearBody = message;
					// Reminders are scheduled but never appended to mSequence.
					if(!silent) {
						parsedSequence.add(reminder);
					}
				}
			}

			if(!silent) {
				scheduleNotifications(new Action.StoryDataNotificationEvent(parsedSequence));
			}
		}

		if(!silent) {
			savePlayerData();
		}
		return true;
	}
}
