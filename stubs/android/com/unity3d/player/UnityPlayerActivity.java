// Stand-in for the Unity engine's activity; the engine is not rebuilt here. It shows one plain view
// of a solid colour where the game would draw.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's UnityPlayerActivity, which creates a UnityPlayer and sets it as the
        // content view, this stub shows a plain view of one colour and runs no engine.
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        setContentView(gameView);
    }
}
