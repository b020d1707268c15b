/*
 * Handles a failed array request by sorting the error with the gate's access state. With no access
 * state, the readable error goes straight to the caller. A first BLOCKED result schedules one
 * delayed retry. Any other state, or a second BLOCKED result, is reported through
 * ApiConnector.handleError. The request key in the connector's shared pendingRequests list is what
 * marks a retry as already under way.
 */
package nl.torvira.sscict.serviceinfo.api;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.torvira.sscict.serviceinfo.util.AppHelper;

class ArrayErrorListener implements Response.ErrorListener
{
  final ArrayRequestGateCallback gateCallback;
  final String requestKey;

  ArrayErrorListener(ArrayRequestGateCallback gateCallback, String requestKey)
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
      // The key stays in the list while the retry runs, so if the retried request is BLOCKED again
      // it falls to the else branch and fails instead of looping.
      gateCallback.apiConnector.pendingRequests.add(requestKey);
      // The Handler is bound to the current thread's looper, and the retry runs one second (1000
      // ms) later.
      new Handler().postDelayed(new ArrayRetryRunnable(this), 1000);
    }
    else
    {
      gateCallback.apiConnector.pendingRequests.remove(requestKey);
      String message = gateCallback.apiConnector.gate.messageFor(accessState, cleanedUpError.getLocalizedMessage());
      ApiConnector.handleError(gateCallback.apiConnector, accessState, message, gateCallback.callback, gateCallback.retry);
    }
  }
}
