/*
 * Hosts the app's main screen: a navigation drawer with a toolbar, a tab strip and a root tabs
 * fragment. It also walks a first-run setup in which the user picks services, then locations, then
 * appliances, each choice saved through FilterStore. Services and appliances come from the API and
 * are cached as raw JSON in shared preferences, so onResume can fill the lists before a fresh
 * fetch returns. continueSetup is the single step function, called after each fetch or save; three
 * loaded flags decide which dialog comes next. A broadcast receiver for incoming push messages
 * exists only between onResume and onPause.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.model.Appliance;
import nl.torvira.sscict.serviceinfo.model.Location;
import nl.torvira.sscict.serviceinfo.model.Service;
import nl.torvira.sscict.serviceinfo.preferences.AppPreferences;
import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionDetailFragment;
import nl.torvira.sscict.serviceinfo.data.FilterStore;
import nl.torvira.sscict.serviceinfo.util.AnalyticsLogger;
import nl.torvira.sscict.serviceinfo.util.AppHelper;
import nl.torvira.sscict.serviceinfo.util.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer-item listener and back-stack listener; both are registered in
 * onCreate.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener
{
    private ActionBarDrawerToggle drawerToggle;
    /**
     * All services fetched from the API or the cache. It starts as an empty list so the isEmpty
     * checks in the dialogs and in continueSetup work before any fetch.
     */
    private List<Service> services = Collections.emptyList();
    /**
     * Locations of the services already stored in FilterStore, not of every fetched service; each
     * place that assigns it calls collectLocations on FilterStore's services. It is
     * package-private, so code outside this class may also replace it.
     */
    List<Location> locations = Collections.emptyList();
    private List<Appliance> appliances = Collections.emptyList();
    /**
     * Non-null only while registered; onPause unregisters it and sets it back to null so the next
     * onResume registers a fresh one.
     */
    private BroadcastReceiver notificationReceiver;

    /**
     * Setup step flags, set when continueSetup opens the matching dialog. This class never resets
     * them, so continueSetup opens each step dialog at most once per activity instance.
     */
    private boolean servicesLoaded = false;
    private boolean locationsLoaded = false;
    private boolean appliancesLoaded = false;

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets, flagged by the is_tablet resource, may rotate.
        if (!getResources().getBoolean(R.bool.is_tablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);
        // View lookups have to come after setContentView, or findViewById returns null.
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tab_layout);

        setSupportActionBar(toolbar);

        navigationView.setNavigationItemSelectedListener(this);

        // Register drawerToggle as the DrawerListener
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            // STATE_SETTLING occurs while the drawer animates toward either open or closed, so the
            // header labels are refreshed on every drawer movement.
            @Override
            public void onDrawerStateChanged(int newState)
            {
                // Refresh the header labels when the drawer starts settling
                if (newState == DrawerLayout.STATE_SETTLING)
                    updateVersionText();
            }
        };

        // This listener only receives clicks once the drawer indicator is disabled, which
        // onBackStackChanged does while the back stack is non-empty. The up arrow then behaves
        // like the back key.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // syncState makes the toolbar icon match the drawer's current open or closed state after
        // the toggle is attached.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Listen to fragment backstack changes
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Add disruption fragment
        AppHelper.showRootFragment(this, R.id.content_frame, new MainTabsFragment());

        // Fetch the Firebase instance token
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            // On failure the error is only logged, and the previously stored push token stays in
            // place.
            if (!task.isSuccessful())
            {
                AnalyticsLogger.getInstance().logException("Firebase", task.getException());
                return;
            }

            // Get new Instance ID token
            String token = task.getResult().getToken();

            // The token is handed to FilterStore, which keeps it alongside the user's filter
            // choices.
            FilterStore.getInstance(MainActivity.this).setPushToken(token);
        });
    }

    /**
     * Saves a new service and appliance selection together with the location list that goes with
     * it. Null selections are treated as empty lists. The saved locations are the stored locations
     * kept by LocationInListPredicate against the locations of the selected services, followed by
     * every location of each selected service that ServiceNotInListPredicate keeps against the
     * stored services.
     */
    static void saveSelection(final MainActivity activity, List<Service> selectedServices, List<Appliance> selectedAppliances)
    {
        if (selectedServices == null)
            selectedServices = new ArrayList<>();

        if (selectedAppliances == null)
            selectedAppliances = new ArrayList<>();

        FilterStore filterStore = FilterStore.getInstance(activity);
        // Flat list of every location of every selected service, used to filter the stored
        // locations and passed on to the save callback.
        List<Location> selectedLocations = activity.collectLocations(selectedServices);

        // Get new services, we need to add the locations to the new locations
        Collection<Service> newServices = Collections2.filter(selectedServices, new ServiceNotInListPredicate(activity, filterStore.getServices()));

        // Get old locations that are not in the current location list
        // In order words, if a user switches off a service, his/her (de)selected locations are removed
        List<Location> locations = new ArrayList<>(Collections2.filter(filterStore.getLocations(), new LocationInListPredicate(activity, selectedLocations)));

        for (Service newService : newServices)
            locations.addAll(newService.locations);

        // The progress dialog goes to ServicesSaveCallback along with selectedLocations. Nothing
        // in this method dismisses it, so the callback owns it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.processing), true);
        filterStore.saveFilters(selectedServices, locations, selectedAppliances, new ServicesSaveCallback(activity, progressDialog, selectedLocations));
    }

    /**
     * Lets the user tick appliances. With no appliances fetched, it offers a retry through
     * fetchServices, which reloads services and appliances together.
     */
    private void showApplianceDialog()
    {
        if (appliances.isEmpty())
        {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.change_appliances)
                    .setMessage(R.string.no_appliances_fetched)
                    .setPositiveButton(R.string.again, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            fetchServices();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show();

            return;
        }

        // Both lists are read once, when the dialog opens; the confirm handler saves these
        // captured services unchanged with the new appliance choice.
        final List<Appliance> selectedAppliances = FilterStore.getInstance(MainActivity.this).getSelectedAppliances();
        final List<Service> selectedServices = FilterStore.getInstance(MainActivity.this).getServices();
        // One flag per appliance, at the same index as in appliances. It is copied into an
        // ArrayList because a bare Lists.transform view would recompute each flag from
        // selectedAppliances on every read, so edits made to it would not be kept for the confirm
        // handler.
        final List<Boolean> selectedFlags = new ArrayList<>(Lists.transform(appliances, new Function<Appliance, Boolean>()
        {
            @Override
            public Boolean apply(Appliance source)
            {
                // Returns true if the appliance is in the list of selected
                return selectedAppliances.contains(source);
            }
        }));

        List<String> applianceNames = Lists.transform(appliances, new Function<Appliance, String>()
        {
            @Override
            public String apply(Appliance source)
            {
                return source.applianceName;
            }
        });

        final FilterStore filterStore = FilterStore.getInstance(this);
        DialogHelper.createMultiChoiceDialog(this, R.string.choose_one_or_more_appliance, applianceNames, selectedFlags, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Rebuilds the selection by walking the flags by index, so it relies on appliances
                // keeping the order it had when the dialog was built.
                ArrayList<Appliance> tmpSelectedAppliances = new ArrayList<>();

                for (int idx = 0; idx < selectedFlags.size(); idx++)
                {
                    if (selectedFlags.get(idx))
                        tmpSelectedAppliances.add(appliances.get(idx));
                }

                saveSelection(MainActivity.this, selectedServices, tmpSelectedAppliances);

                // The appliance step is the last one, so setup is marked complete here, right
                // after saveSelection starts its save, without waiting for that save to finish.
                filterStore.setSetupComplete(true);
                continueSetup();
            }
        }).show();
    }

    /**
     * Shows locations grouped by selected service, with the given locations preticked. An empty
     * locations field means no selected service has locations, and only a message is shown.
     */
    private void showLocationDialog(List<Location> selection)
    {
        if (locations.isEmpty())
        {
            DialogHelper.createMessageDialog(
                    this, R.string.change_locations, R.string.no_service_selected).show();

            return;
        }

        final FilterStore filterStore = FilterStore.getInstance(this);
        final List<Service> services = filterStore.getServices();
        // Flat concatenation of the stored services' locations; positions in this list are what
        // the dialog's selected indexes refer to.
        final List<Location> allLocations = collectLocations(services);

        List<String> serviceNames = Lists.transform(services, new Function<Service, String>()
        {
            @Override
            public String apply(Service source)
            {
                return source.serviceName;
            }
        });

        // One list of location names per service. Services whose locations are null get no entry.
        ArrayList<List<String>> locationPerService = new ArrayList<>();

        for (Service service : services)
        {
            if (service.locations != null)
                locationPerService.add(Lists.transform(service.locations, new LocationNameFunction(this)));
        }

        // Maps each preselected location to its flat position. For example, with S1 holding x and
        // y and S2 holding z, allLocations is x, y, z, and a selection of z and x becomes indexes
        // 2 and 0.
        final ArrayList<Integer> selectedIndexes = new ArrayList<>(Lists.transform(
                selection, new Function<Location, Integer>()
                {
                    @Override
                    public Integer apply(Location source)
                    {
                        return allLocations.indexOf(source);
                    }
                }));

        DialogHelper.createExpandableChoiceDialog(this, R.string.choose_one_or_more_locations_for_each_service,
                serviceNames, locationPerService, selectedIndexes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A live view over selectedIndexes, turning each flat index back into its
                        // Location when read.
                        final List<Location> locations = Lists.transform(selectedIndexes, new Function<Integer, Location>()
                        {
                            @Override
                            public Location apply(Integer source)
                            {
                                return allLocations.get(source);
                            }
                        });

                        // When the choice fails validation, a message is shown and its OK button
                        // reopens the dialog with the same choice preticked.
                        if (!isLocationSelectionValid(MainActivity.this, locations, services))
                        {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.change_locations)
                                    .setMessage(R.string.choose_one_or_more_locations_for_each_service)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            showLocationDialog(locations);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();

                            return;
                        }

                        final ProgressDialog progressDialog = ProgressDialog.show(
                                MainActivity.this, null, getString(R.string.processing), true);

                        // A null result means the save succeeded; any other value is a failure
                        // reason. It is shown in an error dialog unless another dialog is already
                        // on screen.
                        filterStore.saveLocations(locations, new FilterStore.DataStoreCallback()
                        {
                            @Override
                            public void onResult(String res)
                            {
                                progressDialog.dismiss();

                                if (res == null)
                                {
                                    // OK, let the user continue
                                    continueSetup();
                                }
                                else if (!DialogHelper.isDialogShowing(MainActivity.this))
                                {
                                    DialogHelper.createOopsDialog(
                                            MainActivity.this,
                                            String.format(
                                                    getString(R.string.edit_locations_failed_reason_ps),
                                                    res))
                                            .show();
                                }
                            }
                        });
                    }
                }).show();
    }

    /**
     * Returns true only when every service has at least one of its locations in the selection,
     * matched by equals through indexOf. An empty service list gives true. For example, with S1
     * holding x and y, S2 holding z and a selection of x only, S2 finds no match and the result is
     * false.
     */
    static boolean isLocationSelectionValid(MainActivity activity, List<Location> selection, List<Service> services)
    {
        // Check that each service has at least one selected location
        for (Service service : services)
        {
            boolean valid = false;

            for (Location serviceLocation : service.locations)
            {
                if (selection.indexOf(serviceLocation) >= 0)
                {
                    valid = true;
                    break;
                }
            }

            if (!valid)
                return false;
        }

        return true;
    }

    /**
     * Lets the user tick services. With no services fetched, it offers a retry through
     * fetchServices.
     */
    private void showServiceDialog()
    {
        if (services.isEmpty())
        {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.change_services)
                    .setMessage(R.string.no_services_fetched)
                    .setPositiveButton(R.string.again, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            fetchServices();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show();

            return;
        }

        // The stored appliances are captured when the dialog opens and saved unchanged with the
        // new service choice.
        final List<Appliance> selectedAppliances = FilterStore.getInstance(MainActivity.this).getSelectedAppliances();
        final List<Service> selectedServices = FilterStore.getInstance(MainActivity.this).getServices();
        // Copied into an ArrayList for the same reason as the appliance flags: it must hold edits,
        // not recompute from selectedServices.
        final List<Boolean> selectedFlags = new ArrayList<>(Lists.transform(services, new Function<Service, Boolean>()
        {
            @Override
            public Boolean apply(Service source)
            {
                return selectedServices.contains(source);
            }
        }));

        DialogHelper.createMultiChoiceDialog(this, R.string.choose_one_or_more_services,
                Lists.transform(services, new Function<Service, String>()
                {
                    @Override
                    public String apply(Service source)
                    {
                        return source.serviceName;
                    }
                }), selectedFlags, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ArrayList<Service> tmpSelectedServices = new ArrayList<>();

                        for (int idx = 0; idx < selectedFlags.size(); idx++)
                        {
                            if (selectedFlags.get(idx))
                                tmpSelectedServices.add(services.get(idx));
                        }

                        // This handler does not call continueSetup itself; it only starts
                        // saveSelection.
                        saveSelection(MainActivity.this, tmpSelectedServices, selectedAppliances);
                    }
                }).show();
    }

    /**
     * Advances the setup by at most one step per call. It first refreshes the header and
     * broadcasts RefreshFilterBroadcast so listeners reload their filters, then does nothing more
     * while FilterStore has a save pending or no services are fetched.
     */
    final void continueSetup()
    {
        updateVersionText();
        sendBroadcast(new Intent("RefreshFilterBroadcast"));

        if (FilterStore.getInstance(this).isPending())
            return;

        if (!services.isEmpty())
        {
            // The services step only runs when nothing is stored yet. If services are already
            // stored on the first call, servicesLoaded stays false, so neither of the later
            // branches can match either, and no setup dialog opens.
            if (FilterStore.getInstance(this).getServices().isEmpty() && !servicesLoaded)
            {
                showServiceDialog();
                servicesLoaded = true;
            }
            else if (!locations.isEmpty() && servicesLoaded && !locationsLoaded)
            {
                showLocationDialog(FilterStore.getInstance(this).getLocations());
                locationsLoaded = true;
            }
            else if (!appliances.isEmpty() && servicesLoaded && locationsLoaded && !appliancesLoaded)
            {
                showApplianceDialog();
                appliancesLoaded = true;
            }
        }
    }

    /**
     * Fetches services and appliances from the API behind a blocking progress dialog, then calls
     * continueSetup on success.
     */
    private void fetchServices()
    {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.fetch_services), true);

        ApiConnector.getInstance(this).fetchMessageTypes(new ApiConnector.ResponseCallback<JSONObject>()
        {
            @Override
            public void onError(VolleyError error)
            {
                progressDialog.dismiss();

                // If a dialog is already showing, the error is not shown at all, so two dialogs
                // never stack.
                if (!DialogHelper.isDialogShowing(MainActivity.this))
                {
                    DialogHelper.createOopsDialog(
                            MainActivity.this,
                            String.format(
                                    getString(
                                            R.string.fetch_services_failed_reason_ps),
                                    error.getLocalizedMessage())).show();
                }
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                progressDialog.dismiss();

                // Cache the result
                SharedPreferences.Editor editor = getSharedPreferences(
                        "ServicesPreferencesKey", MODE_PRIVATE).edit();

                // commit writes to disk before returning, so the cache onResume reads is in place
                // as soon as this callback ends.
                editor.putString("CachedJsonServicesKey", response.toString());
                editor.commit();

                // If the locations object parses but the appliances array does not, services is
                // already replaced while appliances keeps its old value; the failure is only
                // logged.
                try
                {
                    MainActivity.this.services = Service.fromJsonObject(response.getJSONObject("locations"));
                    MainActivity.this.appliances = Appliance.fromJsonArray(response.getJSONArray("appliances"));
                }
                catch (JSONException e)
                {
                    // We accept this failure
                    AnalyticsLogger.getInstance().logException(getClass().getSimpleName(), e);
                }

                // Locations are recomputed from the stored services even when parsing failed, and
                // setup then continues with whatever lists are now held.
                MainActivity.this.locations = collectLocations(FilterStore.getInstance(MainActivity.this).getServices());
                continueSetup();
            }
        }, true);
    }

    /**
     * Flattens the locations of the given services into a new list. A null service list or null
     * location lists contribute nothing, so the result is never null.
     */
    private List<Location> collectLocations(List<Service> services)
    {
        ArrayList<Location> collectedLocations = new ArrayList<>();

        if (services != null)
        {
            for (Service service : services)
            {
                if (service.locations != null)
                    collectedLocations.addAll(service.locations);
            }
        }

        return collectedLocations;
    }

    /**
     * The header views are looked up through navigationView and may be absent, so each label is
     * set only when its view is found.
     */
    private void updateVersionText()
    {
        // Set version label
        TextView versionTextView = navigationView.findViewById(R.id.versionTextView);

        // The version name is shown with a V prefix.
        if (versionTextView != null)
            versionTextView.setText(new StringBuilder("V").append(AppHelper.getVersionName(this)).toString());

        // Update app name label
        TextView appnameTextView = navigationView.findViewById(R.id.appnameTextView);

        if (appnameTextView != null)
            appnameTextView.setText(Html.fromHtml("Service<i>info</i>"));
    }

    /**
     * Exactly one of the two notification items is visible: the off item while push is enabled,
     * the on item otherwise.
     */
    final void updateNotificationMenu()
    {
        FilterStore filterStore = FilterStore.getInstance(this);
        boolean pushEnabled = filterStore.isPushEnabled();
        Menu menu = navigationView.getMenu();

        menu.findItem(R.id.nav_notifications_off).setVisible(pushEnabled);
        menu.findItem(R.id.nav_notifications_on).setVisible(!pushEnabled);
    }

    /**
     * With fragments on the back stack, the drawer icon gives way to an up arrow and the tabs are
     * hidden. An empty stack restores both.
     */
    @Override
    public void onBackStackChanged()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            tabLayout.setVisibility(View.GONE);
        }
        else
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The checks run in order: an open drawer is closed first, then one fragment is popped, and
     * only with neither does the activity itself handle the back press.
     */
    @Override
    public void onBackPressed()
    {
        // With the drawer open, the press only closes the drawer.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            // Home is consumed even when the back stack is empty, in which case nothing happens.
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack();
                return true;
            case R.id.shareButton:
                // A local broadcast reaches only receivers in this app's process, such as the
                // detail fragment listening for this action.
                Intent shareIntent = new Intent(DisruptionDetailFragment.SHARE_BUTTON_INTENT);
                LocalBroadcastManager.getInstance(this).sendBroadcast(shareIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Only the disruptions item yields a fragment. That is also the only branch that closes
        // the drawer; the other items open dialogs over it.
        MainTabsFragment fragment = null;

        if (item.getItemId() == R.id.nav_disruptions)
            fragment = new MainTabsFragment();

        if (fragment != null)
        {
            AppHelper.showRootFragment(this, R.id.content_frame, fragment);
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else if (item.getItemId() == R.id.nav_edit_service)
            showServiceDialog();
        else if (item.getItemId() == R.id.nav_edit_location)
            showLocationDialog(FilterStore.getInstance(this).getLocations());
        else if (item.getItemId() == R.id.nav_edit_appliance)
            showApplianceDialog();
        else if (item.getItemId() == R.id.nav_notifications_on || item.getItemId() == R.id.nav_notifications_off)
        {
            final FilterStore filterStore = FilterStore.getInstance(this);

            // AtomicBoolean serves as a mutable holder shared by the dialog and the save listener,
            // so switches flipped in the dialog are seen when saving.
            final AtomicBoolean pushEnabled = new AtomicBoolean(filterStore.isPushEnabled());
            final AtomicBoolean emailEnabled = new AtomicBoolean(filterStore.isEmailEnabled());

            DialogHelper.createNotificationUpdatesDialog(
                    this, R.string.push_notifications, R.string.receive_notifications, pushEnabled,
                    R.string.receive_updates, emailEnabled, new SaveNotificationsClickListener(this, filterStore, pushEnabled, emailEnabled))
                    .show();

            AnalyticsLogger.getInstance().logEvent("Scherm", "WijzigNotificatiesScherm");
        }
        else if (item.getItemId() == R.id.nav_info)
        {
            String servicedeskWebsite = new AppPreferences(this).getString("ServicedeskWebsite", "");
            // Every occurrence of the text null is removed, so a stored value of "null" becomes an
            // empty string.
            servicedeskWebsite = servicedeskWebsite.replaceAll("null", "");
            // The website is passed twice because the format string takes it in two places.
            String message = String.format(getString(R.string.info_ps), AppHelper.getVersionName(this), servicedeskWebsite, servicedeskWebsite);
            DialogHelper.createHtmlDialog(this, R.string.info, message, null).show();
            AnalyticsLogger.getInstance().logEvent("Scherm", "InfoScherm");
        }
        else if (item.getItemId() == R.id.nav_privacy)
        {
            String message = getString(R.string.privacy_ps);
            DialogHelper.createHtmlDialog(this, R.string.privacy, message, null).show();
            AnalyticsLogger.getInstance().logEvent("Scherm", "PrivacyScherm");
        }

        // Returning true marks the tapped item as selected for every item, including items that
        // only open a dialog.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and unregistered in onPause, so reachability is tracked only while the
        // activity is in the foreground.
        ApiConnector.getInstance(this).registerReachabilityReceiver();
        // Stored filters are reloaded on every resume, before continueSetup below reads them.
        FilterStore.getInstance(this).load();

        if (notificationReceiver == null)
        {
            // Push messages arrive here as a RemoteMessage extra. The filters are refreshed right
            // away, and the notification dialog's yes button then hands the message on to
            // handleRemoteMessage.
            notificationReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context ctx, Intent intent)
                {
                    final RemoteMessage message = (RemoteMessage)intent.getExtras().get("RemoteMessageKey");

                    if (message != null)
                    {
                        // The refresh broadcast is sent before the dialog, so the lists update
                        // whether or not the user taps yes.
                        sendBroadcast(new Intent("RefreshFilterBroadcast"));

                        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                handleRemoteMessage(MainActivity.this, message);
                            }
                        };

                        DialogHelper.createNotificationDialog(
                                MainActivity.this, message, yesButtonListener).show();
                    }
                }
            };

            registerReceiver(notificationReceiver, new IntentFilter("RemoteMessageFilterBroadcast"));
        }

        // Clear notifications
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
            notificationManager.cancelAll();

        // While the gate is closed, no data is loaded and setup and the notification menu are left
        // as they are until a later resume.
        if (ApiConnector.getInstance(this).getGate().isOpen())
        {
            // Cached services are loaded only when none are held. A fresh fetch is started in any
            // case, so continueSetup below runs on cached data first and again when the fetch
            // succeeds.
            if (services.isEmpty())
            {
                SharedPreferences sharedPref = getSharedPreferences("ServicesPreferencesKey", Context.MODE_PRIVATE);
                String jsonString = sharedPref.getString("CachedJsonServicesKey", null);
                JSONObject response = null;

                if (jsonString != null)
                {
                    try
                    {
                        response = new JSONObject(jsonString);
                    }
                    catch (JSONException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }

                if (response != null)
                {
                    try
                    {
                        services = Service.fromJsonObject(response.getJSONObject("locations"));
                        // As in fetchServices, locations come from the stored services, not from
                        // the services just parsed.
                        locations = collectLocations(FilterStore.getInstance(MainActivity.this).getServices());
                        appliances = Appliance.fromJsonArray(response.getJSONArray("appliances"));
                    }
                    catch (JSONException e)
                    {
                        // We accept this failure
                        AnalyticsLogger.getInstance().logException(MainActivity.class.getSimpleName(), e);
                    }
                }

                fetchServices();
            }

            continueSetup();
            updateNotificationMenu();
        }

        AnalyticsLogger.getInstance().logEvent("Scherm", "VerstoringenScherm");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pending requests are cancelled before the connector is released, so none of them
        // completes against a destroyed activity.
        ApiConnector.getInstance(this).cancelAll();
        ApiConnector.release(this);
        DialogHelper.dismissDialog(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors the registrations made in onResume.
        ApiConnector.getInstance(this).unregisterReachabilityReceiver();

        if (notificationReceiver != null)
        {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    /**
     * Logs the message's id and type and then rebroadcasts the whole message as
     * NotificationBroadcast with the same extra key. The switch only chooses the log text: a null
     * or unrecognised type falls to the default case and is still broadcast.
     */
    static void handleRemoteMessage(MainActivity mainActivity, RemoteMessage message)
    {
        Log.d("Notification", String.format("id=%s type=%s", message.getData().get("id"), message.getData().get("type")));

        String type = message.getData().get("type");

        switch (type != null ? type : "")
        {
            case "incident":
                Log.d(MainActivity.class.getSimpleName(), type);
                break;
            case "closed":
                Log.d(MainActivity.class.getSimpleName(), type);
                break;
            default:
                Log.d(MainActivity.class.getSimpleName(), "Unknown notification type");
                break;
        }

        Intent refreshIntent = new Intent("NotificationBroadcast");
        refreshIntent.putExtra("RemoteMessageKey", message);
        mainActivity.sendBroadcast(refreshIntent);
    }
}
