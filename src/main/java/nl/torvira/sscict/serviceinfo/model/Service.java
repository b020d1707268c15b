package nl.torvira.sscict.serviceinfo.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service with its locations. FilterStore keeps chosen services as JSON through Gson, so the
 * fields stay plain.
 */
public class Service {
    public String serviceName = "";
    public List<Location> locations = new ArrayList<>();

    /**
     * For Gson, which then fills the fields from the stored JSON.
     */
    private Service() {
    }

    private Service(final String serviceName, final JSONArray locationArray) throws JSONException {
        this.serviceName = serviceName;
        for (int i = 0; i < locationArray.length(); i++) {
            locations.add(new Location(locationArray.getJSONObject(i)));
        }
    }

    /**
     * One service per key of the "locations" object of the message types answer, in key order.
     * The key is the service name and its value the array of {id, name} locations. A value that
     * is not an array throws JSONException; a bad location throws RuntimeException (see Location).
     */
    public static List<Service> fromJsonObject(final JSONObject locations) throws JSONException {
        List<Service> serviceList = new ArrayList<>();
        Iterator<String> keys = locations.keys();
        while (keys.hasNext()) {
            String serviceName = keys.next();
            serviceList.add(new Service(serviceName, locations.getJSONArray(serviceName)));
        }
        return serviceList;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && Service.class == obj.getClass()) {
            // Equality uses only the name, so a stored service equals the freshly fetched one.
            return this.serviceName == null ? ((Service)obj).serviceName == null : this.serviceName.equals(((Service)obj).serviceName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return serviceName != null ? serviceName.hashCode() : 0;
    }
}
