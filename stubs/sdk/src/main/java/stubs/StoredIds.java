// Helper of the stand-ins in stubs/sdk (no outside counterpart): ids that come from this device.
package stubs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** An id generated once on this device and kept in the stand-ins' own preferences file. */
public final class StoredIds {
    private StoredIds() {
    }

    public static synchronized String get(Context context, String name) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("stub_sdk_ids", Context.MODE_PRIVATE);
        String id = prefs.getString(name, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(name, id).commit();
        }
        return id;
    }
}
