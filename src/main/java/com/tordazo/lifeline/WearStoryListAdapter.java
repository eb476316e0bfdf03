/*
 * Feeds a watch RecyclerView with story notifications, adding one padding row before the list and
 * one after it. getItemViewType picks a row kind from each notification's alertBody.
 * onCreateViewHolder inflates a matching layout, and onBindViewHolder fills it. Choice taps send a
 * waypoint message to the handheld through MainActivity and record the decision on the
 * notification. A long press on any row opens the MainActivity menu.
 */
package com.tordazo.lifeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.wearable.view.WearableListView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordazo.lifeline.data.LifeLineNotification;
import com.tordazo.lifeline.data.StoryData;

import java.util.List;

public class WearStoryListAdapter extends RecyclerView.Adapter {

  /**
   * Row kinds returned by getItemViewType and switched on in both onCreateViewHolder and
   * onBindViewHolder.
   */
  public final int TEXT_TYPE = 0;
  public final int CHOICE_TYPE = 1;
  public final int SPINNER_TYPE = 2;
  public final int GAMEOVER_TYPE = 3;
  public final int BLANK_TYPE = 4;
  public final int PADDING_TYPE = 5;
  private String TAG = "Lifeline";
  private Context mContext;
  /**
   * Positions are offset by one against this list: index i is shown at adapter position i + 1.
   */
  public List<LifeLineNotification> mNotifications;
  private LayoutInflater mInflater;

  public WearStoryListAdapter(Context context, List<LifeLineNotification> notifications ) {
    mContext = context;
    mNotifications = notifications;
    mInflater = LayoutInflater.from(context);

  }

  @Override
  public int getItemViewType(int position) {

    // With three notifications, positions 0 and 4 are padding and positions 1 to 3 map to indices
    // 0 to 2.
    if (position == 0 || position >= mNotifications.size()+1) {
      return PADDING_TYPE;
    }

    LifeLineNotification notif = mNotifications.get(position-1);

    // A null entry yields BLANK_TYPE, which onCreateViewHolder handles in its default branch with
    // an empty TextView.
    if (notif == null) {
      return BLANK_TYPE;
    }

    // The checks run in order. SPINNER and CHOICE must match the whole body, ignoring case, while
    // gameover only has to appear somewhere in it, with matching case. Anything else is plain
    // text.
    if (notif.alertBody.equalsIgnoreCase("SPINNER")) {
      return SPINNER_TYPE;
    }

    if (notif.alertBody.equalsIgnoreCase("CHOICE")) {
      return CHOICE_TYPE;
    }

    if (notif.alertBody.contains("gameover")) {
      return GAMEOVER_TYPE;
    }

    return TEXT_TYPE;
  }

  @Override
  public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View view;

    switch (viewType) {
      case TEXT_TYPE:
        view = mInflater.inflate(R.layout.text, parent, false);
        break;
      case CHOICE_TYPE:
        view = mInflater.inflate(R.layout.choice, parent, false);
        break;
      case SPINNER_TYPE:
        view = mInflater.inflate(R.layout.spinner, parent, false);
        break;
      case GAMEOVER_TYPE:
        view = mInflater.inflate(R.layout.single_button, parent, false);
        break;
      case PADDING_TYPE:
        //create a blank view to pad out the list
        view = new View(mContext);
        // Plain layout params are in pixels, so each padding row gets a fixed 10 by 80 pixel size.
        view.setLayoutParams( new ViewGroup.LayoutParams( 10, 80 ));
        break;
      // Reached for BLANK_TYPE and any unknown type.
      default:
        view = new TextView(mContext);
        break;
    }

