/*
 * Holds the parameters of one array request while the registration gate decides on a token, and
 * then either reports the gate's refusal or sends the request with that token. The success
 * listener, the error listener and ArrayRetryRunnable all read these fields again, and the retry
 * rebuilds the same request from them.
 */
package nl.torvira.sscict.serviceinfo.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import nl.torvira.sscict.serviceinfo.util.AuthorizedJsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

class ArrayRequestGateCallback implements RegistrationService.GateCallback
{
  final ApiConnector apiConnector;
  final String path;
  final JSONObject body;
  final ApiConnector.ResponseCallback callback;
  final boolean retry;
  final int method;

  ArrayRequestGateCallback(ApiConnector apiConnector,
                      String path,
                      JSONObject body,
                      ApiConnector.ResponseCallback callback,
                      boolean retry,
                      int method)
  {
    this.apiConnector = apiConnector;
    this.path = path;
    this.body = body;
    this.callback = callback;
    this.retry = retry;
    this.method = method;
  }

  @Override
  public void onGateResult(String token, RegistrationService.AccessState accessState, String errorMessage)
  {
    // The key is built from path and body, so body must not be null, and two requests with the
    // same path and body share one key.
    final String requestKey = ApiConnector.requestKey(apiConnector, path, body);

    if (accessState != null) {
      apiConnector.pendingRequests.remove(requestKey);
      // A refusal from the gate clears any retry mark before reporting, so a later call for the
      // same key starts fresh.
      ApiConnector.handleError(apiConnector, accessState, errorMessage, callback, retry);
    }
    else
    {
      final Request<JSONArray> request
              = new AuthorizedJsonArrayRequest(method, "https://backend.example/api/v1/" + path, token, body.toString(),
              new ArraySuccessListener(this, requestKey),
              new ArrayErrorListener(this, requestKey));
      request.setShouldCache(false);
      // The timeout is 60 seconds with one Volley-level retry, and a backoff multiplier of 1
      // doubles that retry's timeout to 120 seconds. This is separate from the one-time BLOCKED
      // retry.
      request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1f));
      apiConnector.requestQueue.add(request);
    }
  }
}
