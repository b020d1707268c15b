package nl.torvira.sscict.serviceinfo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.torvira.sscict.serviceinfo.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One incident from the incidents answer. It travels to the detail screen as a Parcelable.
 */
public class Disruption implements Parcelable {
    public long id;
    public String title = "";
    public String summary = "";
    public String description = "";
    public String details = "";
    public String reference = "";
    /**
     * The start and end dates as display text (AppHelper.formatDate), "" when absent.
     */
    public String startDate = "";
    public String endDate = "";
    /**
     * The "created" date, or null when absent or unparsable.
     */
    public Date createdDate;
    public List<Update> updates = new ArrayList<>();

    /**
     * The "changed" date, or null when absent or unparsable.
     */
    private Date changedDate;

    /**
     * "id" is required: without it a RuntimeException aborts. Missing or null texts stay "", and
     * missing or null dates give "" or null.
     */
    private Disruption(final JSONObject disruptionObject) {
        try {
            id = disruptionObject.getLong("id");
            title = optText(disruptionObject, "title");
            summary = optText(disruptionObject, "summary");
            description = optText(disruptionObject, "description");
            details = optText(disruptionObject, "details");
            reference = optText(disruptionObject, "reference");
            startDate = AppHelper.formatDate(optDate(disruptionObject, "start_date"));
            endDate = AppHelper.formatDate(optDate(disruptionObject, "end_date"));
            createdDate = optDate(disruptionObject, "created");
            changedDate = optDate(disruptionObject, "changed");

            JSONArray updateArray = disruptionObject.optJSONArray("updates");
            if (updateArray != null) {
                for (int i = 0; i < updateArray.length(); i++) {
                    updates.add(new Update(updateArray.getJSONObject(i)));
                }
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty array gives an empty list. One bad element aborts the whole list. The returned list
     * is read-only.
     */
    public static List<Disruption> fromJsonArray(final JSONArray disruptions) {
        List<Disruption> disruptionList = new ArrayList<>();
        for (int i = 0; i < disruptions.length(); i++) {
            try {
                disruptionList.add(new Disruption(disruptions.getJSONObject(i)));
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return Collections.unmodifiableList(disruptionList);
    }

    /**
     * The "changed" date, else the created date.
     */
    public Date getUpdatedDate() {
        return changedDate != null ? changedDate : createdDate;
    }

    /**
     * The text under key, "" when the key is missing or null (optString would give "null").
     */
    static String optText(final JSONObject object, final String key) {
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    /**
     * The ISO-8601 date under key (e.g. 2026-12-01T08:00:00+01:00), null when missing, null or
     * unparsable.
     */
    static Date optDate(final JSONObject object, final String key) {
        String text = optText(object, key);
        if (text.isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is not thread-safe, so each parse gets its own.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text);
        }
        catch (ParseException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Dates go as their time in ms through writeValue, so null survives. The write order must
        // match the read order in the Parcel constructor.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.summary);
        dest.writeString(this.description);
        dest.writeString(this.details);
        dest.writeString(this.reference);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeValue(this.createdDate != null ? this.createdDate.getTime() : null);
        dest.writeValue(this.changedDate != null ? this.changedDate.getTime() : null);
        dest.writeTypedList(this.updates);
    }

    protected Disruption(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.summary = in.readString();
        this.description = in.readString();
        this.details = in.readString();
        this.reference = in.readString();
        this.startDate = in.readString();
        this.endDate = in.readString();
        Long created = (Long) in.readValue(Long.class.getClassLoader());
        this.createdDate = created != null ? new Date(created) : null;
        Long changed = (Long) in.readValue(Long.class.getClassLoader());
        this.changedDate = changed != null ? new Date(changed) : null;
        this.updates = in.createTypedArrayList(Update.CREATOR);
    }

    public static final Parcelable.Creator<Disruption> CREATOR = new Parcelable.Creator<Disruption>() {
        @Override
        public Disruption createFromParcel(Parcel source) {
            return new Disruption(source);
        }

        @Override
        public Disruption[] newArray(int size) {
            return new Disruption[size];
        }
    };
}
