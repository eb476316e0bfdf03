/*
 * Keeps one SoundPool for short effects and one looping MediaPlayer for the ambience track, and
 * sharedInstance lazily creates one cached engine. An effect must be registered with addSound
 * before playSound can find it. pauseMusic saves the playback position so that the next playMusic
 * seeks back to it. Effects are skipped while the story's sound setting is off, and pausing can
 * also record the music as off in the story data.
 */
package com.telvator.lifeline;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.telvator.lifeline.data.StoryData;

public class AudioEngine {

    /**
     * Set on the first sharedInstance call and returned after that, so the Context passed on later
     * calls is ignored.
     */
    private static AudioEngine mSharedInstance = null;
    /**
     * Maps a raw resource id to the sound id that SoundPool returned when loading it.
     */
    private SparseIntArray mSoundPoolMap = new SparseIntArray();
    /**
     * Position in milliseconds saved by pauseMusic; -1 means nothing is saved, and playMusic
     * resets it to -1 after seeking.
     */
    public int pausePoint = -1;
    public SoundPool mSoundPool;
    public MediaPlayer mMediaPlayer;

    public static AudioEngine sharedInstance(Context context) {
        if (mSharedInstance == null) {
            mSharedInstance = new AudioEngine(context);
        }
        return mSharedInstance;
    }

    public AudioEngine(Context context)
    {
        // Up to 10 effects can overlap on the music stream.
        mSoundPool=new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        // create a MediaPlayer for this song
        mMediaPlayer = MediaPlayer.create(context, Constants.AMBIANCE);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
    }

    public void addSound(Context context, int rawIndex)
    {
        // Adding the same raw id again replaces the stored sound id with the id from the new load.
        mSoundPoolMap.put(rawIndex,mSoundPool.load(context, rawIndex, 1));
    }

    public void pauseMusic(Context context, Boolean updateStoryState){
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            pausePoint = mMediaPlayer.getCurrentPosition();

            if (updateStoryState){
                StoryData.getInstance(context).setMusicState(false);
            }
        }
    }

    public void playMusic(Context context, int rawIndex){
        if (!mMediaPlayer.isPlaying()) {
            // A saved position of 0 takes the plain start branch, like no saved position.
            if (pausePoint > 0) {
                mMediaPlayer.seekTo(pausePoint);
                mMediaPlayer.start();
                pausePoint = -1;
            }else{
                mMediaPlayer.start();
            }
        }
    }

    public void playSound(int rawIndex, Context context)
    {
        if (!StoryData.getInstance(context).getSoundState()){
            return;
        }

        // get returns 0 for a missing key, so presence is checked separately below.
        int soundId = mSoundPoolMap.get(rawIndex);

        Boolean isPresent = mSoundPoolMap.indexOfKey(rawIndex) >=0;

        if (!isPresent) {
            return;
        }

        // Plays at full volume on both channels, priority 1, no loop, normal rate.
        mSoundPool.play(soundId, 1,1, 1, 0, 1f);
    }

}
