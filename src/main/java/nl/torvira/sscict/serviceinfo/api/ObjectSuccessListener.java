/*
 * Completes a successful object request, but first checks whether the response body itself reports
 * an access state, so a successful HTTP reply can still end in the access dialog.
 */
package nl.torvira.sscict.serviceinfo.api;

import com.android.volley.Response;

import org.json.JSONObject;

class ObjectSuccessListener implements Response.Listener<JSONObject>
{
  final ObjectRequestGateCallback gateCallback;
  final String requestKey;

  ObjectSuccessListener(ObjectRequestGateCallback gateCallback, String requestKey)
  {
    this.gateCallback = gateCallback;
    this.requestKey = requestKey;
  }

  @Override
  public void onResponse(JSONObject response)
  {
    // The key is removed before the body check, so neither outcome leaves a retry mark behind.
    gateCallback.apiConnector.pendingRequests.remove(requestKey);
    RegistrationService.AccessState accessState = gateCallback.apiConnector.gate.accessStateForResponse(response);
    if (accessState == null)
    {
      gateCallback.callback.onSuccess(response);
    }
    else
    {
      // There is no network error text here, so the message comes from the access state alone, and
      // no BLOCKED retry is tried for this path.
      String message = gateCallback.apiConnector.gate.messageFor(accessState, null);
      ApiConnector.handleError(gateCallback.apiConnector, accessState, message, gateCallback.callback, gateCallback.retry);
    }
  }
}
