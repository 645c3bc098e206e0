/*
 * Runs the named screen as a single Robolectric test started from main, with stdin driving it. run
 * launches the screen through Host, then for each line calls act, settles the host and calls show;
 * a refusal thrown through no prints only its message. The controller, the away flag and the open
 * context menu are shared between commands. leave sets away and return clears it; long opens a
 * menu that pick consumes; launch or notification may swap in a new controller.
 */
package com.bramemex.duetnellakharismaferygerry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: runs one screen under Robolectric, reads a person's actions from stdin, one a line,
 * and after each prints what the screen shows. Not a test (surefire skips the name); run it with
 * {@code mvn -q test-compile exec:java -Dscreen=Audio586566 < commands.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The commands act accepts, printed by help and suggested by the error for an unknown word;
     * ROW is an adapter position.
     */
    static final String HELP = "tap ROW | press play|pause|prev|next|shuffle|repeat | long ROW (context menu) | pick N\n"
            + "group G ROW (onContextItemSelected with an item of group G) | menu [ITEM-ID] (list or pick)\n"
            + "seek MS|P% | dialog ok|cancel|back | permission grant|deny | settings allow|deny\n"
            + "rotate | leave | return | back | launch | notification | wait MS | screenshot FILE.png\n"
            + "show | help | quit        (rows count from 0)";

    /**
     * JUnitCore creates Start itself, so the screen name reaches run through a system property. It
     * is the first argument, or Audio586566 when none is given.
     */
    public static void main(String[] args) {
        System.setProperty("start.screen", args.length > 0 ? args[0] : "Audio586566");
        // Defaults Robolectric to native graphics, which screenshot needs for real pixels, unless
        // the caller already chose a mode.
        if (System.getProperty("robolectric.graphicsMode") == null) System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Host host;
    private Class<? extends Activity> screen;
    /**
     * Replaced whenever a command opens a new instance, so every command reads the current
     * activity from it.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Set by long and cleared by pick, so each menu can be picked from once.
     */
    private Menu contextMenu;
    /**
     * The toast count show last saw; a different current count means a new toast to print.
     */
    private int toasts;
    /**
     * True between leave and return, while the screen is stopped; act refuses most commands then.
     */
    private boolean away;

    @Test
    public void run() throws Exception {
        // The name is resolved inside this package; an unknown name throws here and fails the run.
        screen = Class.forName(getClass().getPackage().getName() + "." + System.getProperty("start.screen"))
                .asSubclass(Activity.class);
        host = new Host();
        host.allowWriteSettings(false);  // as on a fresh device
        host.mediaStore();
        controller = host.launch(screen, null);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input or a quit line; blank lines and lines starting with # are
        // skipped, so a command file can hold comments.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                act(line.trim().split("\\s+"));
                // Settles only when act returned normally; show still runs after a refused or
                // failed command.
                host.settle();
            } catch (RuntimeException e) {
                // Any other runtime failure, such as a number that does not parse, prints with its
                // first stack frame and the loop goes on. Checked exceptions are not caught and
                // end the run.
                System.out.println("! " + (e instanceof UnsupportedOperationException ? e.getMessage() : e + " at " + e.getStackTrace()[0]));
            }
            show();
        }
    }

    /**
     * Marks a refusal the user caused, so run prints its reason alone instead of a stack frame.
     */
    private static UnsupportedOperationException no(String why) {
        return new UnsupportedOperationException(why);
    }

    private void act(String[] a) throws Exception {
        Activity act = controller.get();
        // Commands needing a number parse this, so a missing argument raises
        // NumberFormatException, which run reports.
        String arg = a.length > 1 ? a[1] : "";
        // The checks go in order. A closed screen allows only commands that open a new one or need
        // no screen. While away, only return and those same commands pass; in front, return is
        // refused. For example, leave then tap 0 prints "the screen is away: return first".
        if (act.isDestroyed() && !a[0].matches("launch|notification|wait|help|show")) throw no("the screen is closed");
        if (away ? !a[0].matches("return|launch|notification|wait|help|show") : a[0].equals("return")) {
            throw no(away ? "the screen is away: return first" : "the screen is in front");
        }
        switch (a[0]) {
            case "help": System.out.println(HELP); break;
            case "show": break;
            case "tap": row(Integer.parseInt(arg)).performClick(); break;
            case "press": {
                // getIdentifier gives 0 for an unknown name, so press shuffle falls back to
                // indicator_shuffle when no view is called shuffle.
                View v = act.findViewById(id(act, arg) != 0 ? id(act, arg) : id(act, "indicator_" + arg));
                if (v == null || !v.isShown()) throw no(arg + " is not on the screen");
                v.performClick();
                break;
            }
            case "long":
                // A fresh menu each time, filled by the row's own context-menu handling and kept
                // for pick.
                contextMenu = new ContextMenuBuilder(act);
                row(Integer.parseInt(arg)).createContextMenu((ContextMenu) contextMenu);
                for (int i = 0; i < contextMenu.size(); i++) System.out.println("  menu " + i + ": " + contextMenu.getItem(i).getTitle());
                break;
            case "pick": {
                if (contextMenu == null) throw no("no context menu is open");
                MenuItem item = contextMenu.getItem(Integer.parseInt(arg));
                contextMenu = null;
                // FEATURE_CONTEXT_MENU makes Activity hand the item to onContextItemSelected, as a
                // tap in a real context menu does.
                act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                break;
            }
            case "group": {
                // A bare item whose id is the third word and whose group is the second. A missing
                // third word throws ArrayIndexOutOfBoundsException, which run reports.
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(a[2]));
                item.setGroupId(Integer.parseInt(arg));
                act.onContextItemSelected(item);
                break;
            }
            case "menu": optionsMenu(act, arg); break;
            case "seek": seek(act, arg); break;
            case "dialog": answerDialog(arg); break;
            case "permission": answerPermission(act, arg.equals("grant")); break;
            case "settings": answerSettings(act, arg.equals("allow")); break;
            case "rotate":
                // From portrait the "+land" qualifier is added, from any other orientation
                // "+port". configurationChange then lets the activity handle it or be recreated.
                boolean land = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
                controller.configurationChange();
                // ActivityController.recreate would show the new window too.
                if (!controller.get().getWindow().getDecorView().isAttachedToWindow()) controller.visible();
                break;
            // Only pauses and stops, nothing is destroyed, so return resumes the same instance.
            case "leave": controller.pause().stop(); away = true; break;
            case "return": controller.restart().resume(); away = false; break;
            case "back":
                act.onBackPressed();
                // The controller moves the lifecycle only when told, so a screen that finished on
                // Back is destroyed here. After that only launch, notification, wait, help and
                // show are accepted.
                if (act.isFinishing()) controller.pause().stop().destroy();
                break;
            case "launch": relaunch(null); break;
            case "notification": {
                // Only the last foreground notification of AudioService is used; its content
                // intent decides which screen opens.
                Notification shown = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
                if (shown == null) throw no("no notification is shown");
                Intent open = shadowOf(shown.contentIntent).getSavedIntent();
                // A closed screen, or an intent for another class, gets a new controller for that
                // class with the intent. Otherwise the same instance takes the intent: after
                // restart if it was away, or between pause and resume if it was in front.
                if (act.isDestroyed() || !act.getClass().getName().equals(open.getComponent().getClassName())) {
                    controller = host.launch(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open);
                } else if (away) {  // single top: the screen gets the intent and comes to the front
                    controller.newIntent(open).restart().resume();
                } else {
                    controller.pause().newIntent(open).resume();
                }
                away = false;
                break;
            }
            case "wait": host.pass(Long.parseLong(arg)); break;
            case "screenshot": screenshot(act, arg); break;
            default: throw no("unknown command; try help");
        }
    }

    private static int id(Activity act, String name) {
        return act.getResources().getIdentifier(name, "id", act.getPackageName());
    }

    /**
     * Finishes and destroys the current screen unless it is already destroyed. It is stopped first
     * only when in front, since leave already stopped it when away. The first-launched class then
     * opens again with the given intent, in front.
     */
    private void relaunch(Intent intent) {
        if (!controller.get().isDestroyed()) {
            controller.get().finish();
            if (!away) controller.pause().stop();
            controller.destroy();
        }
        controller = host.launch(screen, intent);
        away = false;
    }

    /** The row's view as laid out; rows that do not fit are laid out below the others. */
    private View row(int index) {
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // A row scrolled out has no view holder. Measuring the list with unspecified height lays
        // out every row, and placing it at that full height gives each row a holder.
        if (rows.findViewHolderForAdapterPosition(index) == null) {
            rows.measure(MeasureSpec.makeMeasureSpec(rows.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getTop() + rows.getMeasuredHeight());
        }
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(index);
        if (holder == null) throw no("no row " + index);
        return holder.itemView;
    }

    /** The options menu as the screen fills and prepares it; a pick goes the framework's way. */
    private static void optionsMenu(Activity act, String name) {
        // Built anew on each call, so items, checks and visibility are exactly what
        // onCreateOptionsMenu and onPrepareOptionsMenu give now.
        Menu menu = new MenuBuilder(act);
        act.onCreateOptionsMenu(menu);
        act.onPrepareOptionsMenu(menu);
        if (name.isEmpty()) {
            listMenu(act, menu, "  ");
            return;
        }
        // Found by resource entry name, the same name listMenu prints, so a listed name can be
        // given back.
        MenuItem item = menu.findItem(id(act, name));
        if (item == null || !item.isVisible() || !item.isEnabled()) throw no(name + " is not in the menu");
        // FEATURE_OPTIONS_PANEL makes Activity hand the pick to onOptionsItemSelected.
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * Prints only visible items, with a star before checked ones, and recurses into submenus two
     * spaces deeper.
     */
    private static void listMenu(Activity act, Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            System.out.println(indent + (item.isChecked() ? "* " : "") + act.getResources().getResourceEntryName(item.getItemId())
                    + " \"" + item.getTitle() + "\"");
            if (item.hasSubMenu()) listMenu(act, item.getSubMenu(), indent + "  ");
        }
    }

    /** Drags the seek bar as a finger would: start tracking, progress from the user, stop tracking. */
    private static void seek(Activity act, String to) {
        SeekBar bar = act.findViewById(R.id.seekbar);
        if (!bar.isEnabled()) throw no("the seek bar is disabled");
        // A percentage is of the bar's max, multiplied before dividing: with max 3000, 50% gives
        // 1500. A plain number is the progress itself.
        int progress = to.endsWith("%") ? bar.getMax() * Integer.parseInt(to.replace("%", "")) / 100 : Integer.parseInt(to);
        ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
        // The private ProgressBar method is called with fromUser true, so the change listener sees
        // a user change, and without animation.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, progress),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void answerDialog(String answer) {
        Dialog dialog = openDialog();
        if (dialog == null) throw no("no dialog is open");
        if (answer.equals("back")) {
            dialog.onBackPressed();
            return;
        }
        // ok presses the positive button; any other word presses the negative one.
        View button = dialog.findViewById(answer.equals("ok") ? android.R.id.button1 : android.R.id.button2);
        if (button == null || !button.isShown()) throw no("the dialog has no such button");
        button.performClick();
    }

    /** The prompt the screen opened, if it is a permission prompt (names) or the write-settings screen. */
    private String systemScreen() {
        // Only peeks, so the prompt stays pending for show and for the answer commands.
        ShadowActivity.IntentForResult next = shadowOf(controller.get()).peekNextStartedActivityForResult();
        String[] names = next == null ? null : next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A permission request carries the names extra. Failing that, the write-settings action is
        // recognised; anything else, or nothing started, gives null.
        return names != null ? String.join(", ", names)
                : next != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.intent.getAction()) ? "write settings" : null;
    }

    /** The system's permission prompt covers part of the screen: it pauses, gets the answer, resumes. */
    private void answerPermission(Activity act, boolean grant) {
        String prompt = systemScreen();
        // The write-settings screen is answered by settings, not here.
        if (prompt == null || prompt.equals("write settings")) throw no("no permission prompt is open");
        controller.pause();
        host.answerPermissions(act, grant);
        controller.resume();
    }

    /** The system's write-settings screen covers the screen; Back returns with no result. */
    private void answerSettings(Activity act, boolean allow) {
        if (!"write settings".equals(systemScreen())) throw no("the write-settings screen is not open");
        // That screen covers the whole activity, so it is stopped, not only paused.
        controller.pause().stop();
        // The setting changes before restart, so the screen reads the new value when it comes
        // back.
        host.allowWriteSettings(allow);
        controller.restart();
        host.answerWriteSettings(act, allow);
        controller.resume();
    }

    /** Draws the screen, and an open dialog over it, as the display would show them. */
    private static void screenshot(Activity act, String file) throws Exception {
        View root = act.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Sized for the current screen: a dialog kept over a rotation may still hold the old size.
            window.measure(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(root.getHeight(), MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // Dims the screen with translucent black, then centres the dialog: on a 480x800 screen
            // a 400x300 dialog is shifted by 40 and 250.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Prints what the screen shows, then a new toast and the activities started since. */
    private void show() {
        Activity act = controller.get();
        if (act.isDestroyed()) {
            System.out.println("(the screen is closed)");
            return;
        }
        View root = act.getWindow().getDecorView();
        // An app-compat action bar holds the visible title; other activities fall back to their
        // own title.
        CharSequence title = act instanceof AppCompatActivity && ((AppCompatActivity) act).getSupportActionBar() != null
                ? ((AppCompatActivity) act).getSupportActionBar().getTitle() : act.getTitle();
        System.out.println("[" + title + "]" + (away ? "  (away: stopped behind the home screen)" : ""));
        RecyclerView rows = act.findViewById(R.id.recycler);
        // Each position is laid out through row, so rows off screen print too; a list with no
        // adapter yet prints no rows.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            View row = row(i);
            ImageView mark = row.findViewById(R.id.row_playing);
            // The mark's icon is recognised by the resource it came from: the media play icon
            // prints (playing), the pause icon (paused), and a hidden mark nothing.
            int icon = mark.isShown() ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
            System.out.println("  " + i + " " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + (icon == android.R.drawable.ic_media_play ? "  (playing)" : icon == android.R.drawable.ic_media_pause ? "  (paused)" : ""));
        }
        System.out.println("  bar: " + text(root, R.id.track_title) + "  " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total)
                + "  " + (act.findViewById(R.id.play).isShown() ? "[play]" : "") + (act.findViewById(R.id.pause).isShown() ? "[pause]" : "")
                + "  shuffle " + tint(act.findViewById(R.id.indicator_shuffle)) + "  repeat " + tint(act.findViewById(R.id.indicator_repeat)));
        if (openDialog() != null) System.out.println("  dialog:" + texts(openDialog().getWindow().getDecorView()).replaceFirst("^ \\|", ""));
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Activities started since, up to a system screen that waits for its answer.
        for (ShadowActivity.IntentForResult next; systemScreen() == null && (next = shadowOf(act).getNextStartedActivityForResult()) != null; ) {
            System.out.println("  sent: " + next.intent + (next.intent.getExtras() != null ? " " + next.intent.getExtras() : ""));
        }
        if (systemScreen() != null) System.out.println("  system screen: " + systemScreen());
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Missing or hidden views read as empty, so the bar line keeps its shape on any screen.
        return view == null || !view.isShown() ? "" : String.valueOf(view.getText());
    }

    private static String tint(ImageView view) {
        // Eight upper-case hex digits, alpha first, e.g. #FF000000 for opaque black; no filter, or
        // another kind, prints untinted.
        return view.getColorFilter() instanceof PorterDuffColorFilter
                ? String.format("#%08X", ((PorterDuffColorFilter) view.getColorFilter()).getColor()) : "untinted";
    }

    /** The texts a dialog shows, in order, its buttons in brackets. */
    private static String texts(View view) {
        // A hidden view hides its whole subtree. Texts come depth first in child order, and empty
        // text views are skipped.
        if (!view.isShown()) return "";
        String s = view instanceof TextView && ((TextView) view).length() > 0
                ? view instanceof Button ? " | [" + ((TextView) view).getText() + "]" : " | " + ((TextView) view).getText() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }
}
