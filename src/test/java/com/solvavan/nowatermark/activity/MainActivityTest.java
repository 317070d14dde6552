/*
 * Checks that MainActivity links its bottom navigation to a three-page ViewPager in both
 * directions. Also checks that refusing storage access brings up a dialog.
 */
package com.solvavan.nowatermark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends TestSupport {
    @Test
    public void pagesFollowTheNavigation() throws Exception {
        TestSupport.grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertEquals(3, pager.getAdapter().getCount());
        nav.setSelectedItemId(R.id.action_settings);
        // The settings item maps to the third page, index 2. Paging to index 1 must select the
        // list item.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(R.id.action_list, nav.getSelectedItemId());
    }

    @Test
    public void refusedStorageAsksAgain() {
        // Storage is not granted here, so setup must request it, as the next assertion checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // Replies to the request with both storage permissions denied, using request code 55.
        activity.onRequestPermissionsResult(55, storage,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
