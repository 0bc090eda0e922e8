/*
 * Clicks the launcher's buttons under Robolectric and checks the activity intent each one starts.
 * It then checks which store link is built for different manufacturers and resource overrides.
 * Last, it checks the column count a ColumnGridLayoutManager picks before and after the first
 * settings row is clicked. Every check of a started intent takes it from the launcher shadow's
 * queue, so intents are read in the order they were started. The qualifiers that columns sets stay
 * in force for every activity built after it.
 */
package net.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The app's package, which every store link carries as its id.
     */
    private static final String PKG = "net.mivorio.dev341420.app413745";

    /**
     * JUnit makes a new instance for each test, so each test gets its own launcher, already
     * created, started and resumed.
     */
    private final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Takes the next started activity off the shadow's queue, so two clicks in a row each read
     * their own intent; a click that starts nothing gives null.
     */
    private Intent click(int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    // the activity's context, with one string resource replaced
    private Context withString(final int id, final String value) {
        Resources r = main.getResources();
        // Built on the same assets, metrics and configuration, so every other lookup resolves as
        // it does in the activity; only getString of the one id is changed.
        final Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int key) {
                return key == id ? value : super.getString(key);
            }
        };
        // Wrapping the activity means anything started through this context lands in the
        // launcher's own started-activity queue, where the tests read it.
        return new ContextWrapper(main) {
            @Override
            public Resources getResources() {
                return res;
            }

            // Code that switches to the application context still sees the replaced string;
            // otherwise it would get the real application's resources.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void launcherOpensEachEntry() {
        assertEquals(Audioplayer_1625710869_bfb160fbc3.class.getName(), click(R.id.open_player).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(R.id.open_settings).getComponent().getClassName());
        Intent store = click(R.id.open_store);
        // With no manufacturer set, the store button asks for a market details link for the
        // package.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PKG, store.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebWhenNoAppTakesIt() {
        // With activity checking on, a start that no registered activity resolves fails instead of
        // being recorded, so the market link cannot be taken here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        // A browser activity is needed for the fallback: VIEW with the default category, since
        // implicit starts require it, and only the http scheme.
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, http);
        // The market start fails, so the web details page for the same package is the one started.
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, click(R.id.open_store).getDataString());
    }

    @Test
    public void amazonOpensItsAppLinkOrShowsTheToastWithoutAnId() {
        // Changes the manufacturer the store code reads; the store button then builds an amzn app
        // link from the package.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/" + PKG, click(R.id.open_store).getDataString());

        // The sublink is replaced with a developer page, so no app link can be built from a
        // package id; runIntent starts nothing and shows the unable-to-open toast instead.
        new Googleplay_1625710870_fa0583ca39().runIntent(withString(R.string.Googleplay_1625710870_fa0583ca39_sublink, "developer?id=Someone"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStoreOpensTheResolvedLinkAndNothingWhenEmpty() {
        // For this manufacturer, using the other-store prefix as shipped, the click starts no
        // activity and shows no toast.
        ShadowBuild.setManufacturer("HUAWEI");
        assertNull(click(R.id.open_store));
        assertEquals(0, ShadowToast.shownToastCount());

        new Googleplay_1625710870_fa0583ca39().runIntent(withString(R.string.other_store_link_prefix, "appmarket://"));
        assertEquals("appmarket://details?id=" + PKG, shadowOf(main).getNextStartedActivity().getDataString());
    }

    // the span count a ColumnGridLayoutManager of 2 picks for a full-screen grid, attached again
    private static int columns(String qualifiers) {
        // Changes the device configuration for every activity built afterwards, including the one
        // on the next line.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        // The 2 is the count the manager starts with; the span count read at the end is whatever
        // it settled on after being attached.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        // Swapping in a bare view and back detaches and reattaches the grid, so the manager picks
        // its columns again with the current setting.
        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        return layout.getSpanCount();
    }

    @Test
    public void theSettingMakesTheGridPickItsColumnsFromTheWidth() {
        // Before the setting is changed, even a 470dp-wide landscape screen keeps the 2 columns
        // given to the constructor.
        assertEquals(2, columns("w470dp-h320dp-land"));

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets the fragment transaction commit, so the preference fragment can be found in the
        // content view.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingsActivity) settings)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.getListView().getChildAt(0).performClick();

        // After the click the count follows the width: 320dp portrait still gives 2, while 470dp
        // landscape now gives 3.
        assertEquals(2, columns("w320dp-h470dp-port"));
        assertEquals(3, columns("w470dp-h320dp-land"));
    }
}
