/*
 * Builds an appliance, an id plus a name, from JSON objects or arrays, and lets it travel between
 * Android components through a Parcel. Identity rests on the id alone: equals and hashCode both
 * ignore the name, so two appliances with the same id but different names count as equal. JSON
 * errors are never returned to the caller; they surface as RuntimeExceptions wrapping the
 * JSONException.
 */
package nl.torvira.sscict.serviceinfo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appliance implements Parcelable {
    public Long applianceId = 0L;
    public String applianceName = "";

    /**
     * Both keys are required. A missing "id" or "name", or an id that cannot be read as a long,
     * throws instead of keeping the field defaults.
     */
    public Appliance(final JSONObject applianceObject) {

        try {
            applianceId = applianceObject.getLong("id");
            applianceName = applianceObject.getString("name");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the elements in order, and one element that is not an object aborts the whole call.
     * An empty array gives an empty list, and the result is read-only.
     */
    public static List<Appliance> fromJsonArray(final JSONArray appliances) {
        List<Appliance> applianceList = new ArrayList<>();
        for (int i = 0; i < appliances.length(); i++) {
            try {
                applianceList.add(new Appliance(appliances.getJSONObject(i)));
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return Collections.unmodifiableList(applianceList);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && Appliance.class == obj.getClass()) {
            return this.applianceId == null ? ((Appliance)obj).applianceId == null : this.applianceId.equals(((Appliance)obj).applianceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the id, as in equals, so equal appliances hash alike.
        return applianceId != null ? applianceId.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue lets a null id round-trip, and the Parcel constructor must read the fields in
        // this same order.
        dest.writeValue(this.applianceId);
        dest.writeString(this.applianceName);
    }

    protected Appliance(Parcel in) {
        this.applianceId = (Long) in.readValue(Long.class.getClassLoader());
        this.applianceName = in.readString();
    }

    public static final Parcelable.Creator<Appliance> CREATOR = new Parcelable.Creator<Appliance>() {
        @Override
        public Appliance createFromParcel(Parcel source) {
            return new Appliance(source);
        }

        @Override
        public Appliance[] newArray(int size) {
            return new Appliance[size];
        }
    };
}
