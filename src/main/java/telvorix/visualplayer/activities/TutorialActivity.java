/*
 * Shows the tutorial screen. Once the App.redirectToMainActivity check passes, it inflates the
 * layout, sets a titled, colored toolbar as the action bar with an up arrow, and treats that arrow
 * like the back key.
 */
package telvorix.visualplayer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import telvorix.visualplayer.App;
import telvorix.visualplayer.videomaker.R;

/**
 * Shows how to make a video. The text comes from the layout.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A false result ends onCreate here, before any layout is set.
        if (!App.redirectToMainActivity(this, getIntent())) return;

        setContentView(R.layout.activity_tutorial);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle("Tutorial");
        toolbar.setBackgroundColor(getResources().getColor(R.color.highlight_pressed));
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // back button
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for every item, so any other menu item is also reported as handled.
        return true;
    }
}
