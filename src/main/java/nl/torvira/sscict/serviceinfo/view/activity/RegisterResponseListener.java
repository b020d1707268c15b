/*
 * Callback for the periodic registration check: a failed request schedules the next check, and a
 * response whose "locations" object parses to at least one Service ends the wait by dismissing the
 * dialog and replacing the register screen with MainActivity.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import android.content.Intent;

import com.android.volley.VolleyError;

import java.util.List;

import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.model.Service;
import nl.torvira.sscict.serviceinfo.util.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterResponseListener implements ApiConnector.ResponseCallback<JSONObject> {

    final RegisterActivity activity;

    RegisterResponseListener(RegisterActivity activity) {
        this.activity = activity;
    }

    public void onError(VolleyError error) {
        RegisterActivity.scheduleRetry(activity);
    }

    public void onSuccess(JSONObject response) {
        List<Service> services = null;
        try {
            services = Service.fromJsonObject(response.getJSONObject("locations"));
        } catch (JSONException ex) {
            AnalyticsLogger.getInstance().logException(RegisterResponseListener.class.getSimpleName(), ex);
        }

        if (services != null && services.size() > 0) {
            RegisterActivity.dismissProgressDialog(activity);
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