    // The listener is attached to every row kind, padding included.
    view.setLongClickable(true);
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        MainActivity.getInstance().showMenu();
        return true;
      }
    });

    return new WearableListView.ViewHolder(view);

  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

      // Padding rows have nothing to bind.
      if (position == 0 || position >= mNotifications.size()+1) {
         return;
      }

      final LifeLineNotification notification = mNotifications.get(position-1);

      // BLANK_TYPE rows have no case here, so they stay empty.
      switch (getItemViewType(position)) {
        case CHOICE_TYPE:

          final Button choice1 = holder.itemView.findViewById(R.id.buttonchoice1);
          final Button choice2 = holder.itemView.findViewById(R.id.buttonchoice2);


          // decision holds the identifier of the picked choice. A value equal to the first
          // choice's identifier selects button one, and any other non-null value selects button
          // two. Both buttons get the past-choice background either way.
          if (notification.decision != null) {
            if (notification.decision.equals(notification.choices.get(0).get("identifier"))) {
              choice1.setBackgroundResource(R.drawable.button_selector_past_choice);
              choice2.setBackgroundResource(R.drawable.button_selector_past_choice);

              choice1.setSelected(true);
              choice2.setSelected(false);
            } else {
              choice1.setBackgroundResource(R.drawable.button_selector_past_choice);
              choice2.setBackgroundResource(R.drawable.button_selector_past_choice);

              choice2.setSelected(true);
              choice1.setSelected(false);

            }

          } else {

            // Both buttons are reset on every bind because recycled holders keep the selection and
            // background from their last row.
            choice1.setSelected(false);
            choice2.setSelected(false);
            choice1.setBackgroundResource(R.drawable.button_selector);
            choice2.setBackgroundResource(R.drawable.button_selector);
          }

          // Reads the first two entries of choices, one per button.
          choice1.setText(notification.choices.get(0).get("title"));

          choice1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Once decided, a tap only offers a rewind to this list index, and only when rewind
              // is enabled. Otherwise the tap sends /triggerWayPoint/ plus the choice identifier
              // to the handheld and stores the decision locally, so later binds show it as past.
              if (notification.decision != null) {
                //trigger a dialog to pop up to select if should reset
                if (MainActivity.getInstance().getRewindEnabled()) {
                  // position was captured at bind time, so position - 1 is the list index of this
                  // row as bound.
                  MainActivity.getInstance().showRewindConfirmation(position - 1);
                }
              } else {
                MainActivity.getInstance().sendMessageToHandheld("/triggerWayPoint/" + notification.choices.get(0).get("identifier"));
                choice1.setBackgroundResource(R.drawable.button_selector_past_choice);
                choice2.setBackgroundResource(R.drawable.button_selector_past_choice);

                choice1.setSelected(true);
                choice2.setSelected(false);
                notification.decision = notification.choices.get(0).get("identifier");
              }
            }

          });


          choice2.setText(notification.choices.get(1).get("title"));
          // Mirrors the first button's handler using choice index 1.
          choice2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              if (notification.decision != null) {
                //trigger a dialog to pop up to select if should reset
                if (MainActivity.getInstance().getRewindEnabled()) {
                  MainActivity.getInstance().showRewindConfirmation(position - 1);
                }
              } else {
                MainActivity.getInstance().sendMessageToHandheld("/triggerWayPoint/" + notification.choices.get(1).get("identifier"));

                choice1.setBackgroundResource(R.drawable.button_selector_past_choice);
                choice2.setBackgroundResource(R.drawable.button_selector_past_choice);

                choice2.setSelected(true);
                choice1.setSelected(false);
                notification.decision = notification.choices.get(1).get("identifier");
              }
            }

          });

          break;

        case SPINNER_TYPE:
          ImageView imgview = holder.itemView.findViewById(R.id.spinner_anim);
          // The image's drawable is cast to AnimationDrawable and restarted on every bind.
          AnimationDrawable animation = (AnimationDrawable) imgview.getDrawable();
          animation.start();

          break;
        case TEXT_TYPE:

          TextView textView = holder.itemView.findViewById(R.id.title);
          String respondLabel = StoryData.getInstance(mContext).lookUpWord("story_respond");
          // Removes the localized story_respond label wherever it occurs in the body before
          // display.
          String text = notification.alertBody.replace(respondLabel, "");

          textView.setText(text);

          // Text that begins with [ and ends with ], such as [Signal lost], is centered in one
          // colour. All other text is left aligned in another.
          if (text.substring(0, 1).equals("[") && text.substring(text.length() - 1).equals("]")) {
            textView.setTextColor(Color.rgb(103, 173, 100));
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
          } else {
            textView.setTextColor(Color.rgb(174, 223, 243));
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          }

          break;
        case GAMEOVER_TYPE:

          Button systemMessageButton = holder.itemView.findViewById(R.id.buttonSystemMessage);
          // The button label comes from the localized display_system_message string. Tapping it
          // asks MainActivity to show the game over screen.
          systemMessageButton.setText(StoryData.getInstance(mContext).lookUpWord("display_system_message"));
          systemMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              MainActivity.getInstance().showGameOver();
            }
          });

          break;
      }

  }



  @Override
  public int getItemCount() {
    // Two extra rows, one padding row at each end, so three notifications give a count of 5.
    return mNotifications.size()+2; //put padding in for wear adapter
  }

  /**
   * Returns the position of the trailing padding row, so three notifications give 4.
   */
  public int endScrollPosition() {
    return mNotifications.size()+1;
  }

}
