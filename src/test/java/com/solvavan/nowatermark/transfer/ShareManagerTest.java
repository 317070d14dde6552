package com.solvavan.nowatermark.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.solvavan.nowatermark.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

public class ShareManagerTest extends TestSupport {
    /** An installed activity that takes ACTION_SEND of mime, labelled label. */
    public static void addTarget(String pkg, String activity, String label, String mime) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mime);
        pm.addIntentFilterForActivity(component, filter);
    }

    private static List<String> order() {
        ShareManager manager = new ShareManager();
        manager.addShareFile("/sdcard/a.mp4", "video/*");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        manager.buildTargetList(pm);
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : manager.getResolveInfos()) {
            names.add(info.loadLabel(pm).toString());
        }
        return names;
    }

    @Test
    public void savedOrderFirstAndChosenMovesToFront() throws Exception {
        addTarget("app.a", "app.a.Send", "A", "video/*");
        addTarget("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "WeChat", "video/*");
        addTarget("app.b", "app.b.ui.Send", "B", "video/*");
        addTarget("app.c", "app.c.Send", "C", "image/*");
        assertEquals(List.of("WeChat", "A", "B"), order());

        RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putString("share_appsvideo/*", "app.b&.Send,bad,app.a&.Send").commit();
        assertEquals(List.of("B", "A", "WeChat"), order());

        // With ShareManager(2), choosing WeChat starts its activity and rewrites the saved list as
        // WeChat then B, two entries with A dropped; the next order() still lists A after them.
        ShareManager manager = new ShareManager(2);
        manager.addShareFile("/sdcard/a.mp4", "video/*");
        manager.buildTargetList(RuntimeEnvironment.getApplication().getPackageManager());
        manager.shareToTarget(RuntimeEnvironment.getApplication(), 2, "WeChat");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.tencent.mm&.ShareImgUI,app.b&.Send", RuntimeEnvironment.getApplication()
                .getSharedPreferences("share", Context.MODE_PRIVATE).getString("share_appsvideo/*", ""));
        assertEquals(List.of("WeChat", "B", "A"), order());
    }
}
