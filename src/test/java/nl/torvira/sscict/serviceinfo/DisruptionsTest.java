/*
 * Drives MainActivity through the three choice dialogs (services, locations per service,
 * appliances) and then checks the Open and Closed tabs, the detail screen with its share intent,
 * the drawer's info and privacy dialogs, and a failed load followed by a pull-to-refresh. Each
 * test runs with the default time zone set to Europe/Amsterdam, so the formatted times match the
 * expected texts. The helpers find a tab by the TypeKey argument among the child fragments of the
 * fragment in content_frame. They read view texts joined as "text|", so one assertion compares
 * several views at once.
 */
package nl.torvira.sscict.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionDetailFragment;
import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionsFragment;
import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;

/** Choices Werkplek/Den Haag, Netwerk/Utrecht, Outlook and Citrix: open 101, 102, 104, 108; closed 103. */
@Config(qualifiers = "h1000dp")
public class DisruptionsTest extends Host
{
  /**
   * Regex for the refresh line plus the separator that text() adds, e.g. "Laatst bijgewerkt:
   * 09:05u|"; the pipe is escaped because it would otherwise mean alternation.
   */
  private static final String TIME = "Laatst bijgewerkt: \\d\\d:\\d\\du\\|";
  /**
   * Taken when the test object is built, before dutchTime changes the default, so ownTime can
   * restore it.
   */
  private final TimeZone zone = TimeZone.getDefault();

  @Before
  public void dutchTime()
  {
    // SimpleDateFormat formats in the default zone, so expected times such as 16-12-2026 08:10
    // only come out in this zone.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
  }

  @After
  public void ownTime()
  {
    // The default zone is JVM-wide; restoring it keeps later tests unaffected.
    TimeZone.setDefault(zone);
  }

  @Test
  public void tabsListTheChosenIncidentsWithRefreshTimeHelpdeskInfoAndPrivacy()
  {
    MainActivity main = chosen("lijst@example.nl");
    // rows() reads only the children the RecyclerView has laid out, so all four rows must fit on
    // screen.
    assertEquals("Aanmelden op de werkplek duurt langer dan normaal.|Geen netwerkverbinding op de derde verdieping.|"
        + "Afspraken in gedeelde agenda's worden niet bijgewerkt.|Afdrukopdrachten blijven in de wachtrij staan.|", rows(main, 0));
    assertEquals("Citrix Workspace gaf een foutmelding bij het starten.|", rows(main, 1));
    PagerAdapter pages = ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter();
    assertEquals("Open|Gesloten", pages.getPageTitle(0) + "|" + pages.getPageTitle(1));
    assertTrue(text(tab(main, 0), R.id.latest_refresh).matches(TIME));
    // The phone text keeps its spaces, while the link target below has only digits.
    assertEquals("Telefoon: 070 123 45 67|E-mail: servicedesk@ssc-ict.example|", text(tab(main, 0), R.id.helpdesk_phone, R.id.helpdesk_email));
    Spanned phone = (Spanned) ((TextView) tab(main, 0).findViewById(R.id.helpdesk_phone)).getText();
    assertEquals("tel:0701234567", phone.getSpans(0, phone.length(), URLSpan.class)[0].getURL());

    // Triggers the drawer item as if tapped; the info dialog must show the version and the contact
    // line.
    drawer(main, R.id.nav_info);
    String info = text(shown(R.string.info).getWindow().getDecorView(), R.id.titleTextView);
    assertTrue(info, info.contains("Versie 1.0.0") && info.contains("contact: https://www.ssc-ict.example/servicedesk|"));
    assertEquals("V1.0.0|", text(main.findViewById(R.id.nav_view), R.id.versionTextView));
    drawer(main, R.id.nav_privacy);
    assertTrue(text(shown(R.string.privacy).getWindow().getDecorView(), R.id.titleTextView).endsWith("niet aan derden verstrekt.|"));
  }

