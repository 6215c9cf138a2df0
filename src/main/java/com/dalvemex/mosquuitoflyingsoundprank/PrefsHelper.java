package com.dalvemex.mosquuitoflyingsoundprank;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Keeps the rate prompt's state in the app's SharedPreferences, so that it lasts across starts.
 */
public class PrefsHelper {
    /**
     * Static but set only by the constructor, so the static getters and setters throw
     * NullPointerException until a PrefsHelper is built.
     */
    private static SharedPreferences prefs;
    private static final Random random = new Random();

    public PrefsHelper(Context context) {
        // Every new PrefsHelper replaces the shared field, but all of them open the same "prefs"
        // file.
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static boolean getRateFinish() {
        return prefs.getBoolean("rateFinish", false);
    }

    public static void setRateFinish(boolean rateFinish) {
        // apply() writes to disk in the background; a get right after still reads the new value.
        prefs.edit().putBoolean("rateFinish", rateFinish).apply();
    }

    public static boolean getInitRate() {
        return prefs.getBoolean("initRate", false);
    }

    public static void setInitRate(boolean initRate) {
        prefs.edit().putBoolean("initRate", initRate).apply();
    }

    public static int getLater() {
        return prefs.getInt("later", 0);
    }

    public static void setLater(int later) {
        prefs.edit().putInt("later", later).apply();
    }

    /**
     * A new whole number from 0 to 99 on each call; onBackPressed shows the prompt on 15 to 30.
     */
    public static int randomDelay() {
        return random.nextInt(100);
    }
}
