/*
 * Maps the app's audio cues to raw resources and registers the effect sounds with an audio engine.
 */
package com.telvator.lifeline;

import android.content.Context;

public class Constants {

    public static final int HUD_OPEN = R.raw.button_tap_tray;
    public static final int MESSAGE_CONNECTION_LOST = R.raw.message_connection_lost;
    public static final int AMBIANCE = R.raw.ambience;
    public static final int MESSAGE_INCOMING_A = R.raw.message_incoming_a;
    public static final int MESSAGE_INCOMING_B = R.raw.message_incoming_b;
    public static final int MESSAGE_INCOMING_C = R.raw.message_incoming_c;
    public static final int BUTTON_TAP = R.raw.button_tap;
    public static final int BUTTON_TAP_B = R.raw.button_tap_b;

    /**
     * Loads seven effects into the engine's SoundPool and leaves out AMBIANCE, which AudioEngine
     * plays through its MediaPlayer. It must run before playSound is used with these ids, because
     * playSound does nothing for an unregistered id.
     */
    public static final void initAudioEngine(Context context, AudioEngine engine) {
        engine.addSound(context, Constants.HUD_OPEN);
        engine.addSound(context, Constants.MESSAGE_CONNECTION_LOST);
        engine.addSound(context, Constants.MESSAGE_INCOMING_A);
        engine.addSound(context, Constants.MESSAGE_INCOMING_B);
        engine.addSound(context, Constants.MESSAGE_INCOMING_C);
        engine.addSound(context, Constants.BUTTON_TAP);
        engine.addSound(context, Constants.BUTTON_TAP_B);
    }
}
