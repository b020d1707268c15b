/*
 * Completes a successful array request. Dropping the key lets a later BLOCKED result for the same
 * path and body retry again, and the array reaches the caller without the access-state check that
 * object responses get.
 */
package nl.torvira.sscict.serviceinfo.api;

import com.android.volley.Response;

import org.json.JSONArray;

class ArraySuccessListener implements Response.Listener<JSONArray>
{
  final ArrayRequestGateCallback gateCallback;
  final String requestKey;

  ArraySuccessListener(ArrayRequestGateCallback gateCallback, String requestKey)
  {
    this.gateCallback = gateCallback;
    this.requestKey = requestKey;
  }

  @Override
  public void onResponse(JSONArray response)
  {
    gateCallback.apiConnector.pendingRequests.remove(requestKey);
    gateCallback.callback.onSuccess(response);
  }
}
