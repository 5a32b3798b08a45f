// Stand-in for Unity's UnityPlayerActivity: the engine is not rebuilt; this only lets the game's
// activity start and tells UnityPlayer which activity is current.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unity's own onCreate also builds the player view and sets it as the content view, but
        // this stub leaves the screen empty.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
