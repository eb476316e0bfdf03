package com.telvator.lifeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvator.lifeline.data.DataLoadedCallbackListener;
import com.telvator.lifeline.data.StoryData;

/**
 * Shown once per process, however the app is entered: it creates the StoryData, which loads the
 * story and the player's data, and opens the story screen once that is loaded.
 */
public class SplashActivity extends Activity implements DataLoadedCallbackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The story screen sends the first creation in a process here; this is that showing.
        StoryActivity.didShowSplash = true;

        getWindow().getDecorView().setBackgroundResource(R.drawable.background_layer_list);

        StoryData storyData = StoryData.getInstance(getApplicationContext());
        if (storyData.isDataLoaded()) {
            execute();
        } else {
            storyData.setDataCallbackListener(this);
        }
    }

    @Override
    public void execute() {
        StoryData.getInstance(getApplicationContext()).removeCallbackListener(this);
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, StoryActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StoryData.getInstance(getApplicationContext()).removeCallbackListener(this);
    }
}
