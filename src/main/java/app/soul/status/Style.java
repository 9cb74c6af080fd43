/*
 * Keeps the status-bar style as one JSON object with keys such as "Battery.order" or
 * "custom.tint", and persists it after every change. The samsung(), iphone() and customDefaults()
 * builders make preset themes. The use* methods replace the whole object and carry over the
 * percentage position last saved for that theme. set() writes one key and calls save(), which
 * stores the JSON and the per-theme memories, passes the JSON to RuntimeState and then calls
 * Signals.changed().
 */
package app.soul.status;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

final class Style {
    static final String SIDE = "Beside battery";
    static final String INSIDE = "Inside";
    static final String PERCENT = "iphone.percent";

    static final String NONE = "Hidden";
    static final String[] MOTIONS = {
        "One UI", "Soft glow", "Fill sweep", "Pet bounce", "None"
    };

    final SharedPreferences p;
    final Context context;
    /**
     * When non-null, each new Style parses this string instead of the stored "current" entry;
     * volatile makes a new value visible to other threads.
     */
    static volatile String liveSettings;
    JSONObject data;

    Style(Context context) {
        this.context = context.getApplicationContext();
        p = context.getSharedPreferences("styles", Context.MODE_PRIVATE);
        // Any parse failure leaves an empty object, so every getter then returns its own fallback.
        try {
            String source = liveSettings == null
                ? p.getString("current", samsung().toString())
                : liveSettings;
            data = new JSONObject(source);
        } catch (Exception ignored) {
            data = new JSONObject();
        }
    }

    static JSONObject samsung() {
        JSONObject theme = new JSONObject();
        String[] keys = {
            "Time", "Notifications", "Bluetooth", "Charging", "Wi-Fi",
            "Mobile", "Battery"
        };
        try {
            theme.put("theme", "Samsung rounded");
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                theme.put(key + ".order", i);
                theme.put(key + ".show", "on");
                // Sizes are 13 for Notifications and 15 for the rest; gaps are 8 for Mobile, 7 for
                // Battery and 5 otherwise; order is the array index, from Time 0 to Battery 6.
                int size = key.equals("Time") ? 15
                    : key.equals("Notifications") ? 13 : 15;
                theme.put(key + ".size", size);
                theme.put(key + ".gap", key.equals("Mobile") ? 8
                    : key.equals("Battery") ? 7 : 5);
            }
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return theme;
    }

    static JSONObject iphone() {
        JSONObject theme = samsung();
        try {
            theme.put("theme", "iPhone");
            // Orders need not be contiguous: the result is Time 0, Notifications 1, Bluetooth 2,
            // Charging 3, Mobile 6, Wi-Fi 8, Battery 10, so Mobile now sorts before Wi-Fi.
            theme.put("Mobile.order", 6);
            theme.put("Wi-Fi.order", 8);
            theme.put("Battery.order", 10);
            theme.put("Mobile.gap", 3);
            theme.put("Wi-Fi.gap", 4);
            theme.put("Battery.gap", 5);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return theme;
    }

    static JSONObject customDefaults() {
        JSONObject theme = samsung();
        try {
            theme.put("theme", "Custom");
            theme.put("custom.low", "on");
            theme.put("custom.separate", "on");
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return theme;
    }

    String motion() {
        return get("custom.motion", "Pet bounce");
    }

    /**
     * Example: tint "#00FF00", separate on, batteryTint "#FF0000", low on. Level 15 gives the low
     * tint, level 80 gives "#FF0000", and level -1 never takes the low tint.
     */
    String batteryColor(int level) {
        String base = get("custom.tint", "#FFFFFF");
        String shown = "on".equals(get("custom.separate", "off"))
            ? get("custom.batteryTint", base) : base;
        if (level >= 0 && level < 20
            && "on".equals(get("custom.low", "off"))) {
            return get("custom.lowTint", "#FF765E");
        }
        return shown;
    }

    boolean custom() {
        return "Custom".equals(get("theme", ""));
    }

    /**
     * Restores the last saved custom JSON, or the custom defaults; a malformed stored string falls
     * back to the Samsung preset, which set() then relabels as Custom and saves.
     */
    void useCustom() {
        try {
            data = new JSONObject(p.getString(
                "lastCustom", customDefaults().toString()));
        } catch (JSONException bad) {
            data = samsung();
        }
        set("theme", "Custom");
    }

    /**
     * Each theme has its own key, so a position chosen under one theme never overwrites another
     * theme's.
     */
    String percentageKey() {
        if (custom()) {
            return "custom.percent";
        }
        return "iPhone".equals(get("theme", ""))
            ? PERCENT : "samsung.percent";
    }

    /**
     * Custom defaults to Inside only when custom.battery is "One UI"; iPhone defaults to Beside
     * battery and Samsung to Inside.
     */
    String percentage() {
        if (custom()) {
            String defaultValue = "One UI".equals(get("custom.battery", "Capsule"))
                ? INSIDE : SIDE;
            return get(percentageKey(), defaultValue);
        }
        String defaultValue = PERCENT.equals(percentageKey()) ? SIDE : INSIDE;
        return get(percentageKey(), defaultValue);
    }

    void useSamsung() {
        // percentageKey() is evaluated after the replacement, so it sees the new Samsung theme and
        // yields "samsung.percent".
        data = samsung();
        set(percentageKey(), p.getString(
            "lastSamsungPercent", INSIDE));
    }

    void useIphone() {
        // The current value is read before data is replaced; reading it afterwards would always
        // see the fresh preset and lose a position already set under the iPhone theme.
        String value = get(PERCENT, p.getString(
            "lastIphonePercent", SIDE));
        data = iphone();
        set(PERCENT, value);
    }

    String get(String key, String fallback) {
        return data.optString(key, fallback);
    }

    int number(String key, int fallback) {
        return data.optInt(key, fallback);
    }

    /**
     * Every successful put is saved at once, so callers need no separate save step.
     */
    void set(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException bad) {
            throw new IllegalArgumentException(bad);
        }
        save();
    }

    void save() {
        SharedPreferences.Editor editor = p.edit()
            .putString("current", data.toString());
        // The three theme checks are independent, but theme holds one value, so at most one memory
        // is updated per save.
        if ("iPhone".equals(get("theme", ""))) {
            editor.putString("lastIphonePercent", percentage());
        }
        if (custom()) {
            editor.putString("lastCustom", data.toString());
        }
        if ("Samsung rounded".equals(get("theme", ""))) {
            editor.putString("lastSamsungPercent", percentage());
        }
        editor.apply();
        RuntimeState.read(context, "style", data.toString());
        Signals.changed();
    }

    /**
     * Any parse failure, such as "#GG0000" or null, returns the fallback.
     */
    static int color(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception missing) {
            return fallback;
        }
    }

    /**
     * Time and Notifications default to Left and every other kind to Right, unless "<kind>.align"
     * is set.
     */
    String group(String kind) {
        String fallback = kind.equals("Time")
            || kind.equals("Notifications") ? "Left" : "Right";
        return get(kind + ".align", fallback);
    }
}
