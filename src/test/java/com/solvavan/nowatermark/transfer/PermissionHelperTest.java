/*
 * Checks that filterGranted returns refused permissions only for the request code last passed to
 * requestPermissions. With WRITE granted and READ denied, code 7 yields just READ, while code 8,
 * never requested, yields an empty array.
 */
package com.solvavan.nowatermark.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PermissionHelperTest extends TestSupport {
    @Test
    public void filterGrantedKeepsRefusalsOfTheLastRequestOnly() {
        PermissionHelper helper = new PermissionHelper(Robolectric.buildActivity(Activity.class).setup().get());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] grants = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        assertFalse(helper.requestPermissions(storage, 7));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, helper.filterGranted(7, storage, grants));
        assertEquals(0, helper.filterGranted(8, storage, grants).length);
    }
}
