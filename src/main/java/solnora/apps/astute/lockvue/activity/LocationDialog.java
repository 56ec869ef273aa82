/*
 * Fills its layout once, in onCreate, from two string extras of the launching intent: DetailsStr
 * goes into the details text and LocationStr into the location text.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Where an event of the activity log happened: its details and place.
 */
public class LocationDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since findViewById before it would return null and the
        // setText calls would throw.
        setContentView(R.layout.activity_location_dialog);
        ((TextView) findViewById(R.id.detailstext)).setText(getIntent().getStringExtra("DetailsStr"));
        ((TextView) findViewById(R.id.locationtext)).setText(getIntent().getStringExtra("LocationStr"));
    }
}
