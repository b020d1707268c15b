/*
 * Shows one disruption in detail, taken from the DisruptionKey argument, with its updates listed
 * below through an UpdateAdapter. While resumed it listens for two broadcasts. A local
 * SHARE_BUTTON_INTENT turns the disruption into plain text and opens the system share chooser. An
 * app-wide "NotificationBroadcast" replaces this screen with a disruption list that will open the
 * notified disruption. Both receivers, and the toolbar share item's visibility, are set up in
 * onResume and undone in onPause.
 */
package nl.torvira.sscict.serviceinfo.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.databinding.DisruptionDetailBinding;
import nl.torvira.sscict.serviceinfo.model.Disruption;
import nl.torvira.sscict.serviceinfo.model.DisruptionFilter;
import nl.torvira.sscict.serviceinfo.model.Update;
import nl.torvira.sscict.serviceinfo.ui.adapter.UpdateAdapter;
import nl.torvira.sscict.serviceinfo.viewmodel.DisruptionViewModel;

import nl.torvira.sscict.serviceinfo.util.AnalyticsLogger;
import nl.torvira.sscict.serviceinfo.util.AppHelper;

import org.jsoup.Jsoup;

public class DisruptionDetailFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
  public static final String SHARE_BUTTON_INTENT = "SHARE_BUTTON_INTENT";
  public static final String DisruptionKey = "DisruptionKey";
  private Disruption disruption;
  private UpdateAdapter updatesAdapter;
  private BroadcastReceiver notificationReceiver;
  private MenuItem shareMenuItem;

  /**
   * Fires when the toolbar share button sends SHARE_BUTTON_INTENT locally. It does nothing without
   * a disruption or a description.
   */
  private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (disruption == null || disruption.description == null) return;
      // Jsoup parsing drops the HTML markup and keeps the visible text, so the shared message is
      // plain text.
      String descriptionText = Jsoup.parse(disruption.description, "").body().text();
      String timespan = String.format("%s - %s", disruption.startDate, disruption.endDate);
      String updatesText = "";
      // Each pass wraps the text so far around the next update. After two updates the text is
      // "\ndesc1\ndate1\n\ndesc2\ndate2\n", which leaves a blank line between updates.
      // disruption.updates must not be null here.
      for (Update update : disruption.updates) {
        updatesText = String.format("%s\n%s\n", updatesText, String.format("%s\n%s", Jsoup.parse(update.description, "").body().text(), AppHelper.formatDate(update.date)));
      }
      String shareBody = disruption.title+"\n"+AppHelper.formatDate(disruption.createdDate)+"\n\n"+descriptionText+"\n\n"+timespan+"\n"+ updatesText;
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      sendIntent.putExtra(Intent.EXTRA_TITLE, disruption.title);
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, disruption.title);
      sendIntent.setType("text/plain");
      // A null chooser title lets the system use its default heading.
      Intent shareIntent = Intent.createChooser(sendIntent, null);
      startActivity(shareIntent);
    }
  };

  public DisruptionDetailFragment() {
  }

  public static DisruptionDetailFragment newInstance(Disruption disruption) {
    DisruptionDetailFragment fragment = new DisruptionDetailFragment();
    Bundle args = new Bundle();
    args.putParcelable(DisruptionKey, disruption);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // Without arguments, disruption and updatesAdapter stay null, and the detail view binds a null
    // disruption.
    if (args != null) {
      disruption = args.getParcelable(DisruptionKey);

      updatesAdapter = new UpdateAdapter(getActivity());
      if (disruption != null) updatesAdapter.setUpdates(disruption.updates);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    DisruptionDetailBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_disruption_detail, container, false);
    binding.setViewModel(new DisruptionViewModel(getContext(), disruption));
    View view = binding.getRoot();
    RecyclerView updatesView = view.findViewById(R.id.recycler_updates);

    TextView descriptionTextView = view.findViewById(R.id.disruptionText);
    descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());


    updatesView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
    updatesView.setAdapter(updatesAdapter);

    return view;
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // shareMenuItem is only set once onResume has found an action bar, hence the null check.
    if (shareMenuItem != null) shareMenuItem.setVisible(false);

    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(shareReceiver);

    if (notificationReceiver != null) {
      // Nulling the field lets the next onResume build and register a new receiver.
      getContext().unregisterReceiver(notificationReceiver);
      notificationReceiver = null;
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Paired with the unregister in onPause, so share requests only reach the visible detail
    // screen.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(shareReceiver, new IntentFilter(SHARE_BUTTON_INTENT));

    // The host activity must be an AppCompatActivity. Any other activity makes this cast throw.
    AppCompatActivity activity = (AppCompatActivity)getActivity();
    if (activity.getSupportActionBar() != null) {
      activity.getSupportActionBar().setTitle(R.string.details);

      Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

      // The toolbar's menu must already contain shareButton. Otherwise findItem returns null and
      // setVisible throws.
      shareMenuItem = toolbar.getMenu().findItem(R.id.shareButton);
      shareMenuItem.setVisible(true);
    }

    DisruptionFilter filter = DisruptionFilter.getInstance();
    // When the shared DisruptionFilter holds both a keyword and a state, the screen goes back
    // instead of staying here. The list fragment's onResume reacts to that same filter.
    if (filter.getKeyword() != null && filter.getDisruptionState() != null) getActivity().onBackPressed();

    // Created only when no receiver is live, so repeated resumes never register a second one.
    if (notificationReceiver == null) {
      notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          Bundle extras = intent.getExtras();
          Object message = extras != null ? extras.get("RemoteMessageKey") : null;
          // Intents without a RemoteMessage under "RemoteMessageKey" are ignored.
          if (!(message instanceof RemoteMessage)) return;
          RemoteMessage remoteMessage = (RemoteMessage) message;
          Log.d("Notification", String.format("id=%s type=%s", remoteMessage.getData().get("id"), remoteMessage.getData().get("type")));

          // Navigates only when this screen holds a disruption. The notified disruption itself is
          // not looked up here.
          if (disruption != null) {
            Fragment fragment = new DisruptionsFragment();
            Log.d("DisruptionsFragment remotemessage", String.format("id=%s type=%s", remoteMessage.getData().get("id"), remoteMessage.getData().get("type")));
            DisruptionsFragment.DisruptionListType type = DisruptionsFragment.DisruptionListType.OPEN_DISRUPTIONS;
            String messageType = remoteMessage.getData().get("type");
            // A switch on a null String throws NullPointerException, so a missing type becomes ""
            // and keeps the OPEN_DISRUPTIONS default. Only "closed" selects CLOSED_DISRUPTIONS.
            if (messageType == null || messageType.isEmpty()) messageType = "";
            switch (messageType)
            {
              case "incident" : type = DisruptionsFragment.DisruptionListType.OPEN_DISRUPTIONS; break;
              case "closed" : type = DisruptionsFragment.DisruptionListType.CLOSED_DISRUPTIONS; break;
            }
            String disruptionId = remoteMessage.getData().get("id");

            Bundle args = new Bundle();
            args.putInt(DisruptionsFragment.TypeKey, type.ordinal());
            // The new list fragment reads IdKey in onResume, sets the shared filter from it and,
            // after loading, opens the matching disruption.
            args.putString(DisruptionsFragment.IdKey, disruptionId);
            fragment.setArguments(args);
            AppHelper.showFragment(context, R.id.content_frame, fragment);
          }
        }
      };

      registerAppReceiver(notificationReceiver, new IntentFilter("NotificationBroadcast"));
    }
  }

  /**
   * From API 33 a runtime receiver must declare whether it is exported, and RECEIVER_NOT_EXPORTED
   * limits it to broadcasts from this app. Older releases use the two-argument form.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      getContext().registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(DisruptionKey, disruption);
  }

  @Override
  public void onStart() {
    super.onStart();

    AnalyticsLogger.getInstance().logEvent("Scherm", "VerstoringenDetailScherm");
  }

  @Override
  public void onRefresh() {
  }
}
