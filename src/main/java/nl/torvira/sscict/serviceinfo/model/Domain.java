/*
 * Holds service desk contact details (email, phone and web address) read from the "data" object of
 * a JSON response, and can store them in app preferences or carry them through a Parcel. A JSON
 * object without "data" leaves all three fields empty rather than failing, but a "data" object
 * missing any of the three keys throws a RuntimeException. Two domains are equal only when their
 * hash codes over all three fields match and their emails are then equal.
 */
package nl.torvira.sscict.serviceinfo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import nl.torvira.sscict.serviceinfo.preferences.AppPreferences;

public class Domain implements Parcelable {

    public String email = "";
    public String phone = "";
    public String webAddress = "";

    public Domain(final JSONObject domainObject) {
        try {
            if (domainObject.has("data")) {
                JSONObject data = domainObject.getJSONObject("data");
                this.email = data.getString("email");
                this.phone = data.getString("phone");
                this.webAddress = data.getString("webaddress");
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each field goes under its own fixed preference key, and any code reading these contacts back
     * must use the same three keys.
     */
    public void saveContacts(Context context) {
        AppPreferences ap = new AppPreferences(context);
        ap.putString("ServicedeskEmail", this.email);
        ap.putString("ServicedeskPhone", this.phone);
        ap.putString("ServicedeskWebsite", this.webAddress);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && Domain.class == obj.getClass()) {
            // Differing hash codes rule out equality before the email is compared
            if (obj.hashCode() != this.hashCode()) {
                return false;
            }

            return this.email == null ? ((Domain)obj).email == null : this.email.equals(((Domain)obj).email);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with multiplier 31 and counts null as 0. The order matters:
        // swapping the phone and web address values changes the result.
        int hashcode = email != null ? email.hashCode() : 0;
        hashcode = hashcode * 31 + (phone != null ? phone.hashCode() : 0);
        hashcode = hashcode * 31 + (webAddress != null ? webAddress.hashCode() : 0);
        return hashcode;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads email, phone and webAddress in turn, so this write order
        // must match it.
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.webAddress);
    }

    protected Domain(Parcel in) {
        this.email = in.readString();
        this.phone = in.readString();
        this.webAddress = in.readString();
    }

    public static final Parcelable.Creator<Domain> CREATOR = new Parcelable.Creator<Domain>() {
        public Domain createFromParcel(Parcel source) {
            return new Domain(source);
        }

        public Domain[] newArray(int size) {
            return new Domain[size];
        }
    };
}
