package nl.torvira.sscict.serviceinfo.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.model.Appliance;
import nl.torvira.sscict.serviceinfo.model.Location;
import nl.torvira.sscict.serviceinfo.model.Service;
import nl.torvira.sscict.serviceinfo.util.AnalyticsLogger;
import nl.torvira.sscict.serviceinfo.util.JsonPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's filter: chosen services, locations and appliances, and the push and e-mail settings.
 * One per process. Every save keeps the whole filter locally and sends it to the backend, so lists
 * loaded while the save is under way already use it.
 */
public class FilterStore {

    /**
     * Answer of a save: error is null when saved, else the reason shown to the user.
     */
    public interface DataStoreCallback {
        void onResult(String error);
    }

    private static final String PREFERENCES_NAME = "FilterStorePreferences";
    private static final String SERVICES_KEY = "ServicesKey";
    private static final String LOCATIONS_KEY = "LocationsKey";
    private static final String APPLIANCES_KEY = "AppliancesKey";
    private static final String PUSH_KEY = "PushEnabledKey";
    private static final String EMAIL_KEY = "EmailEnabledKey";
    private static final String TOKEN_KEY = "PushTokenKey";
    private static final String SETUP_COMPLETE_KEY = "SetupCompleteKey";

    private static FilterStore instance = null;

    /**
     * The application context, for the preferences and for requests when no activity is at hand.
     */
    private final Context context;
    private final SharedPreferences sharedPreferences;

    /**
     * The latest activity passed to getInstance. Requests go through its ApiConnector, so the
     * access and connection dialogs show on a screen, and they share the token of its gate.
     */
    private WeakReference<Activity> latestActivity = new WeakReference<>(null);

    /**
     * The context of each save under way, so isPending can drop saves whose activity was
     * destroyed: MainActivity.onDestroy cancels its queue, and a cancelled request never answers.
     */
    private final List<Context> pendingSaves = new ArrayList<>();

    private List<Service> services = new ArrayList<>();
    private List<Location> locations = new ArrayList<>();
    private List<Appliance> appliances = new ArrayList<>();
    private boolean pushEnabled = true;
    private boolean emailEnabled = false;
    private String pushToken;

    private FilterStore(final Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * The store keeps the application context; an activity passed here also becomes the context
     * the next saves are sent with.
     */
    public static synchronized FilterStore getInstance(final Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            instance = new FilterStore(applicationContext != null ? applicationContext : context);
        }
        if (context instanceof Activity) {
            instance.latestActivity = new WeakReference<>((Activity) context);
        }
        return instance;
    }

    /**
     * Reads the stored filter and settings again.
     */
    public void load() {
        services = new ArrayList<>(Arrays.asList(new JsonPreferences<Service[]>().load(Service[].class, sharedPreferences, SERVICES_KEY)));
        locations = new ArrayList<>(Arrays.asList(new JsonPreferences<Location[]>().load(Location[].class, sharedPreferences, LOCATIONS_KEY)));
        appliances = new ArrayList<>(Arrays.asList(new JsonPreferences<Appliance[]>().load(Appliance[].class, sharedPreferences, APPLIANCES_KEY)));
        pushEnabled = sharedPreferences.getBoolean(PUSH_KEY, true);
        emailEnabled = sharedPreferences.getBoolean(EMAIL_KEY, false);
        pushToken = sharedPreferences.getString(TOKEN_KEY, null);
    }

    /**
     * Forgets the chosen services, locations and appliances and the setup flag. The push and
     * e-mail settings and the push token belong to the device and stay.
     */
    public void reset() {
        services = new ArrayList<>();
        locations = new ArrayList<>();
        appliances = new ArrayList<>();
        sharedPreferences.edit()
                .remove(SERVICES_KEY)
                .remove(LOCATIONS_KEY)
                .remove(APPLIANCES_KEY)
                .remove(SETUP_COMPLETE_KEY)
                .commit();
    }

    public List<Service> getServices() {
        return new ArrayList<>(services);
    }

    public List<Location> getLocations() {
        return new ArrayList<>(locations);
    }

    public List<Appliance> getSelectedAppliances() {
        return new ArrayList<>(appliances);
    }

    /**
     * The chosen service names, each as JSON string text (Werkplek gives "\"Werkplek\""), ready to
     * be spliced into JSON text.
     */
    public List<String> getMessageTypes() {
        List<String> messageTypes = new ArrayList<>();
        for (Service service : services) {
            messageTypes.add(JSONObject.quote(service.serviceName));
        }
        return messageTypes;
    }

    /**
     * The ids of the chosen locations.
     */
    public List<Long> getMessageTypeIds() {
        List<Long> ids = new ArrayList<>();
        for (Location location : locations) {
            ids.add(location.locationId);
        }
        return ids;
    }

