package nl.torvira.sscict.serviceinfo.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.util.AnalyticsLogger;
import nl.torvira.sscict.serviceinfo.util.AppHelper;
import nl.torvira.sscict.serviceinfo.util.DialogHelper;
import nl.torvira.sscict.serviceinfo.util.AuthorizedJsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one connector, with its own request queue and registration service, per Context. Requests
 * sent through the gate carry the token it returns.
 */
public class ApiConnector
{
  /**
   * Keyed by the Context object itself. It is only touched inside the synchronized getInstance
   * and release; release removes a Context's entry when its screen is destroyed.
   */
  private static final HashMap<Context, ApiConnector> instances = new HashMap<>();

  /**
   * Keys of requests already retried once after a BLOCKED error. A second BLOCKED for the same key
   * is reported instead of retried. Success and reported failures remove the key.
   */
  ArrayList<String> pendingRequests = new ArrayList<>();

  final RequestQueue requestQueue;

  final Context context;
  final RegistrationService gate;

  /**
   * Receiver for reachability change broadcasts.
   */
  private BroadcastReceiver reachabilityReceiver;

  /**
   * Create a request queue for API requests, and a registration service.
   *
   * @param context the base context.
   */
  private ApiConnector(Context context)
  {
    VolleyLog.DEBUG = false;
    this.context = context;

    SSLSocketFactory socketFactory;

    // Load the Trust Store from the bundled certificate files.
    try
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null input creates an empty store. Without it, setCertificateEntry throws
      // KeyStoreException.
      trustStore.load(null, null);

      // The Staat der Nederlanden CA certificate.
      InputStream caInput = AppHelper.openAsset(context, "StaatderNederlandenOrganisatieServicesCA-G3.crt");
      Certificate ca = cf.generateCertificate(caInput);
      caInput.close();
      // Aliases must differ, or the second entry would replace the first.
      trustStore.setCertificateEntry("ca1", ca);
      // The QuoVadis PKIoverheid server CA certificate.
      InputStream caInput2 = AppHelper.openAsset(context, "QuoVadisPKIoverheidServerCA2020.crt");
      Certificate ca2 = cf.generateCertificate(caInput2);
      caInput2.close();
      trustStore.setCertificateEntry("ca2", ca2);

      // Create a TrustManager that trusts the CAs in the Trust Store.
      TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // The trust managers trust only the two CAs added above, so HTTPS through this factory
      // accepts only chains ending in one of them.
      trustFactory.init(trustStore);
      TrustManager[] trustManagers = trustFactory.getTrustManagers();
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers, null);
      socketFactory = sslContext.getSocketFactory();
    }
    catch (CertificateException | IOException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException exception)
    {
      // Any certificate or TLS setup failure aborts construction, so getInstance throws and stores
      // nothing.
      throw new RuntimeException(exception);
    }

    // Every request on this queue uses the socket factory built above.
    HurlStack hurlStack = new HurlStack(null, socketFactory);

    BasicNetwork network = new BasicNetwork(hurlStack);
    File cacheDir = this.context.getCacheDir();
    // Every connector uses the same "volley" folder in the app cache directory.
    DiskBasedCache cache = new DiskBasedCache(new File(cacheDir, "volley"));
    RequestQueue queue = new RequestQueue(cache, network);

    queue.start();

    this.requestQueue = queue;
    // The gate is created once per connector and shared by all its gated requests.
    this.gate = new RegistrationService(context);
  }

  /**
   * Check if there is an internet connection. If not, show a message dialog.
   *
   * @param context the activity context.
   */
  private void checkConnectivity(Context context)
  {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isConnected = cm.getActiveNetworkInfo() != null;
    // Shows at most one dialog, so repeated reachability broadcasts do not stack messages.
    if (!isConnected && !DialogHelper.isDialogShowing(this.context))
    {
      DialogHelper.createMessageDialog(this.context, R.string.oops, R.string.no_internet_connection).show();
    }
  }

  /**
   * Return the connector for the given context, creating it when needed.
   *
   * @param context my context.
   * @return the instance.
   */
  public static synchronized ApiConnector getInstance(Context context)
  {
    // The same Context object returns the same connector. Any other Context gets a new queue and
    // gate.
    ApiConnector instance = instances.get(context);
    if (instance == null)
    {
      instance = new ApiConnector(context);
      instances.put(context, instance);
    }
    return instance;
  }

  /**
   * Stop the connector of the given context, if any, and forget it, so that its queue's threads
   * and the context are let go. Called when the context's screen is destroyed.
   *
   * @param context my context.
   */
  public static synchronized void release(Context context)
  {
    ApiConnector instance = instances.remove(context);
    if (instance != null)
    {
      instance.requestQueue.stop();
    }
  }

  /**
   * Sent directly on the queue, not through the gate. The client key goes where gated requests put
   * the token.
   */
  public void refreshToken(String clientKey, final ResponseCallback<JSONObject> callback)
  {
    try
    {
      // The "{}" literal always parses. The catch exists only because JSONException is checked.
      JSONObject jsonBody = new JSONObject("{}");
      Request<JSONObject> request = new AuthorizedJsonObjectRequest(
          Request.Method.GET,
          "https://backend.example/simple-oauth/refresh",
          clientKey,
          jsonBody.toString(),
          new Response.Listener<JSONObject>()
          {
            @Override
            public void onResponse(final JSONObject response)
            {
              callback.onSuccess(response);
            }
          },
          new Response.ErrorListener()
          {
            @Override
            public void onErrorResponse(VolleyError error)
            {
              callback.onError(AppHelper.readableError(context, error));
            }
          });

      request.setShouldCache(false);
      // 60000 ms timeout and one retry. With a backoff of 1 the retry waits 60000 + 60000 = 120000
      // ms, so about 3 minutes in the worst case.
      request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1f));
      requestQueue.add(request);
    }
    catch (JSONException e)
    {
      // On failure the callback is never called, so the caller gets no result.
      AnalyticsLogger.getInstance().logException(ApiConnector.class.getSimpleName(), e);
    }
  }

  /**
   * Cancel all outgoing API requests.
   */
  public void cancelAll()
  {
    // The filter accepts every request, so all queued and in-flight requests on this queue are
    // cancelled, including refreshToken and register. Volley delivers no response for cancelled
    // requests.
    requestQueue.cancelAll(
        new RequestQueue.RequestFilter()
        {
          @Override
          public boolean apply(Request<?> request)
          {
            return true;
          }
        });
  }

  /**
   * Do a request for an array as result.
   *
   * @param method   GET, PUT or POST.
   * @param path     the request url path.
   * @param body     the request json object for PUT and POST methods.
   * @param callback the callback to invoke on completion.
   * @param retry    allow retry.
   */
  public void requestJsonArray(final int method,
                               final String path,
                               final JSONObject body,
                               final ResponseCallback<JSONArray> callback,
                               final boolean retry)
  {
    // The request is sent only after the gate reports back. Its path is appended to the fixed
    // api/v1 base.
    ArrayRequestGateCallback gateCallback
        = new ArrayRequestGateCallback(this, path, body, callback, retry, method);
    gate.requestGate(this, gateCallback);
  }

  /**
   * Do a request for an object as result.
   *
   * @param method      GET, PUT or POST.
   * @param netlocation the base url the path is appended to.
   * @param path        the request url path.
   * @param body        the request json object for PUT and POST methods.
   * @param callback    the callback to invoke on completion.
   * @param retry       allow retry.
   */
  public void requestJsonObject(final int method,
                                final String netlocation,
                                final String path,
                                final JSONObject body,
                                final ResponseCallback<JSONObject> callback,
                                final boolean retry)
  {
    ObjectRequestGateCallback gateCallback
        = new ObjectRequestGateCallback(this, path, body, callback, retry, method, netlocation);
    gate.requestGate(this, gateCallback);
  }

  public RegistrationService getGate()
  {
    return gate;
  }

  public void registerReachabilityReceiver()
  {
    // Checks once right away, then again on every broadcast.
    checkConnectivity(context);
    // Repeated calls register the receiver only once.
    if (reachabilityReceiver == null)
    {
      reachabilityReceiver =
          new BroadcastReceiver()
          {
            @Override
            public void onReceive(Context context, Intent intent)
            {
              checkConnectivity(context);
            }
          };
      // Listens for a custom action, not for system connectivity broadcasts. Must be paired with
      // unregisterReachabilityReceiver.
      context.registerReceiver(reachabilityReceiver,
          new IntentFilter("ReachabilityChangedFilterBroadcast"));
    }
  }

  public void fetchMessageTypes(ResponseCallback<JSONObject> callback, boolean retry)
  {
    try
    {
      JSONObject messageTypes = new JSONObject("{}");
      requestJsonObject(Request.Method.GET, "https://backend.example/api/v2/", "messagetypes?_format=json", messageTypes, callback, retry);
    }
    catch (JSONException e)
    {
      AnalyticsLogger.getInstance().logException(ApiConnector.class.getSimpleName(), e);
    }
  }

  public void register(String name, String mail, final ResponseCallback<JSONObject> callback)
  {
    // Only the base URL is logged, never the name or mail.
    Log.d("ApiConnector", "register with url https://backend.example/");
    try
    {
      JSONObject jsonBody = new JSONObject();
      jsonBody.put("name", name);
      jsonBody.put("mail", mail);
      String urlString = "https://backend.example/api/v1/register?_format=json";
      // Sent directly on the queue without the gate, so no token is attached.
      Request<JSONObject> request = new JsonObjectRequest(
          urlString,
          jsonBody,
          new Response.Listener<JSONObject>()
          {
            @Override
            public void onResponse(final JSONObject response)
            {
              callback.onSuccess(response);
            }
          },
          new Response.ErrorListener()
          {
            @Override
            public void onErrorResponse(VolleyError error)
            {
              callback.onError(AppHelper.readableError(context, error));
            }
          });

      request.setShouldCache(false);
      request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1f));
      requestQueue.add(request);
    }
    catch (JSONException e)
    {
      AnalyticsLogger.getInstance().logException(ApiConnector.class.getSimpleName(), e);
    }
  }

  public void unregisterReachabilityReceiver()
  {
    // Calling this again, or without registering first, does nothing.
    if (reachabilityReceiver != null)
    {
      context.unregisterReceiver(reachabilityReceiver);
      reachabilityReceiver = null;
    }
  }

  /**
   * The callback interface.
   *
   * @param <T> the response type.
   */
  public interface ResponseCallback<T>
  {
    /**
     * Calls this when request is successful and the response is fully parsed in a model.
     *
     * @param response the response.
     */
    public void onSuccess(T response);

    /**
     * Calls this when request has failed.
     *
     * @param volleyError the Volley error causing the request to fail.
     */
    public void onError(VolleyError volleyError);
  }

  /**
   * Key that identifies a request in the pending request list.
   */
  static String requestKey(ApiConnector connector, String path, JSONObject body)
  {
    // The connector argument is ignored. For example, path "messagetypes?_format=json" with an
    // empty body gives "messagetypes?_format=json:{}". Requests with the same path and body share
    // a key, whatever their method.
    return path + ":" + body.toString();
  }

  static void handleError(
      ApiConnector api,
      RegistrationService.AccessState accessState,
      String localizedMessage,
      ApiConnector.ResponseCallback callback,
      boolean retry)
  {
    // The dialog appears only when retry is allowed and no other dialog is showing.
    if (!DialogHelper.isDialogShowing(api.context) && retry)
    {
      DialogInterface.OnClickListener listener = new RegisterDialogListener(api);
      DialogHelper.createAccessDialog(api.context, accessState, localizedMessage, listener).show();
    }
    // The callback may be null. Otherwise it always gets the error, even when the dialog is shown.
    if (callback != null)
    {
      callback.onError(new VolleyError(localizedMessage));
    }
  }
}
