/*
 * Handles a failed object request the same way ArrayErrorListener handles array requests: no
 * access state gives the readable error to the caller, a first BLOCKED result starts one retry
 * marked by the key in pendingRequests, and every other case goes through handleError with the
 * gate's message. The one difference is that the retry here first goes back to the gate.
 */
package nl.torvira.sscict.serviceinfo.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.torvira.sscict.serviceinfo.util.AppHelper;

class ObjectErrorListener implements Response.ErrorListener
{
  final ObjectRequestGateCallback gateCallback;
  final String requestKey;

  ObjectErrorListener(ObjectRequestGateCallback gateCallback, String requestKey)
  {
    this.gateCallback = gateCallback;
    this.requestKey = requestKey;
  }

  @Override
  public void onErrorResponse(VolleyError error)
  {
    VolleyError cleanedUpError = AppHelper.readableError(gateCallback.apiConnector.context, error);
    RegistrationService.AccessState accessState = gateCallback.apiConnector.gate.accessStateForCode(error.networkResponse);
    if (accessState == null)
    {
      gateCallback.apiConnector.pendingRequests.remove(requestKey);
      gateCallback.callback.onError(cleanedUpError);
    }
    else if (accessState == RegistrationService.AccessState.BLOCKED && !gateCallback.apiConnector.pendingRequests.contains(requestKey))
    {
      gateCallback.apiConnector.pendingRequests.add(requestKey);
      // Unlike the array path, the gate is consulted before the delay. RetryGateCallback ignores
      // that outcome, and RetryRunnable then calls requestJsonObject, which asks the gate once
      // more.
      gateCallback.apiConnector.gate.requestGate(gateCallback.apiConnector, new RetryGateCallback(this));
    }
    else
    {
      gateCallback.apiConnector.pendingRequests.remove(requestKey);
      String message = gateCallback.apiConnector.gate.messageFor(accessState, cleanedUpError.getLocalizedMessage());
      ApiConnector.handleError(gateCallback.apiConnector, accessState, message, gateCallback.callback, gateCallback.retry);
    }
  }
}
