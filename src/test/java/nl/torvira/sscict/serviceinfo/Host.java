package nl.torvira.sscict.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.data.FilterStore;
import nl.torvira.sscict.serviceinfo.model.DisruptionFilter;
import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;
import nl.torvira.sscict.serviceinfo.view.activity.RegisterActivity;
import nl.torvira.sscict.serviceinfo.view.activity.SplashActivity;
import standin.backend.BackendStandIn;

/** What the tests share: the backend stand-in, a fresh install per test, and the phone's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host
{
  protected static final BackendStandIn backend = BackendStandIn.start();

  /**
   * Answers still on their way to this test's screens are dropped when it ends: Robolectric runs
   * the main looper while it sets up the next test, before any @Before.
   */
  @After
  @SuppressWarnings("unchecked")
  public void dropPendingAnswers() throws Exception
  {
    Field connectors = ApiConnector.class.getDeclaredField("instances");
    connectors.setAccessible(true);
    Map<?, ApiConnector> instances = (Map<?, ApiConnector>) connectors.get(null);
    instances.values().forEach(ApiConnector::cancelAll);
    instances.clear();
  }

  /** Each test is a fresh install: the process-wide objects start anew, as after a restart. */
  @Before
  public void freshProcess() throws Exception
  {
    for (Object[] field : new Object[][] {{FilterStore.class, "instance"}, {nl.torvira.sscict.serviceinfo.api.RegistrationService.class, "currentToken"},
        {Class.forName("com.google.firebase.messaging.TopicsStore"), "topicsStoreWeakReference"}})
    {
      Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
      f.setAccessible(true);
      f.set(null, null);
    }
    DisruptionFilter.clearInstance();
    // The phone starts the manifest's FirebaseInitProvider before the app; Robolectric starts no providers.
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "nl.torvira.sscict.serviceinfo.firebaseinitprovider");
  }

  /** Lets the main looper and its clock run while Volley's threads talk to the stand-in. */
  protected static void waitFor(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  protected static boolean logged(String part)
  {
    return backend.log().stream().anyMatch(line -> line.contains(part));
  }

  protected static AlertDialog dialog()
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
  }

  /** The showing dialog with this title (the choice dialogs carry it in their custom title), else null. */
  protected static AlertDialog shown(int titleId)
  {
    String title = RuntimeEnvironment.getApplication().getString(titleId);
    for (Dialog d : ShadowDialog.getShownDialogs())
    {
      TextView custom = d.isShowing() ? d.findViewById(R.id.textView1) : null;
      if (d.isShowing() && title.equals(String.valueOf(custom != null ? custom.getText() : shadowOf(d).getTitle())))
        return (AlertDialog) d;
    }
    return null;
  }

  protected static AlertDialog awaitDialog(int titleId)
  {
    waitFor(() -> shown(titleId) != null);
    return shown(titleId);
  }

  protected static String message(AlertDialog dialog)
  {
    return String.valueOf(shadowOf(dialog).getMessage());
  }

  /** Starts the next activity that the given one opened, and checks its kind. */
  protected static <T extends Activity> T next(Activity from, Class<T> kind)
  {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(kind.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(kind, intent).setup().get();
  }

  protected static RegisterActivity startFresh()
  {
    return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), RegisterActivity.class);
  }

  protected static void submit(RegisterActivity activity, String mail)
  {
    ((EditText) activity.findViewById(R.id.emailEditText)).setText(mail);
    ((Button) activity.findViewById(R.id.registrationButton)).performClick();
  }

  /** Registers from the app's start, opens the activation link and follows the app to MainActivity. */
  protected static MainActivity registerAndActivate(String mail)
  {
    RegisterActivity register = startFresh();
    submit(register, mail);
    waitFor(() -> backend.activationLink(mail) != null);
    backend.activate(mail);
    waitFor(register::isFinishing);
    return next(register, MainActivity.class);
  }
}
