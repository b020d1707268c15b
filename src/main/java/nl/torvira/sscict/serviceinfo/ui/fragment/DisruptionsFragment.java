/*
 * Shows one list of disruptions, open or closed as chosen by the TypeKey argument, with
 * pull-to-refresh, a last-refresh time and helpdesk contact links. loadDisruptions posts the
 * user's stored filter selection to the incidents endpoint. DisruptionsLoadListener then fills the
 * adapter and updates the empty view and refresh label through the static helpers here. For the
 * open list, a domains request also refreshes the helpdesk contacts. onResume registers receivers
 * for filter refreshes and notifications and, when an id was passed in, sets the shared
 * DisruptionFilter so the finished load opens that disruption's detail.
 */
package nl.torvira.sscict.serviceinfo.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.data.FilterStore;
import nl.torvira.sscict.serviceinfo.model.Disruption;
import nl.torvira.sscict.serviceinfo.model.DisruptionFilter;
import nl.torvira.sscict.serviceinfo.preferences.AppPreferences;
import nl.torvira.sscict.serviceinfo.ui.adapter.DisruptionAdapter;
import nl.torvira.sscict.serviceinfo.util.AnalyticsLogger;
import nl.torvira.sscict.serviceinfo.util.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DisruptionsFragment extends Fragment {
  public static final String TypeKey = "TypeKey";
  public static final String IdKey = "IdKey";

  public enum DisruptionListType
  {
    OPEN_DISRUPTIONS,
    CLOSED_DISRUPTIONS
  }

  /**
   * Package-visible, like adapter and lastRefreshed, so the load listeners in this package can
   * read and update it.
   */
  DisruptionListType type;
  private String id;
  /**
   * Null until the first successful load, and it decides whether onResume shows the spinner.
   */
  Date lastRefreshed;

  DisruptionAdapter adapter;
  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeContainer;
  private TextView emptyView;
  private TextView latestRefreshView;
  private TextView helpdeskTextView;
  private TextView helpdeskPhoneView;
  private TextView helpdeskEmailView;

  private BroadcastReceiver notificationReceiver;
  private BroadcastReceiver refreshReceiver;

  public DisruptionsFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      // The stored int is an ordinal of DisruptionListType. Without arguments type stays null, and
      // loadDisruptions then takes the closed-list branch.
      type = DisruptionListType.values()[args.getInt(TypeKey)];
      id = args.getString(IdKey);
    }

    adapter = new DisruptionAdapter(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_disruptions, container, false);
    swipeContainer = view.findViewById(R.id.swipe_container);
    recyclerView = view.findViewById(R.id.recycler_disruptions);
    emptyView = view.findViewById(R.id.empty);
    latestRefreshView = view.findViewById(R.id.latest_refresh);
    helpdeskTextView = view.findViewById(R.id.helpdesk_text);
    helpdeskPhoneView = view.findViewById(R.id.helpdesk_phone);
    helpdeskEmailView = view.findViewById(R.id.helpdesk_email);

    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadDisruptions(true);
      }
    });

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);

    return view;
  }

  @Override
  public void onPause()
  {
    super.onPause();

    if (refreshReceiver != null) {
      // The fields are nulled so onResume registers fresh receivers next time.
      getContext().unregisterReceiver(refreshReceiver);
      refreshReceiver = null;
    }

    if (notificationReceiver != null) {
      getContext().unregisterReceiver(notificationReceiver);
      notificationReceiver = null;
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // An id passed in becomes a one-shot filter and is then blanked to "", so later resumes don't
    // repeat the lookup.
    if (id != null && !id.equalsIgnoreCase("")) {
      DisruptionFilter filter = DisruptionFilter.getInstance();
      if (type != null && id != null) {
        filter.setKeyword(id);
        // The state string mirrors the list type: OPEN_DISRUPTIONS gives "incident" and anything
        // else gives "closed".
        filter.setDisruptionState(type == DisruptionListType.OPEN_DISRUPTIONS ? "incident" : "closed");

        loadDisruptions(true);
      }

      id = "";
    }

    if (refreshReceiver == null) {
      refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          loadDisruptions(true);
        }
      };

      registerAppReceiver(refreshReceiver, new IntentFilter("RefreshFilterBroadcast"));
    }

    // Shows the spinner only before the first successful load, so later resumes reload quietly.
    loadDisruptions(lastRefreshed == null);
    bindHelpdeskInfo();

    if (notificationReceiver == null) {
      notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          Bundle extras = intent.getExtras();
          Object message = extras != null ? extras.get("RemoteMessageKey") : null;
          if (!(message instanceof RemoteMessage)) return;
          RemoteMessage remoteMessage = (RemoteMessage) message;
          // Looks only in the currently loaded list, so a notification for a disruption that isn't
          // loaded yet opens nothing.
          Disruption disruption = adapter.findDisruptionById(remoteMessage.getData().get("id"));

          if (disruption != null) AppHelper.showFragment(context, R.id.content_frame, DisruptionDetailFragment.newInstance(disruption));
        }
      };

      registerAppReceiver(notificationReceiver, new IntentFilter("NotificationBroadcast"));
    }

    DisruptionFilter filter = DisruptionFilter.getInstance();
    // A pending filter aimed at this list's type triggers a reload, after which the load listener
    // opens the filtered disruption.
    if (filter.getKeyword() != null && filter.getDisruptionState() != null) {
      if (type == filter.getDisruptionState()) {
        loadDisruptions(true);
      }
    }
  }

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      getContext().registerReceiver(receiver, filter);
    }
  }

  private void loadDisruptions(boolean showLoadingDialog) {
    ApiConnector apiConnector = ApiConnector.getInstance(getContext());

    // When the connector's gate is closed, no request is made and the spinner is not started.
    if (!apiConnector.getGate().isOpen()) return;

    if (showLoadingDialog) swipeContainer.setRefreshing(true);
    FilterStore store = FilterStore.getInstance(getContext());

    List messageTypes = store.getMessageTypes();
    List<Long> messageTypeIds = store.getMessageTypeIds();

    List appliances = store.getAppliances();

    ApiConnector.ResponseCallback loadListener = new DisruptionsLoadListener(this);

    if (type == DisruptionListType.OPEN_DISRUPTIONS)
    {
      try {
        // Names and ids go into one list and are joined with commas straight into the JSON text,
        // so each element must already be a valid JSON value. For example, ids 3 and 7 with no
        // names give "messagetypes": [3,7], and empty lists give []. A malformed element raises
        // JSONException, which is logged, and no request is sent.
        ArrayList<Object> typesAndId = new ArrayList<Object>(messageTypes);
        typesAndId.addAll(messageTypeIds);

        JSONObject params = new JSONObject("{\"_format\": \"hal_json\", \"type\": [{\"target_id\": \"incident\"}], \"state\": [\"open\"], \"messagetypes\": [" + TextUtils.join(",", typesAndId.toArray()) + "], \"appliances\": [" + TextUtils.join(",", appliances.toArray()) + "]}");
        apiConnector.requestJsonArray(Request.Method.POST, "incidents?_format=json", params, loadListener, true);
      } catch (JSONException e) {
        AnalyticsLogger.getInstance().logException(ApiConnector.class.getSimpleName(), e);
      }

      // Only the open list also fetches domains. DomainsLoadListener stores the contacts and
      // rebinds the helpdesk links.
      ApiConnector.ResponseCallback loadDomainsListener = new DomainsLoadListener(this);
      try {
        JSONObject params = new JSONObject("{}");
        apiConnector.requestJsonObject(Request.Method.GET, "https://backend.example/api/v1/", "domains?_format=json", params, loadDomainsListener, true);
      } catch (JSONException e) {
        AnalyticsLogger.getInstance().logException(ApiConnector.class.getSimpleName(), e);
      }
    }
    else {
      // The same request with state "closed", and no domains fetch.
      try {
        ArrayList<Object> typesAndId = new ArrayList<Object>(messageTypes);
        typesAndId.addAll(messageTypeIds);

        JSONObject params = new JSONObject("{\"_format\": \"hal_json\", \"type\": [{\"target_id\": \"incident\"}], \"state\": [\"closed\"], \"messagetypes\": [" + TextUtils.join(",", typesAndId.toArray()) + "], \"appliances\": [" + TextUtils.join(",", appliances.toArray()) + "]}");
        apiConnector.requestJsonArray(Request.Method.POST, "incidents?_format=json", params, loadListener, true);
      } catch (JSONException e) {
        AnalyticsLogger.getInstance().logException(ApiConnector.class.getSimpleName(), e);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  void bindHelpdeskInfo() {
    AppPreferences appPreferences = new AppPreferences(getContext());

    // Every occurrence of the text "null" is removed, so a value stored as "null" shows as empty.
    String helpdeskPhone = appPreferences.getString("ServicedeskPhone", "").replaceAll("null","");
    String helpdeskEmail = appPreferences.getString("ServicedeskEmail","").replaceAll("null","");

    // The digits-only form is passed first and the number as stored second. For example, "012-345
    // 67" becomes "01234567".
    String changedPhone = helpdeskPhone.replaceAll("[^\\d]", "");
    String span = String.format(getString(R.string.helpdesk_phone), changedPhone, helpdeskPhone);
    String span2 = String.format(getString(R.string.helpdesk_email), helpdeskEmail, helpdeskEmail);
    // Html.fromHtml with a mode flag exists from API 24, and older releases use the
    // single-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      helpdeskPhoneView.setText(Html.fromHtml(span, Html.FROM_HTML_MODE_LEGACY));
      helpdeskEmailView.setText(Html.fromHtml(span2, Html.FROM_HTML_MODE_LEGACY));
    } else {
      helpdeskPhoneView.setText(Html.fromHtml(span));
      helpdeskEmailView.setText(Html.fromHtml(span2));
    }

    // Makes the links produced by the HTML spans tappable.
    helpdeskPhoneView.setMovementMethod(LinkMovementMethod.getInstance());
    helpdeskEmailView.setMovementMethod(LinkMovementMethod.getInstance());
    helpdeskTextView.setText(getString(R.string.helpdesk_text));

  }


  /**
   * These static helpers take the fragment explicitly so the load listeners can update its views.
   * Both need onCreateView to have run first.
   */
  static void setEmptyState(DisruptionsFragment fragment, boolean isEmpty) {
    fragment.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    fragment.recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
  }

  static void updateLatestRefresh(DisruptionsFragment fragment) {
    // Called after both success and error, so the spinner stops either way.
    fragment.swipeContainer.setRefreshing(false);

    String refreshTimeText;
    // Before any successful load the label shows not_refreshed. Afterwards it shows the time in
    // HH:mm followed by a literal u, for example 14:05u.
    if (fragment.lastRefreshed == null) refreshTimeText = fragment.getContext().getString(R.string.not_refreshed);
    else refreshTimeText = new SimpleDateFormat("HH:mm'u'", Locale.getDefault()).format(fragment.lastRefreshed);

    fragment.latestRefreshView.setText(String.format(fragment.getString(R.string.latest_refresh_ps), refreshTimeText));
  }
}
