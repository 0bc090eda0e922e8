/*
 * Opens the app store page named by a sub link from the string resources, through MarketLinks. It
 * picks an Amazon link, a link resolved for another store, or a Google Play link.
 */
package net.mivorio.dev341420.app413745;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1625710870_fa0583ca39 {
    public void runIntent(Context context) {
        // get the store sub link from the resources
        String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1625710870_fa0583ca39_sublink);

        // Amazon gets only the ID extracted from the sub link; if no ID is found, a toast is shown
        // instead.
        if (MarketLinks.isAmazon()){
            // determine the markets sub link
            String applicationId = MarketLinks.extractId(subLink);

            if (applicationId.length() > 0)
                MarketLinks.openLink(context, "amzn://apps/" + applicationId, "http://www.amazon.com/gp/mas/dl/" + applicationId);
            else
                Toast.makeText(context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();

        } else if (MarketLinks.isOtherStore()) {
            // resolve the link for the other store
            String link = MarketLinks.resolveStoreId(context, subLink);

            // A link that does not resolve is dropped, with no message to the user.
            if (link != null && !link.equals(""))
                MarketLinks.openLink(context, link, link);

        } else {
            String subBase = "details?";
            if (subLink.startsWith(subBase))
                subBase = "http://play.google.com/store/apps/";
            else {

                if (subLink.startsWith("developer?"))
                    subBase = "http://play.google.com/store/apps/";
                else if (subLink.startsWith("dev?"))
                    subBase = "https://play.google.com/store/apps/";
                else
                    subBase = "http://play.google.com/store/";
            }
            // open the app link
            MarketLinks.openLink(context, "market://" + subLink, subBase + subLink);
        }
    }
}
