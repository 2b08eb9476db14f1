/*
 * Shows the result text and the log of a synchronization, passed as the intent extras COMRESULT
 * and COMLOG, in two text views. onCreate binds the views first and then reads the extras. If
 * either step reports failure, the screen closes instead of showing anything.
 */
package bradator.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bradator.android.R;

public class SyncroResults extends AppCompatActivity {

    public String log, result;
    public TextView resultView, logView;

    /**
     * The bundle argument is not used; both values come from the launching intent. A non-String
     * extra throws on the cast, so this returns false and the activity finishes.
     */
    public final boolean readExtras(Bundle extras) {
        boolean result = false;

        try {
            log = (String) getIntent().getSerializableExtra("COMLOG");
            this.result = (String) getIntent().getSerializableExtra("COMRESULT");
            result = true;
        } catch (Exception ex) {
        }

        return result;
    }

    public final boolean bindViews() {
        boolean result = false;

        try {

            resultView = (TextView) findViewById(R.id.txtResult);
            logView = (TextView) findViewById(R.id.txtResult2);

            result = true;
        } catch (Exception ex) {
        }

        return result;
    }

    public final void afterLoad() {
    }

    public final void showResults() {
        resultView.setText(result);
        logView.setText(log);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncro_results);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The && short-circuits, so the extras are read only after the views have been bound.
        if (bindViews() && readExtras(savedInstanceState)) {
            showResults();
            afterLoad();
        } else {
            finish();
        }

    }
}
