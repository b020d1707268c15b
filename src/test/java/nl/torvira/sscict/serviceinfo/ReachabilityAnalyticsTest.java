/*
 * Robolectric tests that run the app against the shared backend: one sends connectivity-change
 * broadcasts as the system would and counts the no-connection dialogs, the other checks that
 * screen views and a caught exception come back as Countly events in the backend log. Both begin
 * from Host's registration helpers. `noConnectionDialogs` idles the main looper before counting,
 * so dialogs posted by the receiver are included. `countly` reads only the log lines written after
 * the test began.
 */
package nl.torvira.sscict.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import nl.torvira.sscict.serviceinfo.receiver.NetworkChangeReceiver;
import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;

public class ReachabilityAnalyticsTest extends Host
{
  @Test
  public void connectivityChangeWhileOfflineShowsTheNoConnectionDialogOnce()
  {
    MainActivity main = registerAndActivate("offline@example.nl");
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    // The broadcast must resolve to `NetworkChangeReceiver` through the manifest, or
    // `sendBroadcast` would reach nothing and the counts below would prove nothing.
    assertEquals(NetworkChangeReceiver.class.getName(),
        main.getPackageManager().queryBroadcastReceivers(change, 0).get(0).activityInfo.name);
    // The test plays the system, which sends the change.
    main.sendBroadcast(change);
    // While the default network is active, a change shows no dialog.
    assertEquals(0, noConnectionDialogs(main));
    // With no active network info, the device reads as offline.
    shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    main.sendBroadcast(change);
    assertEquals(1, noConnectionDialogs(main));
    // A second change while offline still leaves one shown dialog, so the receiver does not open
    // another on top of it.
    main.sendBroadcast(change);
    assertEquals(1, noConnectionDialogs(main));
  }

  @Test
  public void screensAndCaughtExceptionsReachCountly()
  {
    // The backend and its log live across tests, so only lines after this index count here.
    int from = backend.log().size();
    MainActivity main = PushTest.withChoices("countly@example.nl");
    ((RecyclerView) main.findViewById(R.id.recycler_disruptions)).getChildAt(0).performClick();
    // One Scherm event per screen: registration, the list, and the detail opened by the click on
    // the first row.
    for (String screen : new String[] {"RegistreerScherm", "VerstoringenScherm", "VerstoringenDetailScherm"})
      waitFor(() -> countly(from, "event=Scherm {\"Scherm\":\"" + screen + "\"}"));
    // Offline, the start's token request fails; MainActivity logs it through logException.
    waitFor(() -> countly(from, "event=Firebase {\"Firebase\":\"java."));
  }

  private static boolean countly(int from, String part)
  {
    List<String> log = backend.log();
    return log.subList(from, log.size()).stream().anyMatch(line -> line.contains(part));
  }

  private static long noConnectionDialogs(MainActivity main)
  {
    shadowOf(Looper.getMainLooper()).idle();
    String text = main.getString(R.string.no_internet_connection);
    // `getShownDialogs` keeps every dialog shown in this test, so the count is of dialogs ever
    // shown with that message, not only of those still open.
    return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && text.equals(message((AlertDialog) d))).count();
  }
}
