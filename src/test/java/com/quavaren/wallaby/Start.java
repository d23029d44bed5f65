/*
 * Drives the whole launcher against a local stub server and reports what a person would see. It
 * writes the server's address into the settings, builds MainActivity, waits for its menu or
 * message, optionally taps a text, then prints and draws the screen. A "menu" path then picks an
 * entry, taps the later steps and reports whatever came of it: an activity of the app, an outside
 * intent, a dialog, a quit, or the main screen again. Every action is followed by settle(), which
 * drives the shared main looper and the clock so that posted work and network answers land before
 * anything is read.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaServiceHost;
import com.quavaren.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs the stub server with the sample station, launches the launcher under
 * Robolectric, prints what the screen shows and draws it to target/start-home.png. -Dtap="Text"
 * first taps what reads so (e.g. the sign-in welcome's "Remind me later"); -Dmenu="Entry name" then
 * chooses that menu entry and prints and draws what opens; -Dmenu="Entry > Item" also taps Item on
 * the screen the entry opens.
 * Run: mvn -B -q test -Dtest=Start [-Dtap="Remind me later"] [-Dmenu="Connect > Email Us"]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // A server of its own rather than the shared StubRule.server() one; it is stopped at the
        // end of the method.
        StubServer server = StubServer.start();
        Context context = StubRule.context();
        // commit() writes synchronously, unlike apply(), so the override is stored before the
        // activity below is built.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.SERVER_OVERRIDE", server.getBaseUrl()).commit();

        new MediaServiceHost();
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views have a size to draw.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.mainMenu);
        // Either outcome ends the wait: rows in the menu, or the message view on screen.
        // StubRule.waitFor fails the test after ten seconds.
        StubRule.waitFor(() -> menu.getCount() > 0 || main.findViewById(R.id.mainMessage).isShown());
        // Gives later loads (feeds, images) time to arrive after the first menu rows.
        settle();
        String tap = System.getProperty("tap");
        // The tap comes before the first dump, so "home" shows the screen after the tap.
        if (tap != null && !tap.isEmpty()) {
            tap(main, tap);
        }
        show(main, "home");

        String path = System.getProperty("menu");
        if (path != null && !path.isEmpty()) {
            // "Entry" or "Entry > Item > ...": the menu entry, then what to tap on the screens it opens.
            String[] steps = path.split("\\s*>\\s*");
            // Stays -1 when no row matches. The loop does not break, so with duplicate texts the
            // last matching row wins.
            int position = -1;
            for (int i = 0; i < menu.getCount(); i++) {
                if (steps[0].equals(menuText(menu, i))) {
                    position = i;
                }
            }
            if (position < 0) {
                throw new IllegalArgumentException("No menu entry \"" + steps[0] + "\"");
            }
            // Clicks through the list so its item listener runs; the row view is freshly made and
            // the position doubles as the id.
            menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
            settle();
            // For "Connect > Email Us", steps is ["Connect", "Email Us"], so only "Email Us" is
            // tapped here.
            for (int i = 1; i < steps.length; i++) {
                tap(main, steps[i]);
            }
            System.out.println("\n== chose \"" + path + "\"");
            // getNextStartedActivity removes the intent from Robolectric's queue, so each started
            // intent is seen once.
            Intent started = shadowOf(main).getNextStartedActivity();
            // This can be a dialog shown earlier, which is why it only counts while still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // For example, "Connect > Email Us" becomes "menu-connect-email-us", drawn to
            // start-menu-connect-email-us.png.
            String name = "menu-" + path.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            // Only intents naming a component in the app's own package can be built here; anything
            // else is printed instead.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(main.getPackageName())) {
                // Built with the started intent, so the new activity sees its extras. asSubclass
                // throws if the class is not an Activity.
                Activity detail = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                settle();
                show(detail, name);
            } else if (started != null) {
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    System.out.println("chooser: " + started.getStringExtra(Intent.EXTRA_TITLE));
                    // A chooser only wraps the real intent, so the inner one is what gets printed.
                    started = started.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                System.out.println("started intent: " + started.getAction() + " " + started.getDataString() + " " + started.getExtras());
            } else if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView(), null);
            } else if (main.isFinishing()) {
                System.out.println("the app quit");
            } else {
                // Nothing left the screen, so the main activity is dumped again under the menu
                // name.
                show(main, name);
            }
        }
        server.stop();
    }

    /** Lets two seconds pass, on the clock too, so network answers (config, feeds, images) arrive. */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms add up to two seconds. idleFor moves Robolectric's clock so delayed
        // posts run, and sleep gives real network threads the same time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs whatever the last round's answers posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the toolbar title, the menu rows and then every other shown text, then draws the
     * decor view to a PNG.
     */
    private static void show(Activity activity, String name) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("\n== " + activity.getClass().getSimpleName() + " (" + name + ")");
        if (toolbar != null) {
            System.out.println("toolbar title: " + toolbar.getTitle());
        }
        ListView menu = activity.findViewById(R.id.mainMenu);
        if (menu != null) {
            System.out.println("menu:");
            for (int i = 0; i < menu.getCount(); i++) {
                System.out.println("  - " + menuText(menu, i));
            }
        }
        System.out.println("screen:");
        View root = activity.getWindow().getDecorView();
        // The menu is passed as the view to skip, so its rows are not printed a second time.
        printTexts(root, menu);

        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still gets a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // build.dir defaults to "target"; for name "home" this gives target/start-home.png.
        File file = new File(System.getProperty("build.dir", "target"), "start-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn: " + file);
    }

    /** Taps the shown text: a list row through its list, any other view through itself or its clickable parent. */
    private static void tap(Activity activity, String text) throws InterruptedException {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("Nothing shown reads \"" + text + "\"");
        }
        // Climbs to the nearest clickable ancestor, but stops at a direct child of an AdapterView
        // (a list row) or at the top of the tree.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // A list's item listener is only reached through the AdapterView; performClick on the row
        // itself would not call it.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // Lets whatever the tap started finish before the next step reads the screen.
        settle();
    }

    private static View findText(View view, String text) {
        // The main menu's subtree is never searched, so its entries can only be picked through the
        // "menu" path.
        if (view.getId() == R.id.mainMenu) {
            return null;
        }
        // Matches the whole text, ignoring case, on shown views only. The search is depth-first,
        // so the first match in child order wins.
        if (view.isShown() && view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String menuText(ListView menu, int position) {
        // Assumes each row view is a TextView. Passing null as the convert view makes a new row on
        // each call.
        return ((TextView) menu.getAdapter().getView(position, null, menu)).getText().toString();
    }

    private static void printTexts(View view, View skip) {
        // A skipped or hidden view prunes its whole subtree.
        if (view == skip || !view.isShown()) {
            return;
        }
        // Empty texts are left out, and line breaks become spaces so each text prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), skip);
            }
        }
    }
}
