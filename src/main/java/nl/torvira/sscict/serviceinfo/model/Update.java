package nl.torvira.sscict.serviceinfo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

/**
 * One update of a disruption: its HTML description and the date it was created.
 */
public class Update implements Parcelable {
    public String description = "";
    /**
     * The "created" date of the update, or null when absent or unparsable.
     */
    public Date date;

    /**
     * A missing or null "description" stays "". The date is read from "created".
     */
    Update(final JSONObject updateObject) {
        description = Disruption.optText(updateObject, "description");
        date = Disruption.optDate(updateObject, "created");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The date goes as its time in ms through writeValue, so null survives. The order
        // (description, then date) must match the Parcel constructor.
        dest.writeString(this.description);
        dest.writeValue(this.date != null ? this.date.getTime() : null);
    }

    protected Update(Parcel in) {
        this.description = in.readString();
        Long time = (Long) in.readValue(Long.class.getClassLoader());
        this.date = time != null ? new Date(time) : null;
    }

    public static final Parcelable.Creator<Update> CREATOR = new Parcelable.Creator<Update>() {
        @Override
        public Update createFromParcel(Parcel source) {
            return new Update(source);
        }

        @Override
        public Update[] newArray(int size) {
            return new Update[size];
        }
    };
}
