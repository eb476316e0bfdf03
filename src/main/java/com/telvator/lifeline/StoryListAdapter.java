/*
 * Turns a list of story notifications into list rows of four kinds: an animated spinner, a pair of
 * choice buttons, a single system-message button, or a styled text line. getItemViewType sorts
 * each notification by its alertBody, and getView inflates or reuses the matching layout. It fills
 * the row from StoryData lookups (words, font size, choices, player variables) and wires taps that
 * call into StoryActivity and the audio engine. StoryActivity also records which positions have
 * been shown, so a non-spinner row fades in and plays its incoming sound only until its position
 * is marked visible. The list is kept by reference, so changes the caller makes to it appear on
 * the next getView.
 */
package com.telvator.lifeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvator.lifeline.data.Action;
import com.telvator.lifeline.data.LifeLineNotification;
import com.telvator.lifeline.data.StoryData;

import java.util.HashMap;
import java.util.List;

public class StoryListAdapter extends BaseAdapter {
	
	Context context;
	List<LifeLineNotification> notificationList;
	/**
	 * Reloaded from the font asset on every getView call, then applied to the text, choice and
	 * system-message views.
	 */
	Typeface tf;
	/**
	 * View-type codes returned by getItemViewType; plain text rows get -1 instead, which matches
	 * AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle those rows.
	 */
	public static final int TYPE_SPINNER = 0;
	public static final int TYPE_BUTTONS = 1;
	public static final int TYPE_SYSTEM_MESSAGE = 2;


	// Audio
	private AudioEngine mAudioEngine;
	
	/**
	 * Holders are cached in each inflated row's tag so a reused row skips findViewById; the cast
	 * on reuse relies on ListView only passing back a convertView of the same view type.
	 */
	static class SpinnerHolder {
		public ImageView spinner;
	}
	
	static class ChoiceHolder {
		public Button choice1;
		public Button choice2;
	}
	
	static class TextHolder {
		public TextView title;
	}
	
	static class SystemMessageHolder {
		public Button button;
	}
	
	private LayoutInflater mInflater;
	
	/**
	 * Sets up the shared audio engine in the constructor, before any row can play a sound.
	 */
	public StoryListAdapter(Context context, List<LifeLineNotification> lifeNotificationList) {
		this.context = context;
		this.notificationList = lifeNotificationList;
		mInflater = LayoutInflater.from(context);
    	mAudioEngine = AudioEngine.sharedInstance(context);

		// initialize the audio engine
		Constants.initAudioEngine(context, mAudioEngine);
	}

	@Override
	public int getCount() {
		return notificationList.size();
	}

