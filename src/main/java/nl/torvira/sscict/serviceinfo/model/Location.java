/*
 * Models a location as an id and a name parsed from a JSON object, with Parcel support so it can
 * be passed between Android components. Equality compares the id alone, while hashCode combines
 * the id and the name. Missing or unreadable JSON keys are rethrown as unchecked
 * RuntimeExceptions.
 */
package nl.torvira.sscict.serviceinfo.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Parcelable {
    public Long locationId;
    public String locationName;

    public Location(final JSONObject locationObject) {
        // These defaults are set before parsing but never outlive a failure: any JSONException is
        // rethrown, so no half-built Location reaches the caller.
        locationId = 0L;
        locationName = "";
        try {
            locationId = locationObject.getLong("id");
            locationName = locationObject.getString("name");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && Location.class == obj.getClass()) {
            return this.locationId == null ? ((Location)obj).locationId == null : this.locationId.equals(((Location)obj).locationId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashcode = locationId != null ? locationId.hashCode() : 0;
        hashcode = hashcode * 31 + (locationName != null ? locationName.hashCode() : 0);
        return hashcode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue lets a null id round-trip, and the Parcel constructor reads the id and then
        // the name in this order.
        dest.writeValue(this.locationId);
        dest.writeString(this.locationName);
    }

    protected Location(Parcel in) {
        this.locationId = (Long) in.readValue(Long.class.getClassLoader());
        this.locationName = in.readString();
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
