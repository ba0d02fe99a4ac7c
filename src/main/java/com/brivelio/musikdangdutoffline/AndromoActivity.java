/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView() hook, makes
 * the layout's toolbar the support action bar when isToolbarEnabled() allows it, and turns on the
 * Up arrow only when isParentReachable() is true and the first parent class name loads. Subclasses
 * override the protected hooks; the base defaults turn off window colouring, detail mode and
 * parent navigation. After creation a posted task calls onToolbarSwatchReady(-1, -1) and then
 * onDelayedAdLoad(). Pressing Up starts the parent with FLAG_ACTIVITY_CLEAR_TOP and finishes this
 * screen.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: sets the content through the setContentView() hook, makes the layout's
 * Toolbar the action bar and navigates Up to the parent named by getParentClassNamesArray().
 */
public class AndromoActivity extends AppCompatActivity {

    static class ActivityHelper {

        public ActivityHelper() {
        }

        // Every theme here has a toolbar with an Up button, so only the parent decides.
        boolean canNavigate(Activity activity, String themeName) {
            // themeName is not read, and isParentReachable() is not consulted here, unlike in
            // onCreate and onOptionsItemSelected.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than failing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null or an empty array means no parent; getParentClass() only ever uses the first name.
     */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Because the default is false, the Up arrow and the Up handling stay off even when a parent
     * name is given, until a subclass returns true.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /** -1 means no colour; the app has no custom toolbar colours, so the base passes -1 for both. */
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    }

    /**
     * Empty by default; the layout set here must contain R.id.toolbar for the toolbar to become
     * the action bar.
     */
    protected void setContentView() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        // No item is common to every screen.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable() && getParentClass() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Posted, so it runs after the screen's onCreate has inflated its controls.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled, and only while the parent is reachable; other items, or a
        // parent name that fails to load, fall through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // Screens above an existing instance of the parent in the task are cleared, so Up
                // does not stack another parent on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A class name that does not load gives null instead of an exception, and callers treat null
     * as having no parent.
     */
    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
