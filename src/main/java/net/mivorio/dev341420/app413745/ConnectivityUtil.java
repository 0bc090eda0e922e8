package net.mivorio.dev341420.app413745;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection. AudioCacheService.onCreate hands it the
 * application context.
 */
final class ConnectivityUtil {

    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
