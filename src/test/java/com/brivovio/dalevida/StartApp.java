/*
 * Launches the app once and reports every screen it reaches, for a person to read and look at
 * rather than to assert on. startTheApp moves through the screens in order. First comes main, then
 * an optional welcome screen that it dismisses, then the loaded map with its markers and polygons,
 * then the optional search and open steps. The field mShown is the screen currently in front.
 * follow moves mShown to any activity just started, and show prints and draws whatever it holds,
 * so for a new screen follow must run before show.
 */
package com.brivovio.dalevida;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivovio.dalevida.service.ServerTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its user would, with Robolectric as the host: the server stand-in, then
 * MainActivity launched as Android launches it. Prints what each screen shows and writes it as a
 * PNG under target/. Optional steps: -Dsearch=TEXT submits a search, -Dopen=ID taps the menu item
 * or view with that id (action_events, toolbar_button...). Run by the README's start command; its
 * name matches no test pattern, so the suite leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp extends ServerTest {

    /**
     * Set by follow and startTheApp, and read by show.
     */
    private Activity mShown;

    @Test
    public void startTheApp() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        follow(main);
        // A first launch can put the welcome screen in front; its start button closes it so the
        // map can be shown.
        if (mShown instanceof WelcomeActivity) {
            mShown.findViewById(R.id.welcome_start).performClick();
        }
        // Reset in every case, since follow may have left the welcome screen or another screen in
        // front.
        mShown = main;
        runStartedServices();
        GoogleMap map = map(main);
        show("main");
        for (Marker marker : map.getMarkers()) {
            // One line per marker: its title, latitude,longitude, and (icon) when the marker has
            // an icon set.
            System.out.println("  marker: " + marker.getTitle() + " @ " + marker.getPosition().latitude + ","
                    + marker.getPosition().longitude + (marker.getIcon() != null ? " (icon)" : ""));
        }
        System.out.println("  polygons: " + map.getPolygons().size());

        String search = System.getProperty("search");
        if (search != null) {
            ((SearchView) main.findViewById(R.id.search_view)).setQuery(search, true);
            // setQuery with true submits the query. The sleep and show's idle give the search's
            // work time to land before the screen is drawn and the camera is read.
            Thread.sleep(1000);
            show("search");
            System.out.println("  camera: " + map(main).getCameraPosition().target.latitude + ","
                    + map(main).getCameraPosition().target.longitude);
        }
        String open = System.getProperty("open");
        if (open != null) {
            // getIdentifier returns 0 for an unknown name, which findViewById does not find, so
            // such a name ends up as a menu item with id 0.
            int id = main.getResources().getIdentifier(open, "id", main.getPackageName());
            // A view on screen is clicked; any other id is passed in as a menu selection.
            if (main.findViewById(id) != null) {
                main.findViewById(id).performClick();
            } else {
                main.onOptionsItemSelected(new RoboMenuItem(id));
            }
            Thread.sleep(2000);
            // Runs what the tap posted to the main looper, then runs the services and follows any
            // activity it started before drawing.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            runStartedServices();
            follow(main);
            show(open);
        }
    }

    /**
     * Shows the activity the last one started, as Android would.
     */
    private void follow(Activity from) throws Exception {
        mShown = from;
        Intent next;
        // Intents without a component are skipped; the first one with a component, if any, becomes
        // the shown activity.
        while ((next = shadowOf(from).getNextStartedActivity()) != null && next.getComponent() == null) {
            // a permission request: the user is asked, nothing is shown here
        }
        if (next != null) {
            // The activity class comes from the intent's component. setup takes it through create,
            // start and resume with that same intent.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            mShown = Robolectric.buildActivity(type, next).setup().get();
            show(type.getSimpleName());
        }
    }

    private void show(String name) throws Exception {
        // Half a second plus an idle main looper lets posted work finish before the views are
        // read.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("== " + name + " (" + mShown.getClass().getSimpleName() + ")");
        // The latest toast is never cleared here, so one toast can be printed again under later
        // screens.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = mShown.getWindow().getDecorView();
        print(root);
        // The bitmap has the size of the decor view as laid out under the w400dp-h720dp
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Each name gets its own file under target/, which the next run overwrites.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, because the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become slashes so each text stays on one output line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
