/*
 * Shows a three-slide first-run tutorial on top of the AppIntro library and closes itself when the
 * user skips or finishes. Only the Done path clears the "first_start" preference. Only the Skip
 * path reports RESULT_OK to the caller.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each slide takes a title, font, description, font, image resource 0, the primary colour
        // as background and white for title and description text.
        addSlide(AppIntroFragment.newInstance("Find & Unlock", "Arial", "The 'Find & Unlock' tab allows you to search for nearby locks (that you have permission to access)", "Arial", 0, getResources().getColor(R.color.primary), Color.WHITE, Color.WHITE));
        addSlide(AppIntroFragment.newInstance("My Access", "Arial", "The 'My Access' tab displays a list of locks that you have permission to access.", "Arial", 0, getResources().getColor(R.color.primary), Color.WHITE, Color.WHITE));
        addSlide(AppIntroFragment.newInstance("Unlocking Noke Padlock", "Arial", "To unlock the Noke, press down on the padlock shackle and tap on the ‘SCAN’ button within the app.", "Arial", 0, getResources().getColor(R.color.primary), Color.WHITE, Color.WHITE));

        showStatusBar(true);
        showSkipButton(true);
    }

    /**
     * Skipping returns RESULT_OK with an empty intent and does not write "first_start", so the
     * preference keeps its earlier value.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        Intent returnIntent = new Intent();
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Finishing writes "first_start" as false with apply(), which saves in the background, and
     * then closes without setting a result.
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("first_start", false);
        editor.apply();
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
