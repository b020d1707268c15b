/*
 * Saves an object as a Gson JSON string under a SharedPreferences key and reads it back as a given
 * class.
 */
package nl.torvira.sscict.serviceinfo.util;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Array;

public class JsonPreferences<T> {

    public T load(Class<T> typeClass, SharedPreferences sharedPreferences, String key) {
        final String json = sharedPreferences.getString(key, null);
        if (json != null) {
            Gson gson = new GsonBuilder().create();
            try {
                // Syntax and number-format errors fall through to the defaults below instead of
                // throwing.
                return gson.fromJson(json, typeClass);
            } catch (JsonSyntaxException | NumberFormatException e) {
                // ignore
            }
        }
        // When the key is missing or unreadable, array types get an empty array and all other
        // types get null.
        if (typeClass.isArray()) {
            return (T) Array.newInstance(typeClass.getComponentType(), 0);
        }
        return null;
    }

    public void save(SharedPreferences sharedPreferences, String key, T data) {
        Gson gson = new GsonBuilder().create();
        final String json = gson.toJson(data);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString(key, json);
        // commit writes to disk on the calling thread and returns whether it succeeded.
        ed.commit();
    }
}
