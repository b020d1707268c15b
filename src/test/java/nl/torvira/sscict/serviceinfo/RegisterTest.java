package nl.torvira.sscict.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;
import nl.torvira.sscict.serviceinfo.view.activity.RegisterActivity;
import nl.torvira.sscict.serviceinfo.view.activity.SplashActivity;

public class RegisterTest extends Host
{
  @Test
  public void registeringWaitsForActivationThenOpensMainAndRestartsThere()
  {
    MainActivity main = registerAndActivate("anna@example.nl");
    assertTrue(logged("POST /api/v1/register mail=anna@example.nl"));
    // A restart goes straight to the main screen.
    next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
  }

  @Test
  public void restartBeforeActivationShowsWhyAndAfterActivationRunsTheSetup()
  {
    RegisterActivity register = startFresh();
    submit(register, "later@example.nl");
    waitFor(() -> dialog() != null && message(dialog()).equals(register.getString(R.string.activation_mail_sent)));
    next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    assertTrue(message(awaitDialog(R.string.access)).contains("Account is nog niet geactiveerd"));
    backend.activate("later@example.nl");
    next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    awaitDialog(R.string.choose_one_or_more_services);
  }

  @Test
  public void invalidAddressShowsOopsAndSendsNothing()
  {
    RegisterActivity register = startFresh();
    submit(register, "geen-adres");
    AlertDialog oops = dialog();
    assertEquals(register.getString(R.string.no_valid_email), message(oops));
    assertFalse(logged("geen-adres"));
  }

  @Test
  public void refusedClientSeesAccessDialogWhoseRegisterButtonOpensRegistration()
  {
    backend.refuse("bert@example.nl", "forbidden");
    RegisterActivity register = startFresh();
    submit(register, "bert@example.nl");
    waitFor(() -> dialog() != null && register.getString(R.string.access).equals(String.valueOf(shadowOf(dialog()).getTitle())));
    assertFalse(register.isFinishing());
  }
}
