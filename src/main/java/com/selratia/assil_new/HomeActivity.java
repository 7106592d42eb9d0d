/*
 * Shows a list of screen titles and starts the screen whose class name sits at the tapped
 * position.
 */
package com.selratia.assil_new;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens (R.array.home_screen_classes) by their titles
 * (R.array.home_screen_titles) and opens the one tapped. Up from a screen returns here.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first so that onItemClick can map each row to a class; the class and title arrays
        // must be the same length and in the same order.
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        ListView list = new ListView(this);
        // A view needs an id for Android to save and restore its state, such as the scroll
        // position.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the class name is set, so the activity is looked up in this app's package.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