    /**
     * The ids of the chosen appliances.
     */
    public List<Long> getAppliances() {
        List<Long> ids = new ArrayList<>();
        for (Appliance appliance : appliances) {
            ids.add(appliance.applianceId);
        }
        return ids;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    /**
     * True while a save has not answered yet.
     */
    public boolean isPending() {
        Iterator<Context> iterator = pendingSaves.iterator();
        while (iterator.hasNext()) {
            Context saveContext = iterator.next();
            if (saveContext instanceof Activity && ((Activity) saveContext).isDestroyed()) {
                iterator.remove();
            }
        }
        return !pendingSaves.isEmpty();
    }

    public void setSetupComplete(final boolean setupComplete) {
        sharedPreferences.edit().putBoolean(SETUP_COMPLETE_KEY, setupComplete).commit();
    }

    /**
     * Stored at once; the backend gets it with the next save.
     */
    public void setPushToken(final String token) {
        pushToken = token;
        sharedPreferences.edit().putString(TOKEN_KEY, token).commit();
    }

    /**
     * Saves new services, locations and appliances with the current push and e-mail settings.
     */
    public void saveFilters(final List<Service> services, final List<Location> locations, final List<Appliance> appliances, final DataStoreCallback callback) {
        send(services, locations, appliances, pushEnabled, emailEnabled, callback);
    }

    /**
     * Saves new locations with the current services, appliances and settings.
     */
    public void saveLocations(final List<Location> locations, final DataStoreCallback callback) {
        send(services, locations, appliances, pushEnabled, emailEnabled, callback);
    }

    /**
     * Saves the push and e-mail settings with the current filter.
     */
    public void save(final boolean push, final boolean email, final DataStoreCallback callback) {
        send(services, locations, appliances, push, email, callback);
    }

    /**
     * Keeps the whole filter locally and sends it to the backend. The callback gets null when the
     * backend saved it, else the reason.
     */
    private void send(final List<Service> services, final List<Location> locations, final List<Appliance> appliances, final boolean push, final boolean email, final DataStoreCallback callback) {
        // Copies, so later changes to the caller's lists (or lazy views over them) do not alter
        // what is stored after the answer.
        final List<Service> newServices = new ArrayList<>(services);
        final List<Location> newLocations = new ArrayList<>(locations);
        final List<Appliance> newAppliances = new ArrayList<>(appliances);

        JSONObject body = new JSONObject();
        try {
            JSONArray serviceNames = new JSONArray();
            for (Service service : newServices) {
                serviceNames.put(service.serviceName);
            }
            JSONArray locationIds = new JSONArray();
            for (Location location : newLocations) {
                locationIds.put(location.locationId);
            }
            JSONArray applianceIds = new JSONArray();
            for (Appliance appliance : newAppliances) {
                applianceIds.put(appliance.applianceId);
            }
            body.put("services", serviceNames);
            body.put("locations", locationIds);
            body.put("appliances", applianceIds);
            body.put("push", push);
            body.put("email", email);
            // put with a null value would drop the key, so a missing token is sent as JSON null.
            body.put("token", pushToken != null ? pushToken : JSONObject.NULL);
        }
        catch (JSONException e) {
            AnalyticsLogger.getInstance().logException(FilterStore.class.getSimpleName(), e);
            callback.onResult(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
            return;
        }

        store(newServices, newLocations, newAppliances, push, email);
        final Context requestContext = requestContext();
        pendingSaves.add(requestContext);
        ApiConnector.getInstance(requestContext).requestJsonObject(Request.Method.POST, "https://backend.example/api/v1/", "filters?_format=json", body,
            new ApiConnector.ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    pendingSaves.remove(requestContext);
                    callback.onResult(null);
                }

                @Override
                public void onError(VolleyError volleyError) {
                    pendingSaves.remove(requestContext);
                    // A null reason would read as success, so the error's kind stands in for it.
                    String reason = volleyError.getLocalizedMessage();
                    callback.onResult(reason != null ? reason : volleyError.getClass().getSimpleName());
                }
            }, true);
    }

    /**
     * The latest activity while it lives, else the application context.
     */
    private Context requestContext() {
        Activity activity = latestActivity.get();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            return activity;
        }
        return context;
    }

    private void store(final List<Service> services, final List<Location> locations, final List<Appliance> appliances, final boolean push, final boolean email) {
        this.services = services;
        this.locations = locations;
        this.appliances = appliances;
        this.pushEnabled = push;
        this.emailEnabled = email;
        new JsonPreferences<Service[]>().save(sharedPreferences, SERVICES_KEY, services.toArray(new Service[0]));
        new JsonPreferences<Location[]>().save(sharedPreferences, LOCATIONS_KEY, locations.toArray(new Location[0]));
        new JsonPreferences<Appliance[]>().save(sharedPreferences, APPLIANCES_KEY, appliances.toArray(new Appliance[0]));
        sharedPreferences.edit()
                .putBoolean(PUSH_KEY, push)
                .putBoolean(EMAIL_KEY, email)
                .commit();
    }
}
