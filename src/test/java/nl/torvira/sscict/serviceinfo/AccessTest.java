/*
 * Each test registers and activates a client, waits until the backend has logged its domains
 * request, then makes the backend block or refuse that client and fetches the message types
 * through ApiConnector. With one block the fetch still succeeds and the log shows exactly one
 * blocked request. With two blocks it fails and the access dialog appears, whose negative button
 * starts RegisterActivity. A "not_registered" refusal fails with a dialog whose message starts
 * with the NOT_REGISTERED text of RegistrationService.
 */
package nl.torvira.sscict.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.volley.VolleyError;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;
import nl.torvira.sscict.serviceinfo.view.activity.RegisterActivity;

public class AccessTest extends Host
{
  /** Fetches the message types through the gate, as MainActivity does, and waits for the outcome. */
  private static Object fetch(MainActivity main)
  {
    // Holds the response on success or the VolleyError on failure; while it is still null, waitFor
    // keeps polling.
    AtomicReference<Object> outcome = new AtomicReference<>();
    ApiConnector.getInstance(main).fetchMessageTypes(new ApiConnector.ResponseCallback<JSONObject>()
    {
      @Override
      public void onSuccess(JSONObject response)
      {
        outcome.set(response);
      }

      @Override
      public void onError(VolleyError volleyError)
      {
        outcome.set(volleyError);
      }
    }, true);
    waitFor(() -> outcome.get() != null);
    return outcome.get();
  }

  /**
   * Returns only once the backend has logged the domains request for this mail, so start-up has
   * reached that request before a test changes how the backend answers.
   */
  private static MainActivity settled(String mail)
  {
    MainActivity main = registerAndActivate(mail);
    waitFor(() -> logged("/api/v1/domains mail=" + mail));
    return main;
  }

  @Test
  public void blockedRequestIsRetriedOnceWithAFreshToken()
  {
    MainActivity main = settled("cor@example.nl");
    // One block: the fetch must still end in a JSONObject, with exactly one blocked line logged
    // for this mail.
    backend.block("cor@example.nl", 1);
    assertTrue(fetch(main) instanceof JSONObject);
    assertEquals(1, backend.log().stream().filter(l -> l.contains("mail=cor@example.nl blocked")).count());
  }

  @Test
  public void secondBlockIsReportedInTheAccessDialogWhoseRegisterButtonOpensRegistration()
  {
    MainActivity main = settled("dirk@example.nl");
    // Two blocks: the fetch ends in a VolleyError and the access dialog is shown.
    backend.block("dirk@example.nl", 2);
    assertTrue(fetch(main) instanceof VolleyError);
    AlertDialog access = dialog();
    assertEquals(main.getString(R.string.access), String.valueOf(shadowOf(access).getTitle()));
    access.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Runs the work the click posted to the main looper before the started activity is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void clientTheServerNoLongerKnowsIsToldToRegister()
  {
    MainActivity main = settled("eva@example.nl");
    backend.refuse("eva@example.nl", "not_registered");
    assertTrue(fetch(main) instanceof VolleyError);
    // Only the start is compared, so the dialog may add text after the NOT_REGISTERED message.
    assertTrue(message(dialog()).startsWith(new nl.torvira.sscict.serviceinfo.api.RegistrationService(main).messageFor(
        nl.torvira.sscict.serviceinfo.api.RegistrationService.AccessState.NOT_REGISTERED, null)));
  }
}
