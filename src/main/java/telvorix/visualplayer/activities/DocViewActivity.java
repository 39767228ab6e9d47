/*
 * Displays a block of text under a titled toolbar, taking the text from a string extra or reading
 * it from a raw resource whose id arrives in another extra. The title falls back to "Document"
 * when no title extra is given.
 */
package telvorix.visualplayer.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import telvorix.visualplayer.App;
import telvorix.visualplayer.videomaker.R;

/**
 * Show text from an intent extra or a raw resource.
 */
public class DocViewActivity extends AppCompatActivity {

    /**
     * Reads the resource one byte at a time into memory, then decodes it with the platform default
     * charset through ByteArrayOutputStream.toString. On an IOException the stack trace is printed
     * and the bytes read so far are returned.
     */
    private String readRawResource(int id) {

        InputStream inputStream = getResources().openRawResource(id);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return byteArrayOutputStream.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!App.redirectToMainActivity(this, getIntent())) return;

        setContentView(R.layout.activity_docview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        String title = getIntent().getStringExtra("telvorix.visualplayer.KEY_TITLE");
        if (title == null) title = "Document";
        toolbar.setTitle(title);
        toolbar.setBackgroundColor(getResources().getColor(R.color.highlight_pressed));
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int resourceId = getIntent().getIntExtra("telvorix.visualplayer.KEY_RESOURCE_ID", -1);
        String text = getIntent().getStringExtra("telvorix.visualplayer.KEY_CONTENT");

        TextView textView = (TextView) findViewById(R.id.activity_docview_text);

        // The content extra takes precedence over the resource id; with neither extra, the
        // TextView keeps whatever text the layout gives it.
        if (text != null) {
            textView.setText(text);
        } else if (resourceId != -1) {
            textView.setText(readRawResource(resourceId));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // back button
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns true for any item.
        return true;
    }
}
