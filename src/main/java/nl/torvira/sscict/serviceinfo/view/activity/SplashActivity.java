/*
 * Startup router: registered users go to MainActivity and others to RegisterActivity, and the
 * splash finishes either way so back does not return to it. When launched with extras, the "id"
 * and "type" strings are written into the shared DisruptionFilter before MainActivity starts, so
 * it opens with that keyword and disruption state preselected.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.model.DisruptionFilter;

public class SplashActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable screen rotation for phones
        if(!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);

        boolean registered = ApiConnector.getInstance(this).getGate().isRegistered();
        if(registered) {
            Intent intent = new Intent(this, MainActivity.class);

            // Pre-select notification filter if data was given
            Intent launchIntent = getIntent();
            Bundle extras = launchIntent.getExtras();
            // Only the bundle as a whole is checked; if it lacks "id" or "type", getStringExtra
            // yields null and that null is set on the filter.
            if (extras != null) {
                String keyword 		= launchIntent.getStringExtra("id");
                String type 		= launchIntent.getStringExtra("type");

                DisruptionFilter filter = DisruptionFilter.getInstance();
                filter.setKeyword(keyword);
                filter.setDisruptionState(type);
            }

            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the connector obtained here for the registration check.
        ApiConnector.release(this);
    }

}
