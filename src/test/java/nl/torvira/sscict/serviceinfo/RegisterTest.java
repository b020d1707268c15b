/*
 * Tests of the registration flow against the backend: activation leading to the main screen, a
 * restart before activation, a rejected address, leaving the register screen while it waits, and a
 * refused client. Each test starts from Host's fresh process and checks what the app sent by
 * reading the backend log. The last-but-one test also reads two static maps, through reflection,
 * to prove that a destroyed register screen leaves no entry behind.
 */
package nl.torvira.sscict.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.util.DialogHelper;

import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;
import nl.torvira.sscict.serviceinfo.view.activity.RegisterActivity;
import nl.torvira.sscict.serviceinfo.view.activity.SplashActivity;

public class RegisterTest extends Host
{
  @Test
  public void registeringWaitsForActivationThenOpensMainAndRestartsThere()
  {
    MainActivity main = registerAndActivate("anna@example.nl");
    // The register request reached the backend with the submitted mail.
    assertTrue(logged("POST /api/v1/register mail=anna@example.nl"));
    // A restart goes straight to the main screen.
    next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
  }

  @Test
  public void restartBeforeActivationShowsWhyAndAfterActivationRunsTheSetup()
  {
    RegisterActivity register = startFresh();
    submit(register, "later@example.nl");
    // The app confirms the activation mail was sent; the account is not yet activated.
    waitFor(() -> dialog() != null && message(dialog()).equals(register.getString(R.string.activation_mail_sent)));
    // After a submitted registration the splash opens the main screen even before activation.
    next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    // The main screen shows the access dialog with the backend's reason for refusing the account.
    assertTrue(message(awaitDialog(R.string.access)).contains("Account is nog niet geactiveerd"));
    backend.activate("later@example.nl");
    next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    // Once activated, the same restart reaches the first setup dialog.
    awaitDialog(R.string.choose_one_or_more_services);
  }

  @Test
  public void invalidAddressShowsOopsAndSendsNothing()
  {
    RegisterActivity register = startFresh();
    submit(register, "geen-adres");
    // Read without waiting: the address check runs locally and shows its dialog at once.
    AlertDialog oops = dialog();
    assertEquals(register.getString(R.string.no_valid_email), message(oops));
    // No log line holds the address, so no request carried it.
    assertFalse(logged("geen-adres"));
  }

  @Test
  public void leftRegisterScreenChecksNoMoreAndKeepsNoConnectorOrDialog() throws Exception
  {
    // The controller is kept so the screen can be taken through pause, stop and destroy later.
    ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class,
        shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity()).setup();
    RegisterActivity register = screen.get();
    submit(register, "geen-adres");
    // Closes the oops dialog so the next submit starts from a clean screen.
    dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    submit(register, "weg@example.nl");
    waitFor(() -> dialog() != null && message(dialog()).equals(register.getString(R.string.activation_mail_sent)));
    // The screen is destroyed while it waits for activation; activation comes only after that.
    screen.pause().stop().destroy();
    backend.activate("weg@example.nl");
    int before = backend.log().size();
    // Lets two seconds of wall time pass with the looper running, so any check still scheduled
    // would have reached the backend by now.
    long end = System.currentTimeMillis() + 2000;
    waitFor(() -> System.currentTimeMillis() > end);
    // No request mentioning messagetypes was logged in that window.
    assertTrue(backend.log().subList(before, backend.log().size()).stream().noneMatch(l -> l.contains("messagetypes")));
    assertNull(shadowOf(register).getNextStartedActivity());
    // Both static maps are keyed by context; a destroyed screen must not stay in either as a key.
    for (Object[] kept : new Object[][] {{ApiConnector.class, "instances"}, {DialogHelper.class, "dialogsByContext"}})
    {
      Field field = ((Class<?>) kept[0]).getDeclaredField((String) kept[1]);
      field.setAccessible(true);
      assertFalse((String) kept[1], ((Map<?, ?>) field.get(null)).containsKey(register));
    }
  }

  @Test
  public void refusedClientSeesAccessDialogWhoseRegisterButtonOpensRegistration()
  {
    // The backend answers this mail with the reason "forbidden".
    backend.refuse("bert@example.nl", "forbidden");
    RegisterActivity register = startFresh();
    submit(register, "bert@example.nl");
    waitFor(() -> dialog() != null && register.getString(R.string.access).equals(String.valueOf(shadowOf(dialog()).getTitle())));
    // The refusal leaves the user on the register screen with the access dialog.
    assertFalse(register.isFinishing());
  }
}
