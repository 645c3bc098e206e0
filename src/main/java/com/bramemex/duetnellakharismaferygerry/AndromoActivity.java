/*
 * Gives every screen a shared start-up and Up-navigation path. onCreate asks the subclass for its
 * layout, tints the status bar and sets the action bar's visibility and Up arrow from the abstract
 * hooks. onPostCreate then hands the theme colours to onToolbarSwatchReady and queues
 * onDelayedAdLoad after the first layout. When Up is pressed, onOptionsItemSelected either just
 * finishes a detail screen or reopens the first parent activity that parentClass resolves from
 * getParentClassNamesArray, and ParentChecker reuses that same lookup from outside the class.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The screen gives its layout through {@link #setContentView()} and
 * answers the hooks; this class sets up the action bar, its title, colours and Up navigation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent it can go Up to. */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names is another activity of this app.
         * The style names the navigation look; the only one here is the action bar's Up arrow.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any Activity that is not an AndromoActivity is never reachable; an AndromoActivity
            // is reachable when parentClass finds at least one loadable activity class other than
            // its own.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).parentClass() != null;
        }
    }

    /**
     * When false, onCreate hides the action bar and onPostCreate skips onToolbarSwatchReady.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the activities this one may go Up to, first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes Up by closing itself, back to the list that opened it. */
    protected abstract boolean isDetailActivity();

    /**
     * Together with isDetailActivity, decides in onCreate whether the Up arrow is shown; it does
     * not consult parentClass, so Up may show and still only finish the screen.
     */
    protected abstract boolean isParentReachable();

    /** True to colour the status bar with the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Called once the screen is built, with the action bar's background and title colours. */
    protected abstract void onToolbarSwatchReady(int swatch, int textColor);

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Called once the first layout is done, when ads may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is in place before the action bar is looked up below.
        setContentView();
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // A hidden bar still gets its Up flag set, so showing it later needs no further
            // set-up.
            if (!isToolbarEnabled()) bar.hide();
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /** After the screen's own onCreate, so its views exist when the colours arrive. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null && isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.resolveColor(bar.getThemedContext(), android.R.attr.textColorPrimary));
        }
        // Posting to the decor view defers the call until after the queued first layout pass; a
        // screen that called finish in the meantime gets no ad load.
        getWindow().getDecorView().post(() -> {
            if (!isFinishing()) onDelayedAdLoad();
        });
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passes empty as true, so unless a screen overrides one of the two methods the result is
        // false and no menu is shown.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Ends a screen's menu set-up. {@code empty} says the caller put nothing in the menu, in which
     * case no menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean empty) {
        // Only a non-empty menu lets the platform's default decide; for example, empty=false
        // normally returns true and the menu is shown.
        return !empty && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here; every other item goes to the platform.
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        // A detail screen skips the parent lookup, so Up just finishes it and the screen below it
        // in the back stack returns.
        Class<?> parent = isDetailActivity() ? null : parentClass();
        if (parent != null) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a parent already in the task and clears the screens
            // above it, so repeated Up presses do not stack copies of the parent.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Finishes in every case; with no resolvable parent, Up behaves like Back.
        finish();
        return true;
    }

    /** The first class of getParentClassNamesArray() that is another activity, or null. */
    Class<?> parentClass() {
        // Names are tried in order. For example, with a missing class, then this screen's own
        // class, then another activity class B, the first two are skipped and B is returned; an
        // empty array gives null.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> c = Class.forName(name);
                if (c != getClass() && Activity.class.isAssignableFrom(c)) return c;
            } catch (ClassNotFoundException e) {
                // not in this app: try the next name
            }
        }
        return null;
    }
}
