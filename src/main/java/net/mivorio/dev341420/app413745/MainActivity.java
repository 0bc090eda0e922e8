/*
 * A start screen whose three View-taking methods each open one part of the app: the player, the
 * store or the settings.
 */
package net.mivorio.dev341420.app413745;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

// The app's start: one button per module (see res/layout/activity_main.xml)
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * The View argument only fits the click-handler signature and is never read.
     */
    public void openPlayer(View view) {
        startActivity(new Intent(this, Audioplayer_1625710869_bfb160fbc3.class));
    }

    public void openStore(View view) {
        // The store helper gets this activity as its context and starts whatever it opens.
        new Googleplay_1625710870_fa0583ca39().runIntent(this);
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
