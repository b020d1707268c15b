/*
 * Tests of the first-run chain of choice dialogs (services, then locations, then appliances), of
 * the drawer items that reopen them, of the notification settings and of refused saves. Each save
 * is checked by the line the backend logs for it. The helpers read a dialog as the user sees it:
 * `rows` lists the laid-out rows with ticked ones marked *, `tap` clicks a row by its position,
 * and `press` clicks a button and idles the main looper so the dialog's handler runs before the
 * test goes on.
 */
package nl.torvira.sscict.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.StringJoiner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;
import nl.torvira.sscict.serviceinfo.view.activity.RegisterActivity;
import nl.torvira.sscict.serviceinfo.view.activity.SplashActivity;

/** A tall screen, so the choice dialogs show all their rows. */
@Config(qualifiers = "h1000dp")
public class SetupTest extends Host
{
  @Test
  public void firstRunChainSavesEachStepAndTheDrawerReopensTheSavedChoices()
  {
    registerAndActivate("setup@example.nl");
    AlertDialog services = awaitDialog(R.string.choose_one_or_more_services);
    // Four services, none ticked on a first run.
    assertEquals("Werkplek, Netwerk, Telefonie, Printen", rows(services));
    tap(services, 0);
    tap(services, 1);
    ok(services);
    // Saving the services already sends all five locations of the two chosen services.
    waitFor(() -> logged("services=[\"Werkplek\",\"Netwerk\"] locations=[1,2,3,4,5] appliances=[] push=true email=false"));
    // Netwerk left without a location: the warning, then the dialog again with the choice kept.
    AlertDialog locations = awaitDialog(R.string.choose_one_or_more_locations_for_each_service);
    // Both services' locations start ticked; the service names are header rows between them.
    assertEquals("Werkplek, Den Haag*, Zoetermeer*, Rijswijk*, Netwerk, Den Haag*, Utrecht*", rows(locations));
    // Unticks every location; ticking rows 1 and 3 leaves Netwerk with no location, which brings
    // the warning.
    locations.findViewById(R.id.noneButton).performClick();
    tap(locations, 1);
    tap(locations, 3);
    ok(locations);
    AlertDialog warning = awaitDialog(R.string.change_locations);
    assertEquals(text(R.string.choose_one_or_more_locations_for_each_service), message(warning));
    ok(warning);
    locations = awaitDialog(R.string.choose_one_or_more_locations_for_each_service);
    // The reopened dialog keeps the two ticks made before the warning.
    assertEquals("Werkplek, Den Haag*, Zoetermeer, Rijswijk*, Netwerk, Den Haag, Utrecht", rows(locations));
    // Row 6 is Netwerk's Utrecht.
    tap(locations, 6);
    ok(locations);
    // The saved ids: Den Haag 1, Rijswijk 3 and Utrecht 5, as ticked in rows 1, 3 and 6.
    waitFor(() -> logged("services=[\"Werkplek\",\"Netwerk\"] locations=[1,3,5] appliances=[]"));
    AlertDialog appliances = awaitDialog(R.string.choose_one_or_more_appliance);
    assertEquals("Outlook, SAP Personeelsportaal, Citrix Workspace, Digitaal Dossier", rows(appliances));
    // Row 2, Citrix Workspace, is saved as appliance 23.
    tap(appliances, 2);
    ok(appliances);
    waitFor(() -> logged("services=[\"Werkplek\",\"Netwerk\"] locations=[1,3,5] appliances=[23]"));
    // The appliances dialog was the last in the chain; nothing shows after it.
    waitFor(() -> dialog() == null);

    // After a restart (the choices read back from local storage) the drawer reopens each dialog.
    MainActivity restarted = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    // Each drawer item reopens its dialog with the saved ticks.
    assertEquals("Werkplek*, Netwerk*, Telefonie, Printen", rows(drawer(restarted, R.id.nav_edit_service, R.string.choose_one_or_more_services)));
    assertEquals("Werkplek, Den Haag*, Zoetermeer, Rijswijk*, Netwerk, Den Haag, Utrecht*", rows(drawer(restarted, R.id.nav_edit_location, R.string.choose_one_or_more_locations_for_each_service)));
    assertEquals("Outlook, SAP Personeelsportaal, Citrix Workspace*, Digitaal Dossier", rows(drawer(restarted, R.id.nav_edit_appliance, R.string.choose_one_or_more_appliance)));
  }

  @Test
  public void refusedSaveShowsItsReason()
  {
    MainActivity main = registerAndActivate("refused@example.nl");
    AlertDialog services = awaitDialog(R.string.choose_one_or_more_services);
    // Without services there are no locations to choose from.
    AlertDialog none = drawer(main, R.id.nav_edit_location, R.string.change_locations);
    assertEquals(text(R.string.no_service_selected), message(none));
    none.dismiss();
    tap(services, 0);
    // Every save is refused with this reason. The finally block turns it off again, since the
    // backend is shared by later tests.
    backend.refuseSaves("Opslag tijdelijk niet mogelijk");
    try
    {
      ok(services);
      AlertDialog oops = awaitDialog(R.string.oops);
      // The oops message puts the backend's reason into the string's format placeholder.
      assertEquals(String.format(text(R.string.edit_services_failed_reason_ps), "Opslag tijdelijk niet mogelijk"), message(oops));
    }
    finally
    {
      backend.refuseSaves(null);
    }
  }

