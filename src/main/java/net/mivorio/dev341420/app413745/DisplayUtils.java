package net.mivorio.dev341420.app413745;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class DisplayUtils {
    // The key of the settings screen's CustomCheckboxPreference (res/xml/settings.xml)
    public static final String KEY_AUTO_COLUMNS = "auto_columns";

    public static boolean isAutoColumnsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_COLUMNS, false);
    }

    // The portrait width: the smaller side of the display, in pixels
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