  @Test
  public void rowOpensItsDetailWhoseShareSendsItAndBackOrDrawerReturnToTabs()
  {
    MainActivity main = chosen("detail@example.nl");
    // Opens the first row of the Open tab, which is expected to be INC-0101.
    View detail = open(main, 0, 0);
    assertEquals("Details", String.valueOf(main.getSupportActionBar().getTitle()));
    assertEquals("Aanmelden op de werkplek duurt langer dan normaal.|INC-0101|Gemeld: 16-12-2026 08:10|Bijgewerkt: 16-12-2026 11:30|",
        text(detail, R.id.summaryText, R.id.referenceText, R.id.createdText, R.id.updatedText));
    // The HTML description holds list items, which render as two BulletSpans.
    assertEquals(2, bullets(detail.findViewById(R.id.disruptionText)));
    // This incident shows no details block, while the closed one opened below shows it with text.
    assertEquals(View.GONE, detail.findViewById(R.id.detailsLayout).getVisibility());
    RecyclerView updates = detail.findViewById(R.id.recycler_updates);
    // The first update row shows its date and its description, whose rendered text ends in two
    // newlines.
    assertEquals("16-12-2026 09:15|De oorzaak is gevonden in de aanmeldserver.\n\n|", text(updates.getChildAt(0), R.id.updatedText, R.id.descriptionText));
    assertEquals(2, bullets(updates.getChildAt(1).findViewById(R.id.descriptionText)));
    // The share item is shown only while a detail is on screen.
    assertTrue(share(main).isVisible());

    main.onBackPressed();
    // Back returns to the tabs; wait until the Closed tab's view exists again before using it.
    waitFor(() -> tab(main, 1) != null);
    assertFalse(share(main).isVisible());
    assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
    ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
    // Opens the only row of the Closed tab.
    detail = open(main, 1, 0);
    assertEquals("INC-0103|Oorzaak: een verlopen certificaat op de Citrix-gateway. Het certificaat is vernieuwd.|",
        text(detail, R.id.referenceText, R.id.detailsText));
    assertEquals(View.VISIBLE, detail.findViewById(R.id.detailsLayout).getVisibility());
    main.findViewById(R.id.shareButton).performClick();
    // The chooser is started asynchronously, so wait until it has been recorded.
    waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The share text is: title, created date, blank line, description, blank line, "start - end",
    // blank line, then each update as its description and date on separate lines.
    assertEquals("Citrix Workspace niet bereikbaar in Rijswijk\n14-12-2026 07:50\n\n"
        + "Bij het starten van Citrix Workspace verscheen de melding dat de server niet bereikbaar is.\n\n14-12-2026 07:45 - 14-12-2026 10:30\n"
        + "\nDe storing is verholpen. Herstart Citrix Workspace als u nog een foutmelding ziet.\n14-12-2026 10:35\n",
        ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

    // The drawer item also leaves the detail; wait until the Open tab again lists all four
    // incidents.
    drawer(main, R.id.nav_disruptions);
    waitFor(() -> tab(main, 0) != null && count(main, 0) == 4);
    assertFalse(share(main).isVisible());
    // Back with the drawer open on the tabs only closes the drawer.
    ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    main.onBackPressed();
    // Back only closed the drawer, so the activity keeps running and a row can still be opened.
    assertFalse(main.isFinishing());
    // The second open incident has no reference and shows "-".
    assertEquals("-|", text(open(main, 0, 1), R.id.referenceText));
  }

  @Test
  public void failedLoadShowsOopsWithReasonAndASwipeLoadsChoicesMatchingNone() throws Exception
  {
    // The selector is JVM-wide, so the original is kept and restored in the finally block.
    ProxySelector direct = ProxySelector.getDefault();
    // The incidents requests cannot connect (a dead proxy); everything else goes straight to the stand-in.
    Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1));
    ProxySelector.setDefault(new ProxySelector()
    {
      @Override
      public List<Proxy> select(URI uri)
      {
        // Only requests whose path contains "incidents" are routed through the unreachable proxy.
        return List.of(uri.getPath().contains("incidents") ? dead : Proxy.NO_PROXY);
      }

      @Override
      public void connectFailed(URI uri, SocketAddress address, IOException e)
      {
      }
    });
    MainActivity main;
    AlertDialog oops;
    try
    {
      // Service row 3, location {0, 0} and no appliances, a choice that matches no incident.
      main = setUp("leeg@example.nl", new int[] {3}, new int[][] {{0, 0}}, new int[] {});
      oops = awaitDialog(R.string.oops);
    }
    finally
    {
      // Restored even if waiting for the dialog fails, so the swipe below connects directly.
      ProxySelector.setDefault(direct);
    }
    // The connection failure comes out as "Geen internetverbinding", which is filled into the oops
    // message.
    assertEquals(main.getString(R.string.fetch_disruptions_failed_reason_ps, "Geen internetverbinding"), message(oops));
    // No load has succeeded yet, so the refresh line still reads "nog niet".
    assertEquals("Laatst bijgewerkt: nog niet|", text(tab(main, 0), R.id.latest_refresh));
    oops.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