	/**
	 * Returning false turns off the list's own item clicks; interaction happens only through the
	 * buttons inside choice and system-message rows.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	@Override
	public Object getItem(int position) {
		return notificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Counts the three recycled layouts (spinner, choice, system message); text rows use type
		// -1 and take the default branch of getView.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		// "SPINNER" and "CHOICE" must match the whole alertBody ignoring case, while any body
		// containing "gameover" (case-sensitive) becomes a system message. Example: "choice" gives
		// TYPE_BUTTONS, but "GAMEOVER" stays -1 and renders as text, as do null or out-of-range
		// entries.
		int viewType = -1;
		
		if (position < notificationList.size() && notificationList.get(position) != null) {
			if (notificationList.get(position).alertBody.equalsIgnoreCase("SPINNER")) {
				viewType = TYPE_SPINNER;
			} else if(notificationList.get(position).alertBody.equalsIgnoreCase("CHOICE")) {
				viewType = TYPE_BUTTONS;
			} else if(notificationList.get(position).alertBody.contains("gameover")){
				viewType = TYPE_SYSTEM_MESSAGE;
			}
		}
		return viewType;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A null or out-of-range entry gets an empty text row, or the passed convertView returned
		// unchanged.
		if (position < notificationList.size() && notificationList.get(position) != null) {		
				
			// New holders are made on each call; only the one for the chosen type is filled from a
			// fresh layout or replaced by the tag's holder.
			SpinnerHolder spinnerHolder = new SpinnerHolder();
			ChoiceHolder choiceHolder = new ChoiceHolder();
			SystemMessageHolder systemMessageHolder = new SystemMessageHolder();
			TextHolder textHolder = new TextHolder();
			
			tf= Typeface.createFromAsset(context.getAssets(), "fonts/LetterGothicStd.otf");
			
			final LifeLineNotification notification = (LifeLineNotification) getItem(position);	
			String category = notification.category;
			// Choices are looked up by category for every row, but only the choice branch reads
			// them, and it takes indices 0 and 1.
			final List<Action> actions = StoryData.getInstance(context).getChoices(category);
			int viewType = getItemViewType(position);
			
			// Stays the default sound unless a branch below picks another one.
			int msgSound = R.raw.message_incoming_a; //default
		
			
			switch (viewType) {
				case TYPE_SPINNER:
					
					if (convertView == null) {
		            	convertView = mInflater.inflate(R.layout.spinner, parent, false);
		            	spinnerHolder.spinner = (ImageView) convertView.findViewById(R.id.spinner_anim);
		            	
		            	convertView.setTag(spinnerHolder);
		            	
		            } else {
		            	spinnerHolder = (SpinnerHolder)convertView.getTag();
		            }
					
					// The spinner image's drawable must be an AnimationDrawable; it is restarted
					// on every bind.
					AnimationDrawable frameAnimation = (AnimationDrawable) spinnerHolder.spinner.getDrawable();
					frameAnimation.start();
					
					break;
					
				case TYPE_BUTTONS:
				
					msgSound = R.raw.message_incoming_c;

					if (convertView == null) {
			           	convertView = mInflater.inflate(R.layout.choice, parent, false);
			           	choiceHolder.choice1 = (Button) convertView.findViewById(R.id.buttonchoice1);
			           	choiceHolder.choice2 = (Button) convertView.findViewById(R.id.buttonchoice2);
			           	
			           	convertView.setTag(choiceHolder);		
			       	} 
			    	else {
			       		choiceHolder = (ChoiceHolder)convertView.getTag();
			       	}
					
					// Listeners are set again on every bind so a reused row acts for its current
					// notification and position.
					choiceHolder.choice1.setText(actions.get(0).title);
					choiceHolder.choice1.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
					choiceHolder.choice1.setTypeface(tf);
					choiceHolder.choice1.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View arg0) {
							
							if (notification.decision != null) { // already answered: only offer a rewind
								// With rewind disabled, a tap on an already answered choice does
								// nothing, not even a sound.
								if (StoryData.getInstance(context).getRewindEnabled()) {
									// play sound
									mAudioEngine.playSound(R.raw.button_tap_b, context);
			    					StoryActivity.getInstance().showRewindConfirmation(position);
								}
								
							} else {
					    		// play sound
								mAudioEngine.playSound(R.raw.button_tap_b, context);
								// Before the story advances by the tapped action's identifier, the
								// activity's last-show time is set to 1.5.
								StoryActivity.getInstance().setLastShowMessageTime(1.5);
			                	StoryData.getInstance(context).triggerWayPoint(actions.get(0).identifier);
							}
	                
	                    }
	                });
	                
					choiceHolder.choice2.setText(actions.get(1).title);
					choiceHolder.choice2.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
					choiceHolder.choice2.setTypeface(tf);
					choiceHolder.choice2.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View arg0) {
							
							if (notification.decision != null) { // already answered: only offer a rewind
								if (StoryData.getInstance(context).getRewindEnabled()) {
									// play sound
									mAudioEngine.playSound(R.raw.button_tap_b, context);
			    					StoryActivity.getInstance().showRewindConfirmation(position);
								}
								
							} else {
			    				// play sound
								mAudioEngine.playSound(R.raw.button_tap_b, context);
								StoryActivity.getInstance().setLastShowMessageTime(1.5);
								
			                	StoryData.getInstance(context).triggerWayPoint(actions.get(1).identifier);
							}
						}
	                });
					
					// Once answered, both buttons get the past-choice background and only the
					// selected state marks the pick; any decision that is not the first identifier
					// counts as the second.
					if (notification.decision != null) {
						
						if (notification.decision.equals(actions.get(0).identifier)) { // user picked the first choice
							choiceHolder.choice1.setBackgroundResource(R.drawable.button_selector_past_choice);
							choiceHolder.choice2.setBackgroundResource(R.drawable.button_selector_past_choice);
							
							choiceHolder.choice1.setSelected(true);
							choiceHolder.choice2.setSelected(false);
						} 
						else { // user picked the second choice
							choiceHolder.choice1.setBackgroundResource(R.drawable.button_selector_past_choice);
							choiceHolder.choice2.setBackgroundResource(R.drawable.button_selector_past_choice);
							
							choiceHolder.choice2.setSelected(true);
							choiceHolder.choice1.setSelected(false);
						}
	                	
	                } 
					else {
	                	// Resets the state, because a reused row may still show an earlier
	                	// answered choice.
	                	choiceHolder.choice1.setSelected(false);
	                	choiceHolder.choice2.setSelected(false);
	                	choiceHolder.choice1.setBackgroundResource(R.drawable.button_selector);
	                	choiceHolder.choice2.setBackgroundResource(R.drawable.button_selector);
	                }
					
					break;
				
				case TYPE_SYSTEM_MESSAGE:
					
					if (convertView == null) {
		            	convertView = mInflater.inflate(R.layout.single_button, parent, false);
		            	systemMessageHolder.button = (Button) convertView.findViewById(R.id.buttonSystemMessage);
		            	
		            	convertView.setTag(systemMessageHolder);
		            	
		            } else {
		            	systemMessageHolder = (SystemMessageHolder)convertView.getTag();
		            }
					
					msgSound = R.raw.message_incoming_a;		
					systemMessageHolder.button.setTypeface(tf);
					
					
					// Reads the player's variables map; only a "$inBridgeContent" value of "1"
					// (any case) gives the upsell text and link, and anything else, including a
					// missing value, gives the game-over button.
					HashMap<String, Object> variables = (HashMap<String, Object>) StoryData.getInstance(context).playerData.get("variables");
					String inBridgeContent = (String) variables.get("$inBridgeContent");
					if (inBridgeContent != null && inBridgeContent.equalsIgnoreCase("1") ) {							
						// if "$inBridgeContent" is 1 we show the upsell button
						systemMessageHolder.button.setText(StoryData.getInstance(context).lookUpWord("story_display_upsell_system_message"));
						systemMessageHolder.button.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View arg0) {
								// play sound
								mAudioEngine.playSound(R.raw.button_tap_b, context);
	                			StoryActivity.getInstance().openHasOffersLink();
							}
						});						
					} 
					else {
						systemMessageHolder.button.setText(StoryData.getInstance(context).lookUpWord("display_system_message"));
						systemMessageHolder.button.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View arg0) {
								// play sound
								mAudioEngine.playSound(R.raw.button_tap_b, context);
	                			StoryActivity.getInstance().showGameOver();
							}
						});
					}
					
					break;
					
					default:
					
						if (convertView == null) {
							convertView = mInflater.inflate(R.layout.text, parent, false);
				            textHolder.title = (TextView) convertView.findViewById(R.id.title);
				            
				            convertView.setTag(textHolder);
				       	} 
				    	else {
				       		textHolder = (TextHolder)convertView.getTag();
				       	}
						
						// Removes every occurrence of the localized "story_respond" word and
						// trims. The literal "[Respond....]" marker is removed after the trim, so
						// spaces around it stay.
						String msg = notificationList.get(position).alertBody;
						msg = msg.replace(StoryData.getInstance(context).lookUpWord("story_respond"), "");
						msg = msg.trim();
						
						// Remove the '[Respond....]' marker from the message.
						if (msg.contains("[Respond....]")) {
							msg = msg.replace("[Respond....]", "");
						} 
						
						textHolder.title.setText(msg);
						textHolder.title.setTypeface(tf);
						textHolder.title.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
						
						// Bracketed messages are checked first, then <green>…</green>, then the
						// default style. Example: "[Connection lost]" is centred in the system
						// colour and, if it equals the "story_connection_lost" word ignoring case,
						// swaps in the connection-lost sound; "<green>Hi</green>" shows "Hi".
						if (msg.length() > 0 && msg.substring(0, 1).equals("[") && msg.substring(msg.length() - 1).equals("]")) { // handle all the "[message]" cases
							// color all messages that are enclosed in brackets as system messages. 
							int systemMessageColor = Color.rgb(103, 173, 100);
							textHolder.title.setTextColor(systemMessageColor);
							textHolder.title.setGravity(Gravity.CENTER);
							
							if (msg.equalsIgnoreCase(StoryData.getInstance(context).lookUpWord("story_connection_lost"))) {
								msgSound = R.raw.message_connection_lost;
							}
						} 
						else if (msg.startsWith("<green>") && msg.endsWith("</green>")) { // handle green messages
							// Removes every green tag in the text, not only the outer pair.
							String greenMsg = msg.replace("<green>", "");
							greenMsg = greenMsg.replace("</green>", "");
							textHolder.title.setText(greenMsg);
							int greenMessageColor = Color.rgb(117, 251, 21);
							textHolder.title.setTextColor(greenMessageColor);
							textHolder.title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						} 
						else {							 
							int messageColor = Color.rgb(174, 223, 243);
							textHolder.title.setTextColor(messageColor);
							textHolder.title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						}
					 
					break;
			}

			// fade in newly shown rows (all but the spinner) and play their sound
			if (viewType != TYPE_SPINNER && !StoryActivity.getInstance().isPositionVisible(position)) {
			   	
		    	new Handler().postDelayed(new Runnable() {
		    		public void run() {
		    			StoryActivity.getInstance().setPositionVisible(position);
		    		}
		    	}, 250);
		    	
			   	// Starts fully transparent and animates to opaque over 500 ms.
			   	convertView.setAlpha(0);
			   	convertView.animate().alpha(1).setDuration(500).start();		    
				
			   	mAudioEngine.playSound(msgSound, context);
		   	}
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.text, parent, false);
				TextView title = (TextView) convertView.findViewById(R.id.title);
				title.setText("");
			}
		} 
		   
		// Can still be null if the entry is null or out of range and ListView passed no
		// convertView.
		return convertView;
	}
}
