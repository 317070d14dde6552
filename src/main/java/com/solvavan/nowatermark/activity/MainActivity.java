/*
 * Hosts the three main pages (home, video list and settings) in a ViewPager that is kept in step
 * with a bottom navigation bar in both directions. On creation it asks for storage read and write
 * permission. Once both are held, the video and list managers are obtained and the permission
 * result is passed on to every page. If a result arrives without both permissions, a dialog offers
 * to ask again.
 */
package com.solvavan.nowatermark.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.VideoListManager;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.fragment.BaseFragment;
import com.solvavan.nowatermark.fragment.HomeFragment;
import com.solvavan.nowatermark.fragment.SettingsFragment;
import com.solvavan.nowatermark.fragment.VideoListFragment;
import com.solvavan.nowatermark.transfer.PermissionHelper;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    private ViewPager viewPager;
    private BottomNavigationView bottomNav;

    private ArrayList<BaseFragment> fragments;
    private PermissionHelper permissionHelper;


    /**
     * Maps menu ids to page indices 0 to 2; for any other id it returns false, leaving the
     * selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_home:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.action_list:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.action_settings:
                    viewPager.setCurrentItem(2);
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any index other than 1 or 2 selects the home item.
                int id = R.id.action_home;
                switch (position){
                    default:
                    case 0:
                        break;
                    case 1:
                        id = R.id.action_list;
                        break;
                    case 2:
                        id = R.id.action_settings;
                        break;
                }
                bottomNav.setSelectedItemId(id);
            }
        });
        initPages();
    }

    private void requestStoragePermission() {
        // When requestPermissions returns true, the managers are obtained right away; otherwise
        // the work waits for onRequestPermissionsResult, which uses the same request code 55.
        if (permissionHelper.requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        },
                55)) {
            initStorage();
        }
    }

    private void initStorage() {
        // The return values are ignored; the calls are made only to obtain each manager's
        // instance.
        VideoManager.getInstance();
        VideoListManager.getInstance();
    }

    private void initPages() {
        permissionHelper = new PermissionHelper(this);
        requestStoragePermission();

        fragments = new ArrayList<>();
        fragments.add(new HomeFragment());
        fragments.add(new VideoListFragment());
        fragments.add(new SettingsFragment());
        // A limit of 3 covers every page, so none of the three fragments is destroyed while
        // swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new PagerAdapter());
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter() {
            super(MainActivity.this.getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment instances built in initPages, so page index i maps to list
            // entry i.
            return fragments.get(position);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        final String[] granted = permissionHelper.filterGranted(requestCode, permissions, grantResults);
        if (!permissionHelper.hasPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        })) {
            // Android delivers empty arrays when a request is interrupted, and then no dialog is
            // shown.
            if (permissions.length == 0) {
                return;
            }
            // The negative button only closes the dialog; the positive one asks again, under
            // request code 55, for the array returned by filterGranted.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.invalid_permission_no_storage_access)
                    .setNegativeButton(R.string.exit, null)
                    .setPositiveButton(R.string.reauth, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionHelper.doRequest(granted, 55);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            initStorage();
            // Pages receive the result only once both storage permissions are held.
            for (BaseFragment f : fragments)
                f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