    // Only requests logged after this point, i.e. those caused by the swipe, are searched below.
    int before = backend.log().size();
    View swipe = tab(main, 0).findViewById(R.id.swipe_container);
    // A drag at x 100 from y 10 down to y 500, then release; the assertions below rely on this
    // starting a refresh.
    for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}})
      swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
    // The pull starts the spinner (child 1); Robolectric draws no frames, so end its animation as a frame would.
    Method end = View.class.getDeclaredMethod("onAnimationEnd");
    end.setAccessible(true);
    end.invoke(((ViewGroup) swipe).getChildAt(1));
    // A refresh time appears only once the reload has succeeded.
    waitFor(() -> text(tab(main, 0), R.id.latest_refresh).matches(TIME));
    // The Open tab's request must log exactly this filter and an empty result.
    assertTrue(backend.log().subList(before, backend.log().size()).stream().anyMatch(l -> l.contains("[open] services=[Printen] locations=[9] appliances=[] found=[] ")));
    // With no incidents the empty view shows and the list is hidden.
    assertEquals(View.VISIBLE, tab(main, 0).findViewById(R.id.empty).getVisibility());
    assertEquals(View.GONE, list(main, 0).getVisibility());
  }

  private static MainActivity chosen(String mail)
  {
    // Services 0 and 1, location {0, 0} and {1, 1}, appliances 0 and 2; this choice yields four
    // open incidents and one closed.
    MainActivity main = setUp(mail, new int[] {0, 1}, new int[][] {{0, 0}, {1, 1}}, new int[] {0, 2});
    waitFor(() -> count(main, 0) == 4 && count(main, 1) == 1);
    return main;
  }

  /** Walks the app's setup chain: services by row, locations as {service, location}, appliances by row. */
  private static MainActivity setUp(String mail, int[] services, int[][] locations, int[] appliances)
  {
    MainActivity main = registerAndActivate(mail);
    AlertDialog d = awaitDialog(R.string.choose_one_or_more_services);
    // Each listed row is clicked once, toggling it on in the multi-choice list.
    for (int i : services) d.getListView().performItemClick(null, i, i);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    d = awaitDialog(R.string.choose_one_or_more_locations_for_each_service);
    // The none button is pressed before the chosen children are clicked.
    d.findViewById(R.id.noneButton).performClick();
    // The expandable list is the first child of the dialog's custom frame.
    ExpandableListView list = (ExpandableListView) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
    for (int[] l : locations)
      list.performItemClick(list.getExpandableListAdapter().getChildView(l[0], l[1], false, null, list),
          list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(l[0], l[1])), 0);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    d = awaitDialog(R.string.choose_one_or_more_appliance);
    for (int i : appliances) d.getListView().performItemClick(null, i, i);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Setup is done once the backend has logged three successful filter posts for this mail.
    waitFor(() -> backend.log().stream().filter(l -> l.startsWith("POST /api/v1/filters mail=" + mail) && l.endsWith("200")).count() == 3);
    return main;
  }

  private static void drawer(MainActivity main, int item)
  {
    ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
  }

  private static MenuItem share(MainActivity main)
  {
    // The share item lives in the toolbar's menu, so its visibility follows the screen shown.
    return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shareButton);
  }

  private static Fragment content(MainActivity main)
  {
    // content_frame holds either the tabs' parent fragment or the detail fragment.
    return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
  }

  /** The view of the Open (0) or Closed (1) tab, null while the tabs are not shown. */
  private static View tab(MainActivity main, int type)
  {
    Fragment shown = content(main);
    // Null while the detail is shown or the content fragment is not yet resumed, so waitFor can
    // poll on it.
    if (shown instanceof DisruptionDetailFragment || !shown.isResumed()) return null;
    for (Fragment f : shown.getChildFragmentManager().getFragments())
      if (f.requireArguments().getInt(DisruptionsFragment.TypeKey) == type) return f.getView();
    return null;
  }

  private static RecyclerView list(MainActivity main, int type)
  {
    return tab(main, type).findViewById(R.id.recycler_disruptions);
  }

  private static int count(MainActivity main, int type)
  {
    return list(main, type).getAdapter().getItemCount();
  }

  private static String rows(MainActivity main, int type)
  {
    String rows = "";
    // Concatenates the summary of each laid-out row, e.g. two rows give "a|b|".
    for (int i = 0; i < list(main, type).getChildCount(); i++) rows += text(list(main, type).getChildAt(i), R.id.summaryText);
    return rows;
  }

  /** Taps the row and returns the detail's view once it shows. */
  private static View open(MainActivity main, int type, int row)
  {
    // The row must be laid out, otherwise there is no view holder for that position.
    list(main, type).findViewHolderForAdapterPosition(row).itemView.performClick();
    // Waits for the detail fragment to be both shown and resumed, so its view is complete.
    waitFor(() -> content(main) instanceof DisruptionDetailFragment && content(main).isResumed());
    return content(main).getView();
  }

  /** The texts of the views, each followed by "|". */
  private static String text(View root, int... ids)
  {
    String texts = "";
    // Each listed view must be a TextView; its text is followed by "|".
    for (int id : ids) texts += ((TextView) root.findViewById(id)).getText() + "|";
    return texts;
  }

  /** The list items of an HTML text. */
  private static int bullets(TextView view)
  {
    // Counts the BulletSpans over the whole text, one per list item.
    return ((Spanned) view.getText()).getSpans(0, view.length(), BulletSpan.class).length;
  }
}
