/*
 * Tests that UpdateDialog can be closed for an optional update but not for a forced one. show()
 * parses a version JSON with version_code 3 and the given min_version_code, shows the dialog over
 * a plain Activity and returns it. With a minimum of 1, back closes the dialog. With a minimum of
 * 2, the close button is gone, back and touches outside do not dismiss it, and the update button
 * opens the download URL and finishes the activity.
 */
package com.solvavan.nowatermark.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.update.VersionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UpdateDialogTest extends TestSupport {
    private static Dialog show(Activity activity, int minVersion) throws Exception {
        new UpdateDialog(activity, VersionInfo.parse(new JSONObject("{\"version_code\":3,\"min_version_code\":"
                + minVersion + ",\"download_url\":\"http://127.0.0.1/a.apk\"}"))).show();
        // The dialog just shown is read back through ShadowDialog, since the constructor's result
        // is not kept.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void forcedUpdateCannotBeClosed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog optional = show(activity, 1);
        optional.onBackPressed();
        assertFalse(optional.isShowing());

        Dialog forced = show(activity, 2);
        assertEquals(View.GONE, forced.findViewById(R.id.btn_close).getVisibility());
        forced.onBackPressed();
        assertFalse(shadowOf(forced).isCancelableOnTouchOutside());
        assertTrue(forced.isShowing());
        forced.findViewById(R.id.btn_update).performClick();
        // The started intent's data is exactly the download_url from the version JSON.
        assertEquals("http://127.0.0.1/a.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
