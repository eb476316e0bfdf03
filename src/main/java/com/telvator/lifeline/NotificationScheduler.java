/*
 * Handles broadcasts whose action string decides the work. An action that reads as a number
 * delivers a story message, an action containing "dismissed:" clears the recent-message list, and
 * any other action is passed to the story data as a waypoint, deferred until the data has loaded
 * if needed. While the app is not visible, a message becomes a notification drawn with custom
 * RemoteViews. A stored preference chooses between one stacked notification showing up to four
 * recent lines and a separate grouped notification per message. Messages containing the story's
 * respond word get two choice buttons that broadcast back to this receiver, and each posted
 * message is also forwarded to the wearable.
 */
package com.telvator.lifeline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.telvator.lifeline.data.Action;
import com.telvator.lifeline.data.DataLoadedCallbackListener;
import com.telvator.lifeline.data.StoryData;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class NotificationScheduler extends BroadcastReceiver {

    /**
     * Groups the per-message notifications of the non-stacked mode so they bundle together.
     */
    static final String GROUP_KEY_TAYLOR = "group_taylor_communications";
    /**
     * Reassigned on each onReceive to the list held by the story data, so adds and clears here
     * change that shared list.
     */
    List<NotificationUpdateObject> currentNotifications;

    final String Digits = "(\\p{Digit}+)";
    final String HexDigits = "(\\p{XDigit}+)";
    // an exponent is 'e' or 'E' followed by an optionally
    // signed decimal integer.
    final String Exp = "[eE][+-]?"+Digits;
    /**
     * Matches a whole action string that is a decimal or hexadecimal number, with optional sign,
     * exponent, NaN or Infinity, type suffix and surrounding control or space characters. For
     * example, "12" and "3.5e2" match but "dismissed:4" does not. A match marks the intent as a
     * message delivery.
     */
    final String fpRegex = ("[\\x00-\\x20]*"+  // Optional leading "whitespace"
            "[+-]?" + // Optional sign character
            "(NaN|" + // "NaN" string
            "Infinity|" + // "Infinity" string

            // A decimal floating-point string representing a finite positive
            // number without a leading sign has at most five basic pieces:
            // Digits . Digits ExponentPart FloatTypeSuffix
            //
            // Integer-only strings are accepted as well, so the two
            // sub-patterns below are simplified.

            // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
            "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

            // . Digits ExponentPart_opt FloatTypeSuffix_opt
            "(\\.("+Digits+")("+Exp+")?)|"+

            // Hexadecimal strings
            "((" +
            // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
            "(0[xX]" + HexDigits + "(\\.)?)|" +

            // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
            "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" +

            ")[pP][+-]?" + Digits + "))" +
            "[fFdD]?))" +
            "[\\x00-\\x20]*");// Optional trailing "whitespace"

    /**
     * Chooses the plain icon on Lollipop and later and the colored icon before that.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_icon : R.drawable.notification_icon_with_color;
    }

    @Override
    public void onReceive(final Context fContext, final Intent fIntent) {


        currentNotifications = StoryData.getInstance(fContext).getCurrentNotifications();


        TinyDB tinydb = new TinyDB(fContext);
        // The preference defaults to true, which selects the stacked single-notification layout.
        Boolean triggerInboxStyle = tinydb.getBoolean("inboxStyleNotifications", true);

        // Message delivery: the action string is numeric and the extras carry the text.
        if(Pattern.matches(fpRegex, fIntent.getAction())) {

            String contents = fIntent.getStringExtra("message");
            String category = fIntent.getStringExtra("identifier");
            String title = fIntent.getStringExtra("title");
            String wearBody = fIntent.getStringExtra("wearBody");
            // The id defaults to 0 when the extra is missing.
            int notifID = fIntent.getIntExtra("id", 0);

            // Without a wear body, a generic incoming-communication phrase from the story strings
            // is sent to the wearable.
            if (wearBody == null) {
                wearBody = StoryData.getInstance(fContext).lookUpWord("story_incoming_communication");
            }

            // An empty message posts nothing, sends nothing to the wearable and leaves the list
            // unchanged.
            if (contents == null || contents.isEmpty()) {
                return;
            }

            // While an activity is visible, no notification is posted and nothing goes to the
            // wearable. Clearing the list means the next stacked notification starts with a single
            // line.
            if (LifeLineApplication.isActivityVisible()) {
                currentNotifications.clear();
            } else {


                if (triggerInboxStyle) {
                    Notification notification = null;
                    PendingIntent notifyPendingIntent = null;
                    PendingIntent resultPendingIntent = null;
                    PendingIntent choicePendingIntent1 = null;
                    PendingIntent choicePendingIntent2 = null;
                    // Choices are indexed only when the contents contain the respond word, and
                    // that case reads elements 0 and 1, so the story must supply at least two
                    // choices.
                    List<Action> actions = StoryData.getInstance(fContext).getChoices(category);


                    if (contents.contains(StoryData.getInstance(fContext).lookUpWord("story_respond"))) {
                        Intent choiceIntent1 = new Intent(fContext, NotificationScheduler.class);
                        // The choice identifier becomes the broadcast action, so a non-numeric
                        // identifier comes back through the waypoint branch when tapped.
                        choiceIntent1.setAction(actions.get(0).identifier);

                        // Both choice broadcasts use request code 0, and they stay separate
                        // PendingIntents because their actions differ.
                        choicePendingIntent1 = PendingIntent.getBroadcast(fContext, 0, choiceIntent1, PendingIntent.FLAG_IMMUTABLE);
                        Intent choiceIntent2 = new Intent(fContext, NotificationScheduler.class);
                        choiceIntent2.setAction(actions.get(1).identifier);
                        choicePendingIntent2 = PendingIntent.getBroadcast(fContext, 0, choiceIntent2, PendingIntent.FLAG_IMMUTABLE);
                    }

                    Intent mainIntent = new Intent(fContext, SplashActivity.class);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(fContext);
                    stackBuilder.addParentStack(SplashActivity.class);
                    stackBuilder.addNextIntent(mainIntent);
                    // FLAG_CANCEL_CURRENT replaces any earlier content intent that used request
                    // code 0.
                    resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    Intent notifyIntent = new Intent(fContext, NotificationScheduler.class);
                    // The id rides in the action, and any action containing "dismissed:" clears
                    // the recent list further down.
                    notifyIntent.setAction("dismissed:" + notifID);
                    notifyPendingIntent = PendingIntent.getBroadcast(fContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

                    RemoteViews expandedView = new RemoteViews(fContext.getPackageName(),
                            R.layout.notification_action_layout);

                    NotificationCompat.Builder builder;
                    // setNumber counts the stored messages plus the one being added now; with two
                    // stored messages it shows 3.
                    builder = new NotificationCompat.Builder(fContext)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                                    .setDeleteIntent(notifyPendingIntent)
                                    .setStyle(new NotificationCompat.BigTextStyle())
                                    .setColor(Color.parseColor("#5AA1BB"))
                            .setContentText(contents)
                            .setNumber(currentNotifications.size() + 1)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setLocalOnly(true)
                            .setContentIntent(resultPendingIntent);


                    // On Android 8 and later the notification is attached to the channel id
                    // "default".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("default");
                    }

                    notification = builder.build();

                    // Takes the text color from the NotificationText style, falls back to black,
                    // and recycles the TypedArray right away.
                    TypedArray a = fContext.obtainStyledAttributes(R.style.NotificationText, new int[] { android.R.attr.textColor });
                    int textColor = a.getColor(0, Color.BLACK);
                    a.recycle();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The custom expanded layout replaces the big-text view. It is still empty
                        // at this point, but it is filled in through the same object before
                        // notify, so those later changes are posted.
                        notification.bigContentView = expandedView;
                    }

                    RemoteViews smallContentView = new RemoteViews(fContext.getPackageName(),
                            R.layout.notification_action_layout);
                    // The collapsed view uses the same layout as the expanded one but shows only
                    // the small text line.
                    smallContentView.setImageViewResource(R.id.nfImage, R.drawable.notification_icon_with_color);
                    HashMap<String, String> vars = (HashMap<String, String>) StoryData.getInstance(fContext).playerData.get("variables");
                    // A value of "1" in this story variable selects the alternate title string,
                    // and any other value or a missing one selects the default title.
                    String character = vars.get("$inBridgeContent");
                    if (character != null && character.equalsIgnoreCase("1")) {
                        smallContentView.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.mel));
                    }else{
                        smallContentView.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.taylor));
                    }

                    contents=contents.trim();
                    // Only text wrapped entirely in <green>…</green> is drawn green with the tags
                    // removed. For example, "<green>hi</green>" shows "hi" in green, while "a
                    // <green>b</green>" keeps its tags and the theme color.
                    if (!contents.startsWith("<green>") || !contents.endsWith("</green>")){
                        smallContentView.setTextColor(R.id.notificationSmallText,textColor);
                        smallContentView.setTextViewText(R.id.notificationSmallText, contents);
                    }else{
                        String plainContents=contents.replace("<green>","").replace("</green>","");
                        smallContentView.setTextColor(R.id.notificationSmallText, Color.rgb(117, 251, 21));
                        smallContentView.setTextViewText(R.id.notificationSmallText, plainContents);
                    }
                    smallContentView.setViewVisibility(R.id.notificationSmallText,View.VISIBLE);
                    notification.contentView = smallContentView;

                    expandedView.setImageViewResource(R.id.nfImage, R.drawable.notification_icon_with_color);

                    if (character != null && character.equalsIgnoreCase("1")) {
                        expandedView.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.mel));
                    }else{
                        expandedView.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.taylor));
                    }

                    // The respond word is stripped before storing so stacked lines show only the
                    // message; green tags stay and are handled line by line below.
                    currentNotifications.add(new NotificationUpdateObject(contents.replace(StoryData.getInstance(fContext).lookUpWord("story_respond"), ""), notifID));

                    // Four text slots, filled in list order from oldest to newest.
                    int[] avail = new int[]{R.id.notificationText, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4};
                    int count = 0;
                    // Only the oldest entry is dropped, so the list stays at four or fewer only if
                    // it held at most four before this add.
                    if (currentNotifications.size() > 4) {
                        currentNotifications.remove(0);
                    }
                    for (NotificationUpdateObject updateObject : currentNotifications) {
                        // Entries past the fourth get no slot.
                        if (count < 4) {
                            updateObject.message=updateObject.message.trim();
                            if (!updateObject.message.startsWith("<green>") || !updateObject.message.endsWith("</green>")){
                                expandedView.setTextColor(avail[count],textColor);
                                expandedView.setTextViewText(avail[count], updateObject.message);
                            }else{
                                String plainMessage=updateObject.message.replace("<green>","").replace("</green>","");
                                int green = Color.rgb(117, 251, 21);

                                expandedView.setTextColor(avail[count], green);
                                expandedView.setTextViewText(avail[count], plainMessage);
                            }
                            expandedView.setViewVisibility(avail[count], View.VISIBLE);
                        }
                        count++;
                    }

                    if (contents.contains(StoryData.getInstance(fContext).lookUpWord("story_respond"))) {

                        // With four lines showing, the first slot, which holds the oldest line, is
                        // hidden to make room for the choice buttons.
                        if (currentNotifications.size() > 3){
                            expandedView.setViewVisibility(R.id.notificationText,View.GONE);
                        }

                        expandedView.setViewVisibility(R.id.choices, View.VISIBLE);
                        expandedView.setTextViewText(R.id.choiceOne, actions.get(0).title);
                        expandedView.setOnClickPendingIntent(R.id.choiceOne, choicePendingIntent1);
                        expandedView.setTextViewText(R.id.choiceTwo, actions.get(1).title);
                        expandedView.setOnClickPendingIntent(R.id.choiceTwo, choicePendingIntent2);

                        expandedView.setViewVisibility(R.id.action_divider, View.VISIBLE);
                    }
                    NotificationManager notificationManager = (NotificationManager) fContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id 0 makes each stacked notification replace the previous one
                    // instead of adding another.
                    notificationManager.notify(0, notification);
                } else {

                    PendingIntent notifyPendingIntent = null;
                    Notification notification = null;
                    PendingIntent resultPendingIntent = null;

                    Intent notifyIntent = new Intent(fContext, NotificationScheduler.class);
                    notifyIntent.setAction("dismissed:"+ notifID);
                    notifyPendingIntent = PendingIntent.getBroadcast(fContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

                    Intent mainIntent = new Intent(fContext, SplashActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(fContext);
                    stackBuilder.addParentStack(SplashActivity.class);
                    stackBuilder.addNextIntent(mainIntent);
                    // Unlike the stacked path, FLAG_UPDATE_CURRENT keeps any existing content
                    // PendingIntent and updates its extras.
                    resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    List<Action> actions = StoryData.getInstance(fContext).getChoices(category);
                    PendingIntent choicePendingIntent1 = null;
                    PendingIntent choicePendingIntent2 = null ;

                    // Same two-button setup as the stacked path, with the same need for at least
                    // two choices.
                    if (contents.contains(StoryData.getInstance(fContext).lookUpWord("story_respond"))) {

                        Intent choiceIntent1 = new Intent(fContext, NotificationScheduler.class);
                        choiceIntent1.setAction(actions.get(0).identifier);
                        choicePendingIntent1 = PendingIntent.getBroadcast(fContext, 0, choiceIntent1, PendingIntent.FLAG_IMMUTABLE);

                        Intent choiceIntent2 = new Intent(fContext, NotificationScheduler.class);
                        choiceIntent2.setAction(actions.get(1).identifier);
                        choicePendingIntent2 = PendingIntent.getBroadcast(fContext, 0, choiceIntent2, PendingIntent.FLAG_IMMUTABLE);
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(fContext)
                            .setSmallIcon(R.drawable.notification_icon)
                                    .setAutoCancel(true)
                                    .setContentTitle(title)
                                    .setDeleteIntent(notifyPendingIntent)
                                    .setColor(Color.parseColor("#5AA1BB"))
                                    .setContentText(contents)
                                    .setLocalOnly(true)
                                    .setGroup(GROUP_KEY_TAYLOR)
                                    .setStyle(new NotificationCompat.BigTextStyle())
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setContentIntent(resultPendingIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("default");
                    }

                    notification = builder.build();

                    // Query theme for text color...
                    TypedArray a = fContext.obtainStyledAttributes(R.style.NotificationText, new int[] { android.R.attr.textColor });
                    int textColor = a.getColor(0, Color.BLACK);
                    a.recycle();

                    RemoteViews expandedViewNotif;
                    expandedViewNotif = new RemoteViews(fContext.getPackageName(), R.layout.notification_action_layout);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification.bigContentView = expandedViewNotif;
                    }

                    RemoteViews smallContentView = new RemoteViews(fContext.getPackageName(),
                            R.layout.notification_action_layout);
                    smallContentView.setImageViewResource(R.id.nfImage, R.drawable.notification_icon_with_color);

                    HashMap<String, String> vars = (HashMap<String, String>) StoryData.getInstance(fContext).playerData.get("variables");
                    String character = vars.get("$inBridgeContent");
                    if (character != null && character.equalsIgnoreCase("1")) {
                        smallContentView.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.mel));
                    }else{
                        smallContentView.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.taylor));
                    }

                    contents=contents.trim();

                    // Here the green check only needs both tags somewhere in the text, while the
                    // stacked path needs them at both ends.
                    if (!contents.contains("<green>") || !contents.contains("</green>")){
                        smallContentView.setTextColor(R.id.notificationSmallText,textColor);
                        smallContentView.setTextViewText(R.id.notificationSmallText, contents);
                    }else{
                        String plainContents=contents.replace("<green>","").replace("</green>","");
                        smallContentView.setTextColor(R.id.notificationSmallText,Color.rgb(117, 251, 21));
                        smallContentView.setTextViewText(R.id.notificationSmallText, plainContents);
                    }
                    smallContentView.setViewVisibility(R.id.notificationSmallText,View.VISIBLE);


                    expandedViewNotif.setImageViewResource(R.id.nfImage, R.drawable.notification_icon_with_color);
                    if (character != null && character.equalsIgnoreCase("1")) {
                        expandedViewNotif.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.mel));
                    }else{
                        expandedViewNotif.setTextViewText(R.id.notificationTitle, fContext.getString(R.string.taylor));
                    }

                    // contents loses its tags here, so the respond-word check and text below work
                    // on the plain text.
                    if (contents.contains("<green>") && contents.contains("</green>")){
                        contents=contents.replace("<green>","").replace("</green>","");
                        expandedViewNotif.setTextColor(R.id.notificationText, Color.rgb(117, 251, 21));
                    }else{
                        expandedViewNotif.setTextColor(R.id.notificationText, textColor);
                    }

                    expandedViewNotif.setTextViewText(R.id.notificationText, contents);
                    expandedViewNotif.setViewVisibility(R.id.notificationText,View.VISIBLE);
                    notification.contentView = smallContentView;

                    // Adds the two choice buttons and shows the message text without the respond
                    // word.
                    if (contents.contains(StoryData.getInstance(fContext).lookUpWord("story_respond"))) {
                        expandedViewNotif.setViewVisibility(R.id.choices, View.VISIBLE);
                        expandedViewNotif.setTextViewText(R.id.choiceOne, actions.get(0).title);
                        expandedViewNotif.setOnClickPendingIntent(R.id.choiceOne, choicePendingIntent1);
                        expandedViewNotif.setTextViewText(R.id.choiceTwo, actions.get(1).title);
                        expandedViewNotif.setOnClickPendingIntent(R.id.choiceTwo, choicePendingIntent2);
                        expandedViewNotif.setViewVisibility(R.id.action_divider, View.VISIBLE);
                        expandedViewNotif.setTextViewText(R.id.notificationText,contents.replace(StoryData.getInstance(fContext).lookUpWord("story_respond"),""));
                    }

                    NotificationManager notificationManager = (NotificationManager) fContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posting under notifID gives each message its own notification, bundled by
                    // the group key; messages with the same id replace each other.
                    notificationManager.notify(notifID, notification);
                }

                // Sent for both layouts, with a path prefix that marks it as a notification for
                // the wearable.
                StoryData.getInstance(fContext).sendNotificationToWear("/notification/" + wearBody);
            }
        }else if(fIntent.getAction().contains("dismissed:")) {
            // Any dismissal clears the whole stacked history, whatever id it carries.
            currentNotifications.clear();
        }else {
            // The action is a waypoint name, for example a tapped choice identifier. If the story
            // is still loading, the call waits in a one-shot listener that unregisters itself
            // after it runs.
            if (!StoryData.getInstance(fContext).isDataLoaded()) {
                StoryData.getInstance(fContext).setDataCallbackListener(new DataLoadedCallbackListener() {
                    @Override
                    public void execute() {

                        StoryData.getInstance(fContext).triggerWayPoint(fIntent.getAction());
                        // Clearing after the waypoint empties the stacked history once the player
                        // has acted.
                        currentNotifications.clear();
                        StoryData.getInstance(fContext).removeCallbackListener(this);
                    }
                });
            } else {
                // Data already loaded: the waypoint fires at once and the list is cleared the same
                // way.
                StoryData.getInstance(fContext).triggerWayPoint(fIntent.getAction());
                currentNotifications.clear();
            }
        }
    }

    /**
     * One stored line of the stacked notification. Its message is trimmed in place each time it is
     * displayed, and its id is kept alongside.
     */
    public static class NotificationUpdateObject {

        String message;
        int id;

        public NotificationUpdateObject(String message, int id){
            this.message=message;
            this.id=id;
        }
    }
}
