package nl.torvira.sscict.serviceinfo.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The access gate. Registration stores a client key; every gated request asks for a token, which
 * is refreshed with that key. The client key lives in SharedPreferences and the current token in
 * a static field, so every instance (ApiConnector makes one per Context) shares them.
 */
public class RegistrationService
{
  private static final String PREFERENCES_NAME = "RegistrationPreferences";
  private static final String CLIENT_KEY = "ClientKey";

  private static final String FAILED_CHECK_TEXT = "De toegang kon niet worden gecontroleerd.";
  private static final String FAILED_REGISTRATION_TEXT = "Registreren is mislukt.";

  /**
   * The last token the server issued and has not rejected, or null.
   */
  private static String currentToken;

  private final SharedPreferences preferences;

  /**
   * Why the server refused access.
   */
  public enum AccessState
  {
    FORBIDDEN,
    BLOCKED,
    NOT_REGISTERED
  }

  /**
   * Receives the outcome of the gate: a token and no access state when access is granted, else no
   * token, the access state and the message the user reads.
   */
  public interface GateCallback
  {
    void onGateResult(String token, AccessState accessState, String message);
  }

  public RegistrationService(Context context)
  {
    this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * True once a registration has returned a client key.
   */
  public boolean isRegistered()
  {
    return getClientKey() != null;
  }

  /**
   * True while a client key is stored, activated or not: screens then ask the server, and a
   * refusal (e.g. not yet activated) reaches the user in the access dialog. No refusal closes it,
   * so every later resume and start asks again.
   */
  public boolean isOpen()
  {
    return isRegistered();
  }

  /**
   * Hands a token to the callback, or the refusal with its message. Without a client key the
   * answer is NOT_REGISTERED and nothing is sent. A cached token is reused until the server
   * rejects it; otherwise a new one is refreshed with the client key.
   */
  public void requestGate(ApiConnector apiConnector, final GateCallback callback)
  {
    final String clientKey = getClientKey();
    if (clientKey == null)
    {
      callback.onGateResult(null, AccessState.NOT_REGISTERED, messageFor(AccessState.NOT_REGISTERED, null));
      return;
    }

    String token = currentToken;
    if (token != null)
    {
      callback.onGateResult(token, null, null);
      return;
    }

    apiConnector.refreshToken(clientKey, new ApiConnector.ResponseCallback<JSONObject>()
    {
      @Override
      public void onSuccess(JSONObject response)
      {
        // A 200 can still refuse access, e.g. {"access": "forbidden"} while not activated. Without
        // a token there is nothing to send with: reported like a failed check, see onError.
        String token = granted(response, "access_token", AccessState.BLOCKED, FAILED_CHECK_TEXT, callback);
        if (token == null)
        {
          return;
        }

        currentToken = token;
        callback.onGateResult(token, null, null);
      }

      @Override
      public void onError(VolleyError volleyError)
      {
        // Without an access code (no connection, time-out, server error) there is no token, and
        // the callers only know "token" or "refused": reported as BLOCKED, the temporary refusal,
        // with the real reason as the message.
        reportError(volleyError, AccessState.BLOCKED, FAILED_CHECK_TEXT, callback);
      }
    });
  }

  /**
   * Registers the address (as name and mail). Success keeps the returned client key and calls back
   * with all nulls. A failure calls back with the access state (FORBIDDEN when the answer had no
   * access code) and the reason.
   */
  public void register(ApiConnector apiConnector, String mail, final GateCallback callback)
  {
    apiConnector.register(mail, mail, new ApiConnector.ResponseCallback<JSONObject>()
    {
      @Override
      public void onSuccess(JSONObject response)
      {
        String clientKey = granted(response, "client_key", AccessState.FORBIDDEN, FAILED_REGISTRATION_TEXT, callback);
        if (clientKey == null)
        {
          return;
        }

        preferences.edit().putString(CLIENT_KEY, clientKey).commit();
        // A token of the previous client is no use to the new one.
        forgetToken();
        callback.onGateResult(null, null, null);
      }

      @Override
      public void onError(VolleyError volleyError)
      {
        reportError(volleyError, AccessState.FORBIDDEN, FAILED_REGISTRATION_TEXT, callback);
      }
    });
  }

  /**
   * 401 BLOCKED, 403 FORBIDDEN, 410 NOT_REGISTERED, anything else (or no response) null. When it
   * reports a state, the current token is forgotten, so the next gate request refreshes.
   */
  public AccessState accessStateForCode(NetworkResponse networkResponse)
  {
    if (networkResponse == null)
    {
      return null;
    }
    AccessState accessState;
    switch (networkResponse.statusCode)
    {
      case 401:
        accessState = AccessState.BLOCKED;
        break;
      case 403:
        accessState = AccessState.FORBIDDEN;
        break;
      case 410:
        accessState = AccessState.NOT_REGISTERED;
        break;
      default:
        return null;
    }
    forgetToken();
    return accessState;
  }

  /**
   * The state named by the body's "access" field ("forbidden", "blocked", "not_registered"), else
   * null. Like accessStateForCode it forgets the current token when it reports a state.
   */
  public AccessState accessStateForResponse(JSONObject response)
  {
    if (response == null)
    {
      return null;
    }
    String access = response.optString("access", "");
    AccessState accessState;
    if ("forbidden".equalsIgnoreCase(access))
    {
      accessState = AccessState.FORBIDDEN;
    }
    else if ("blocked".equalsIgnoreCase(access))
    {
      accessState = AccessState.BLOCKED;
    }
    else if ("not_registered".equalsIgnoreCase(access))
    {
      accessState = AccessState.NOT_REGISTERED;
    }
    else
    {
      return null;
    }
    forgetToken();
    return accessState;
  }

  /**
   * The text the user reads for the state, with the detail (e.g. the server's message) below it
   * when there is one.
   */
  public String messageFor(AccessState accessState, String detail)
  {
    String text;
    if (accessState == AccessState.FORBIDDEN)
    {
      text = "U heeft geen toegang tot Serviceinfo.";
    }
    else if (accessState == AccessState.BLOCKED)
    {
      text = "Uw toegang tot Serviceinfo is geblokkeerd.";
    }
    else if (accessState == AccessState.NOT_REGISTERED)
    {
      text = "U bent niet geregistreerd. Registreer u opnieuw.";
    }
    else
    {
      text = FAILED_CHECK_TEXT;
    }
    return withDetail(text, detail);
  }

  /**
   * The answer's field, or null after handing on the refusal: the access state the body names,
   * else, when the field is missing, the fallback state with the fallback text.
   */
  private String granted(JSONObject response, String field, AccessState fallback, String fallbackText, GateCallback callback)
  {
    AccessState accessState = accessStateForResponse(response);
    String value = response.optString(field, "");
    if (accessState != null)
    {
      callback.onGateResult(null, accessState, messageFor(accessState, detailOf(response)));
    }
    else if (value.isEmpty())
    {
      callback.onGateResult(null, fallback, withDetail(fallbackText, detailOf(response)));
    }
    else
    {
      return value;
    }
    return null;
  }

  /**
   * Hands on a failed answer (already readable through AppHelper.readableError, with the raw
   * network response): its access state, else the fallback state with the fallback text, each with
   * the reason.
   */
  private void reportError(VolleyError volleyError, AccessState fallback, String fallbackText, GateCallback callback)
  {
    AccessState accessState = accessStateForCode(volleyError.networkResponse);
    String reason = volleyError.getLocalizedMessage();
    if (accessState != null)
    {
      callback.onGateResult(null, accessState, messageFor(accessState, reason));
    }
    else
    {
      callback.onGateResult(null, fallback, withDetail(fallbackText, reason));
    }
  }

  private String getClientKey()
  {
    String clientKey = preferences.getString(CLIENT_KEY, null);
    return clientKey == null || clientKey.isEmpty() ? null : clientKey;
  }

  private static String withDetail(String text, String detail)
  {
    return detail == null || detail.isEmpty() ? text : text + "\n\n" + detail;
  }

  private static String detailOf(JSONObject response)
  {
    String message = response.optString("message", "");
    return message.isEmpty() ? null : message;
  }

  private static synchronized void forgetToken()
  {
    currentToken = null;
  }
}
