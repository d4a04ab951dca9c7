/*
 * Wraps one private SharedPreferences file as a lazily created, process-wide singleton that reads
 * and writes string, int, boolean and long values by key. Every write goes through one shared
 * Editor and is committed at once, so the value is on disk when the put call returns.
 * GlobalVar.onCreate must have run first, since the constructor takes its context from there.
 */
package com.hj720.helper.common;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class SharedPreHelper {

    private SharedPreferences sharePre;
    private SharedPreferences.Editor editor;

    private static SharedPreHelper instanceNoParam;

    // use singleton mode
    public static SharedPreHelper getInstance()
    {
        if (instanceNoParam == null) {
            synchronized (SharedPreHelper.class) {
                if (instanceNoParam == null) {
                    instanceNoParam = new SharedPreHelper("devin_vteck");
                }
            }
        }
        return instanceNoParam;
    }

    private SharedPreHelper(String xmlFileName) {
        sharePre = GlobalVar.getContext().getSharedPreferences(xmlFileName, Activity.MODE_PRIVATE);
        // This Editor is reused for every write; each put, remove or clear commits it straight
        // away, so no edit waits for a later call.
        editor = sharePre.edit();
    }

    public String getValue(String key, String defValue) {
        return sharePre.getString(key,defValue);
    }

    public int getValue(String key, int defValue) {
        return sharePre.getInt(key, defValue);
    }

    public Boolean getValue(String key, Boolean defValue) {
        return sharePre.getBoolean(key, defValue);
    }

    public long getValue(String key, long defValue) {
        return sharePre.getLong(key, defValue);
    }

    public ArrayList<String> getAllValue() {
        ArrayList<String> valueList = new ArrayList<String>();
        Map<String, ?> keys = sharePre.getAll();
        for(Map.Entry<String, ?> entry: keys.entrySet()){
            // Keys are dropped and values turned to text, so an int 2 and a string "2" both come
            // out as "2"; the order is whatever the getAll map yields.
            valueList.add(entry.getValue().toString());
        }
        return valueList;
    }

    public void putValue(String key, String defValue) {
        editor.putString(key, defValue);
        editor.commit();
    }

    public void putValue(String key, int defValue) {
        editor.putInt(key, defValue);
        editor.commit();
    }

    public void putValue(String key, Boolean defValue) {
        editor.putBoolean(key, defValue);
        editor.commit();
    }

    public void putValue(String key, long defValue) {
        editor.putLong(key, defValue);
        editor.commit();
    }

    public void removeItem(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void clearAllData() {
        editor.clear();
        editor.commit();
    }
}
