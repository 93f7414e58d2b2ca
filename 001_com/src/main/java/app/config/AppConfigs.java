package app.config;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's build settings, read once from the asset app_configs.json by init. A system property
 * "app.config.KEY" overrides the setting KEY (the start command and tests point BaseUrl at the
 * local server this way). Getters before init, or of a missing key, give null, 0, false or an empty
 * list.
 */
public final class AppConfigs {

    /**
     * Starts empty, so getters before init see no keys instead of null.
     */
    private static JSONObject configs = new JSONObject();

    private AppConfigs() {
    }

    public static synchronized void init(Context context) {
        // Only a read that filled configs counts. A missing or unreadable asset, or one holding
        // {}, leaves it empty, so a later init tries again.
        if (configs.length() > 0) {
            return;
        }
        try {
            InputStream in = context.getAssets().open("app_configs.json");
            configs = new JSONObject(IoUtils.readStreamWithCharset(in, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object get(String key) {
        // Checked on every call, so a property set after init still takes effect.
        String override = System.getProperty("app.config." + key);
        return override != null ? override : configs.opt(key);
    }

    public static String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static String getConfig(String key) {
        return getString(key);
    }

    public static String getValue(String key) {
        return getString(key);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * A JSON number is cut to an int (8.5 gives 8). Text, such as an override, must parse whole:
     * "8080" gives 8080, "8.5" gives defVal.
     */
    public static int getInt(String key, int defVal) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defVal : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    public static int getIntOrDefault(String key, int defVal) {
        return getInt(key, defVal);
    }

    public static boolean getBoolean(String key) {
        Object value = get(key);
        // A missing key becomes the text "null" and so gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static ArrayList<String> getConfigList(String key) {
        ArrayList<String> list = new ArrayList<>();
        Object value = get(key);
        // An override is always a String, never a JSONArray, so an overridden key yields an empty
        // list here.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
