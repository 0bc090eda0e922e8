package net.mivorio.dev341420.app413745;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class MarketLinks {
    // Amazon's Fire devices report "Amazon" as their manufacturer and come with Amazon's Appstore.
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // Huawei devices come with Huawei's AppGallery instead of Google Play.
    public static boolean isOtherStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // "details?id=x&..." gives "x"; a sub link without an app id gives "".
    public static String extractId(String subLink) {
        String id = subLink.startsWith("details?") ? Uri.parse(subLink).getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    // The other store's link is its link prefix (R.string.other_store_link_prefix) followed by
    // the sub link; an empty prefix means the app is not in that store.
    public static String resolveStoreId(Context context, String subLink) {
        String prefix = context.getResources().getString(R.string.other_store_link_prefix);
        return prefix.length() > 0 ? prefix + subLink : "";
    }

    public static void openLink(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            // no store app takes the link
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