  @Test
  public void notificationSettingsAreSavedAndFlipTheDrawerItem()
  {
    MainActivity main = registerAndActivate("push@example.nl");
    awaitDialog(R.string.choose_one_or_more_services);
    Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    // At first only the notifications-off item shows.
    assertTrue(menu.findItem(R.id.nav_notifications_off).isVisible());
    assertFalse(menu.findItem(R.id.nav_notifications_on).isVisible());
    AlertDialog settings = drawer(main, R.id.nav_notifications_off, R.string.push_notifications);
    // Flipping the two switches gives push=false and email=true in the saved settings.
    settings.findViewById(R.id.updatesOnOffSwitch).performClick();
    settings.findViewById(R.id.notificationsOnOffSwitch).performClick();
    ok(settings);
    waitFor(() -> logged("services=[] locations=[] appliances=[] push=false email=true"));
    // After the save the drawer flips to the notifications-on item.
    waitFor(() -> menu.findItem(R.id.nav_notifications_on).isVisible());
    assertFalse(menu.findItem(R.id.nav_notifications_off).isVisible());
  }

  @Test
  public void aNewRegistrationForgetsTheOldChoices()
  {
    MainActivity main = registerAndActivate("old@example.nl");
    AlertDialog services = awaitDialog(R.string.choose_one_or_more_services);
    // Ticks row 3, Printen, so the old account has a saved choice to forget.
    tap(services, 3);
    ok(services);
    awaitDialog(R.string.choose_one_or_more_locations_for_each_service);
    // The old account is refused; the access dialog's Register button leads to a new registration.
    backend.refuse("old@example.nl", "forbidden");
    // With the account refused, OK on the services dialog gets the access dialog instead of a
    // save.
    ok(drawer(main, R.id.nav_edit_service, R.string.choose_one_or_more_services));
    // The negative button of the access dialog leads to the register screen.
    press(awaitDialog(R.string.access), DialogInterface.BUTTON_NEGATIVE);
    RegisterActivity register = next(main, RegisterActivity.class);
    submit(register, "new@example.nl");
    waitFor(() -> backend.activationLink("new@example.nl") != null);
    backend.activate("new@example.nl");
    waitFor(register::isFinishing);
    next(register, MainActivity.class);
    // The new account's services dialog shows no ticks, so nothing of the old account's choices is
    // left.
    assertEquals("Werkplek, Netwerk, Telefonie, Printen", rows(awaitDialog(R.string.choose_one_or_more_services)));
  }

  /** Picks the drawer item as a tap on it does, and waits for the dialog it opens. */
  private static AlertDialog drawer(MainActivity main, int item, int titleId)
  {
    // Closes a dialog still showing, so `awaitDialog` finds the one this item opens.
    if (dialog() != null) press(dialog(), DialogInterface.BUTTON_NEGATIVE);
    Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    // Calls the activity's listener directly, as a tap on the item would.
    main.onNavigationItemSelected(menu.findItem(item));
    return awaitDialog(titleId);
  }

  private static String text(int id)
  {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  private static ListView list(AlertDialog dialog)
  {
    // Some dialogs have no list of their own; then their custom view is itself the list.
    return dialog.getListView() != null ? dialog.getListView() : (ListView) shadowOf(dialog).getView();
  }

  /** The dialog's rows as the user sees them, ticked ones marked with *. */
  private static String rows(AlertDialog dialog)
  {
    // Lets the list lay out its rows, since only laid-out children are read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    ListView list = list(dialog);
    StringJoiner rows = new StringJoiner(", ");
    for (int i = 0; i < list.getChildCount(); i++)
    {
      TextView row = (TextView) list.getChildAt(i);
      rows.add(row.getText() + (row instanceof CheckedTextView && ((CheckedTextView) row).isChecked() ? "*" : ""));
    }
    return rows.toString();
  }

  private static void tap(AlertDialog dialog, int position)
  {
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = list(dialog);
    // Child views are indexed from the first visible row, so the position is shifted by
    // `getFirstVisiblePosition` to find the row's view.
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
  }

  private static void ok(AlertDialog dialog)
  {
    press(dialog, DialogInterface.BUTTON_POSITIVE);
  }

  /** Presses a dialog button; the dialog hands the click on through the main looper. */
  private static void press(AlertDialog dialog, int button)
  {
    dialog.getButton(button).performClick();
    // The click is handed on through the main looper; idling runs it before the caller goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
