/*
 * Runs the app's start on the host under Robolectric and prints what the last screen shows. main
 * starts BackendStandIn, runs Screen as a JUnit test, stops the backend, prints each failure's
 * trace and exits with 0 on success or 1 otherwise. Screen.start builds SplashActivity, then
 * builds each activity the previous one started until none starts another, and print walks that
 * last window's views depth first.
 */
package nl.torvira.sscict.serviceinfo.launch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import nl.torvira.sscict.serviceinfo.view.activity.SplashActivity;
import standin.backend.BackendStandIn;

/**
 * The host's part of a start: Robolectric stands in for the phone. Starts the backend stand-in and
 * the manifest's launcher activity, follows the activity it opens, and prints that screen's texts.
 */
public class Launch
{
  public static void main(String[] args)
  {
    BackendStandIn backend = BackendStandIn.start();
    Result result = JUnitCore.runClasses(Screen.class);
    // Stopped here because System.exit below ends the JVM.
    backend.stop();
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Screen
  {
    @Test
    public void start()
    {
      // The phone starts the manifest's FirebaseInitProvider before any activity.
      Robolectric.setupContentProvider(FirebaseInitProvider.class, "nl.torvira.sscict.serviceinfo.firebaseinitprovider");
      // setup() drives the activity through create, start and resume.
      Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
      Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
      while (next != null)
      {
        // Passing the intent gives the new activity its extras.
        activity = Robolectric.buildActivity(classOf(next), next).setup().get();
        // Runs tasks posted to the main looper, so an activity they start is recorded before the
        // next check.
        ShadowLooper.idleMainLooper();
        next = Shadows.shadowOf(activity).getNextStartedActivity();
      }
      System.out.println("Screen: " + activity.getClass().getSimpleName());
      print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent)
    {
      try
      {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalStateException(e);
      }
    }

    private static void print(View view)
    {
      // A hidden view is skipped with all its children.
      if (view.getVisibility() != View.VISIBLE) return;
      if (view instanceof TextView)
      {
        TextView text = (TextView) view;
        // Empty text with hint "Mail" gives "[Mail]"; empty text without a hint gives "", which is
        // not printed.
        String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
        if (!shown.isEmpty()) System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
      }
      if (view instanceof ViewGroup)
      {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
