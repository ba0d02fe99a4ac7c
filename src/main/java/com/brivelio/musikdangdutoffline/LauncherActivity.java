/*
 * Builds the start list from two parallel arrays: TITLES gives the string resources shown, and
 * SCREENS gives the activity started for the same row position.
 */
package com.brivelio.musikdangdutoffline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the playlist screens and opens the one chosen. The screens' Up returns here. */
public class LauncherActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Must keep the same order and length as TITLES, since the tapped position indexes both.
     */
    private static final Class<?>[] SCREENS = {Audio539106.class, Audio539153.class, Audio539161.class};
    private static final int[] TITLES = {R.string.Audio539106_activity_title, R.string.Audio539153_activity_title, R.string.Audio539161_activity_title};

    @Override
    protected void setContentView() {
        // Supplies the layout; onCreate looks the list up only after super.onCreate, so it expects
        // the layout to be set by then.
        setContentView(R.layout.launcher_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // The titles are resolved at runtime, so the list follows the device language.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
