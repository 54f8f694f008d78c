package kz.ab.exchangerateuniversal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's key-value store: the default shared preferences of the package. A missing int is 0, a
 * missing string "", a missing boolean false and a missing list empty.
 */
public class TinyDB {

    // Joins list items; a sequence that no code, name or date contains.
    private static final String LIST_SEPARATOR = "‚‗‚";

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns a new mutable list each time, so callers may change it and save it back.
     */
    public ArrayList<String> getListString(String key) {
        String joined = preferences.getString(key, "");
        if (joined == null || joined.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(TextUtils.split(joined, LIST_SEPARATOR)));
    }

    /**
     * A null item is stored as the text "null", as String.valueOf gives it.
     */
    public void putListString(String key, ArrayList<String> list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(list.get(i));
        preferences.edit().putString(key, TextUtils.join(LIST_SEPARATOR, items)).apply();
    }
}
