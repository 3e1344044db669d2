/*
 * Hosts two screens as fragments in the window's content area: the home screen is added once when
 * the activity is first created, and the options menu's gallery entry lays the gallery over it.
 * That gallery step is a single back-stack transaction, so Back undoes it and shows home again.
 */
package com.ixmeria.pr;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixmeria.pr.ui.gallery.GalleryFragment;
import com.ixmeria.pr.ui.home.HomeFragment;

/**
 * Launcher activity: shows the home screen; the options menu's Gallery entry shows the gallery
 * screen, and Back returns home.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation; after a recreation such as a rotation the fragment
        // manager restores the existing home fragment, so adding here again would stack a second
        // one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HomeFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true is what lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.gallery) {
            FragmentManager fm = getSupportFragmentManager();
            // Hiding rather than replacing keeps the home fragment and its views alive underneath.
            // findFragmentById returns the fragment added last to the container, so a second
            // gallery tap hides the first gallery and adds another.
            fm.beginTransaction().hide(fm.findFragmentById(android.R.id.content))
                    .add(android.R.id.content, new GalleryFragment())
                    .addToBackStack(null).commit();
            return true;
        }
        // Items other than gallery get the framework's default handling.
        return super.onOptionsItemSelected(item);
    }
}
