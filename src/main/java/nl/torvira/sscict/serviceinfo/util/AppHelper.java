package nl.torvira.sscict.serviceinfo.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own helpers: assets, readable errors, fragment navigation, dates and the version
 * name.
 */
public final class AppHelper
{
  private AppHelper()
  {
  }

  /**
   * Opens the named file from the app's assets. The caller closes the stream.
   */
  public static InputStream openAsset(Context context, String assetName) throws IOException
  {
    return context.getAssets().open(assetName);
  }

  /**
   * A VolleyError whose (localized) message a user can read: no connection, time-out, the
   * server's {"message": "..."}, else the error's own message or the HTTP status. It keeps the raw
   * error's networkResponse, so listeners can still read the status code, and the raw error as
   * its cause.
   */
  public static VolleyError readableError(Context context, VolleyError error)
  {
    if (error == null)
    {
      return new VolleyError("Onbekende fout");
    }
    ReadableVolleyError readable = new ReadableVolleyError(error.networkResponse, readableMessage(error));
    readable.initCause(error);
    return readable;
  }

  /**
   * Shows the fragment in the container and puts it on the back stack, so Back returns.
   */
  public static void showFragment(Context context, int containerId, Fragment fragment)
  {
    FragmentManager fragmentManager = fragmentActivity(context).getSupportFragmentManager();
    fragmentManager.beginTransaction()
        .setReorderingAllowed(true)
        .replace(containerId, fragment)
        .addToBackStack(null)
        .commitAllowingStateLoss();
  }

  /**
   * Shows the fragment as the root of the container: the back stack is cleared and this
   * transaction is not added to it.
   */
  public static void showRootFragment(Context context, int containerId, Fragment fragment)
  {
    FragmentManager fragmentManager = fragmentActivity(context).getSupportFragmentManager();
    // Popping is refused once the state is saved; the replace below still goes through.
    if (!fragmentManager.isStateSaved())
    {
      fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    // Reordering (here and in showFragment) runs the pop and this replace together, so the popped
    // root is not resumed on its way out (its loads would answer a fragment already gone).
    fragmentManager.beginTransaction()
        .setReorderingAllowed(true)
        .replace(containerId, fragment)
        .commitAllowingStateLoss();
  }

  /**
   * The date as the screens and the share text show it, "dd-MM-yyyy HH:mm"; "" for null.
   */
  public static String formatDate(Date date)
  {
    if (date == null)
    {
      return "";
    }
    return new SimpleDateFormat("dd-MM-yyyy HH:mm", new Locale("nl")).format(date);
  }

  /**
   * The app's versionName, or "" when the package manager does not know it.
   */
  public static String getVersionName(Context context)
  {
    try
    {
      String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      return versionName == null ? "" : versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return "";
    }
  }

  private static String readableMessage(VolleyError error)
  {
    if (error instanceof NoConnectionError)
    {
      return "Geen internetverbinding";
    }
    if (error instanceof TimeoutError)
    {
      return "De server reageert niet (time-out)";
    }

    NetworkResponse response = error.networkResponse;
    String serverMessage = serverMessage(response);
    if (serverMessage != null)
    {
      return serverMessage;
    }
    if (error instanceof NetworkError && response == null)
    {
      return "Netwerkfout, controleer de internetverbinding";
    }

    String ownMessage = error.getMessage();
    if (ownMessage != null && !ownMessage.isEmpty())
    {
      return ownMessage;
    }
    if (response != null)
    {
      return "Serverfout (HTTP " + response.statusCode + ")";
    }
    return "Onbekende fout";
  }

  /**
   * The "message" of a JSON body, or null.
   */
  private static String serverMessage(NetworkResponse response)
  {
    if (response == null || response.data == null || response.data.length == 0)
    {
      return null;
    }
    try
    {
      JSONObject body = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
      String message = body.optString("message", "");
      return message.isEmpty() ? null : message;
    }
    catch (JSONException e)
    {
      return null;
    }
  }

  /**
   * The activity behind the context, unwrapping ContextWrappers.
   */
  private static FragmentActivity fragmentActivity(Context context)
  {
    Context current = context;
    while (current instanceof ContextWrapper)
    {
      if (current instanceof FragmentActivity)
      {
        return (FragmentActivity) current;
      }
      current = ((ContextWrapper) current).getBaseContext();
    }
    throw new IllegalArgumentException("No FragmentActivity behind " + context);
  }

  /**
   * VolleyError has no constructor taking both a message and a response.
   */
  private static final class ReadableVolleyError extends VolleyError
  {
    private final String message;

    ReadableVolleyError(NetworkResponse networkResponse, String message)
    {
      super(networkResponse);
      this.message = message;
    }

    @Override
    public String getMessage()
    {
      return message;
    }
  }
}
