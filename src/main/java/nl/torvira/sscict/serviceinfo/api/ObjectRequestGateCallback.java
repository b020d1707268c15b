/*
 * Holds the parameters of one object request while the registration gate resolves a token. It
 * either reports the gate's refusal through handleError or sends an authorized request whose
 * listeners share the same request key. Unlike the array version, the base URL is supplied by the
 * caller, which lets one connector reach different API versions.
 */
package nl.torvira.sscict.serviceinfo.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import nl.torvira.sscict.serviceinfo.util.AuthorizedJsonObjectRequest;

import org.json.JSONObject;

class ObjectRequestGateCallback implements RegistrationService.GateCallback
{
  final ApiConnector apiConnector;
  final String path;
  final JSONObject body;
  final ApiConnector.ResponseCallback callback;
  final boolean retry;
  final int method;
  final String baseUrl;

  ObjectRequestGateCallback(ApiConnector apiConnector,
                      String path,
                      JSONObject body,
                      ApiConnector.ResponseCallback callback,
                      boolean retry,
                      int method, String baseUrl)
  {
    this.apiConnector = apiConnector;
    this.path = path;
    this.body = body;
    this.callback = callback;
    this.retry = retry;
    this.method = method;
    this.baseUrl = baseUrl;
  }

  @Override
  public void onGateResult(String token, RegistrationService.AccessState accessState, String errorMessage)
  {
    // The key is built from path and body only, so the base URL is left out, and body must not be
    // null.
    final String requestKey = ApiConnector.requestKey(apiConnector, path, body);

    if (accessState != null)
    {
      apiConnector.pendingRequests.remove(requestKey);
      ApiConnector.handleError(apiConnector, accessState, errorMessage, callback, retry);
    }
    else
    {
      // This is plain concatenation: a base ending in a slash and a path such as
      // "messagetypes?_format=json" join directly, because neither side adds or strips a
      // separator.
      final String requestUrl = baseUrl + path;
      final Request<JSONObject> request
          = new AuthorizedJsonObjectRequest(method, requestUrl, token, body.toString(),
          new ObjectSuccessListener(this, requestKey),
          new ObjectErrorListener(this, requestKey));
      request.setShouldCache(false);
      // The timeout is 60 seconds with one Volley retry, and the multiplier of 1 doubles that
      // retry's timeout to 120 seconds.
      request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1f));
      apiConnector.requestQueue.add(request);
    }
  }
}
