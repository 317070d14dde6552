/*
 * Grants storage and builds MainActivity through its whole lifecycle. It then runs the main
 * looper's pending messages and walks the window's view tree, printing each visible non-empty
 * text. Last it prints every bottom navigation item and marks the checked one.
 */
package com.solvavan.nowatermark;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvavan.nowatermark.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: Robolectric creates App and launches the launcher activity,
 * MainActivity, with storage access granted, then prints what the first screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends TestSupport {
    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the messages posted during setup, so the printed tree shows their effect.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // A checked item titled X prints "[nav] X (selected)". Unchecked items print without
            // the suffix.
            System.out.println("[nav] " + menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (selected)" : ""));
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not shown, or has no visible
     * rectangle on screen, is skipped together with all its children. Text inside a hidden or
     * fully clipped parent is therefore never printed.
     */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
