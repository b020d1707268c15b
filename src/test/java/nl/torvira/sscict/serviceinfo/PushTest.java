package nl.torvira.sscict.serviceinfo;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import nl.torvira.sscict.serviceinfo.model.Disruption;
import nl.torvira.sscict.serviceinfo.service.AbbyFirebaseInstanceIDService;
import nl.torvira.sscict.serviceinfo.service.AbbyFirebaseMessagingService;
import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionDetailFragment;
import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionsFragment;
import nl.torvira.sscict.serviceinfo.view.activity.MainActivity;
import nl.torvira.sscict.serviceinfo.view.activity.SplashActivity;

/** Choices: Werkplek (locations 1-3) and Outlook give open 101 and 104, closed 103; 102 is not listed. */
@Config(shadows = {PushTest.RegisteringContext.class, PushTest.HearingReceiver.class})
public class PushTest extends Host
{
  /** On a phone a receiver hears with the context it was registered on (for an activity, the activity). */
  private static final Map<BroadcastReceiver, Context> registeredOn = new WeakHashMap<>();

  @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
  public static class RegisteringContext extends ShadowContextImpl
  {
    @RealObject Context real;

    @Override
    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags)
    {
      registeredOn.put(receiver, ReflectionHelpers.callInstanceMethod(real, "getOuterContext"));
      return super.registerReceiver(receiver, filter, flags);
    }
  }

  /** Robolectric hands a receiver the sender's ContextImpl instead. */
  @Implements(BroadcastReceiver.class)
  public static class HearingReceiver extends ShadowBroadcastReceiver
  {
    @RealObject BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort)
    {
      super.onReceive(registeredOn.getOrDefault(real, context), intent, abort);
    }
  }

  /** Robolectric gives each activity its own ContextImpl (outer context: the activity), as a phone does, only when asked. */
  @Before
  public void activityContexts()
  {
    System.setProperty("robolectric.createActivityContexts", "true");
  }

  @After
  public void sharedContexts()
  {
    System.clearProperty("robolectric.createActivityContexts");
  }

  @Test
  public void messageShowsDialogWhoseOkOpensTheDisruptionFromListOrDetail()
  {
    MainActivity main = withChoices("melding@example.nl");
    AlertDialog dialog = push("Storing", "Inloggen traag", "101", "incident");
    assertEquals("Storing", String.valueOf(shadowOf(dialog).getTitle()));
    assertEquals("Inloggen traag", message(dialog));
    open(main, dialog, 101);
    main.onBackPressed();
    // Data-only: the "notification" title; a closed one opens from the list as well.
    dialog = push(null, null, "103", "closed");
    assertEquals(main.getString(R.string.notification), String.valueOf(shadowOf(dialog).getTitle()));
    open(main, dialog, 103);
    // From another disruption's detail, through a fresh list.
    open(main, push(null, null, "104", "incident"), 104);
    open(main, push(null, null, "103", "closed"), 103);
    // An id not in the list opens nothing, from a detail or from the list.
    push(null, null, "102", "incident").getButton(BUTTON_POSITIVE).performClick();
    waitFor(() -> count(content(main)) == 2);
    push(null, null, "102", "incident").getButton(BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shown(main));
  }

  @Test
  public void newTokenSubscribesToGlobalAndGoesWithTheNextSave()
  {
    MainActivity main = registerAndActivate("pushtoken@example.nl");
    Robolectric.buildService(AbbyFirebaseInstanceIDService.class).create().get().onNewToken("tok-PushTest");
    waitFor(() -> main.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        .getString("topic_operation_queue", "").contains("S!global"));
    walkSetup(main);
    waitFor(() -> logged("appliances=[21] push=true email=false token=\"tok-PushTest\""));
  }

  @Test
  public void splashWithIdAndTypeOpensThatDisruptionOnceTheListLoaded()
  {
    // The app's screen was closed (its requests cancelled) when the notification is tapped.
    ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(withChoices("meldingstart@example.nl")), "controller")).pause().stop().destroy();
    Intent intent = new Intent().putExtra("id", "103").putExtra("type", "closed");
    MainActivity main = next(Robolectric.buildActivity(SplashActivity.class, intent).setup().get(), MainActivity.class);
    waitFor(() -> shown(main) == 103);
  }

  static MainActivity withChoices(String mail)
  {
    MainActivity main = registerAndActivate(mail);
    walkSetup(main);
    waitFor(() -> count(content(main)) == 3);
    return main;
  }

  /** The first-run chain: the services, locations and appliances dialogs, with fixed choices. */
  private static void walkSetup(MainActivity main)
  {
    choose(main, R.string.choose_one_or_more_services, "Werkplek");
    choose(main, R.string.choose_one_or_more_locations_for_each_service);
    choose(main, R.string.choose_one_or_more_appliance, "Outlook");
  }

  private static void choose(MainActivity main, int title, String... rows)
  {
    waitFor(() -> dialog() != null && dialog().findViewById(R.id.textView1) != null
        && main.getString(title).equals(((TextView) dialog().findViewById(R.id.textView1)).getText().toString()));
    AlertDialog dialog = dialog();
    ListAdapter items = dialog.getListView() != null ? dialog.getListView().getAdapter() : null;
    for (int i = 0; items != null && i < items.getCount(); i++)
      if (Arrays.asList(rows).contains(String.valueOf(items.getItem(i))))
        shadowOf(dialog).clickOnItem(i);
    dialog.getButton(BUTTON_POSITIVE).performClick();
  }

  /** Hands a message to the service as Google's push servers would, and returns the dialog it brings. */
  private static AlertDialog push(String title, String body, String id, String type)
  {
    AlertDialog before = dialog();
    Bundle bundle = new Bundle();
    if (title != null)
    {
      bundle.putString("gcm.n.e", "1");
      bundle.putString("gcm.notification.title", title);
      bundle.putString("gcm.notification.body", body);
    }
    bundle.putString("id", id);
    bundle.putString("type", type);
    Robolectric.buildService(AbbyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    waitFor(() -> dialog() != null && dialog() != before);
    return dialog();
  }

  private static void open(MainActivity main, AlertDialog dialog, long id)
  {
    dialog.getButton(BUTTON_POSITIVE).performClick();
    waitFor(() -> shown(main) == id);
  }

  private static Fragment content(MainActivity main)
  {
    return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
  }

  /** The id of the disruption shown in detail, 0 on a list. */
  private static long shown(MainActivity main)
  {
    return content(main) instanceof DisruptionDetailFragment
        ? ((Disruption) content(main).requireArguments().getParcelable(DisruptionDetailFragment.DisruptionKey)).id : 0;
  }

  /** Disruptions listed in the fragment, or in the tabs it holds (none in a detail). */
  private static int count(Fragment fragment)
  {
    if (!(fragment instanceof DisruptionsFragment))
      return fragment.getChildFragmentManager().getFragments().stream().mapToInt(PushTest::count).sum();
    return ((RecyclerView) fragment.requireView().findViewById(R.id.recycler_disruptions)).getAdapter().getItemCount();
  }
}
