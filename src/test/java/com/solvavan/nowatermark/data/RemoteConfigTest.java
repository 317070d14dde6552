/*
 * Tests how RemoteConfig stores parser settings and switches ads off for a build under review.
 * Before the class runs, it publishes a config that each App start fetches, and each test waits
 * until start-up has saved "parser_url" to the "task" preferences. The tests check the saved
 * settings and that ads end up disabled. A later fetch disables ads only when "review_version"
 * equals this build's version code. A config without "parser_url" leaves the stored parser
 * settings untouched. After the class, the config is republished with only "parser_url", and ads
 * are re-enabled after every test because AdManager is a shared singleton.
 */
package com.solvavan.nowatermark.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.ads.AdManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class RemoteConfigTest extends TestSupport {
    private static String parserUrl;
    private SharedPreferences task;

    @BeforeClass
    public static void server() throws Exception {
        parserUrl = TestSupport.server.url() + "video_parser?src=video";
        // What each App start of this class fetches: a build in review.
        TestSupport.publishConfig("{\"parser_url\":\"" + parserUrl + "\",\"parser_supported_desc\":\"Douyin, Kuaishou\","
                + "\"parser_ad_interval\":4,\"is_in_review_cn\":true}");
        // Ads start enabled, so any disabling seen later comes from a fetched config.
        AdManager.getInstance().setDisabled(false);
    }

    @AfterClass
    public static void restore() {
        // Keeping "parser_url" lets later test classes, which wait for that key at start, still
        // find it, while the review flag is gone.
        TestSupport.publishConfig("{\"parser_url\":\"" + parserUrl + "\"}");
    }

    @Before
    public void started() throws Exception {
        task = App.instance.getSharedPreferences("task", Context.MODE_PRIVATE);
        TestSupport.waitFor(() -> task.contains("parser_url"));
    }

    @After
    public void adsOn() {
        AdManager.getInstance().setDisabled(false);
    }

    private static boolean adsDisabled() {
        // Reads AdManager's private "disabled" flag by reflection.
        return ReflectionHelpers.getField(AdManager.getInstance(), "disabled");
    }

    @Test
    public void startSavesParserSettingsAndTurnsAdsOffInReview() {
        assertEquals(parserUrl, task.getString("parser_url", null));
        assertEquals("Douyin, Kuaishou", task.getString("parser_supported_desc", null));
        // The interval is stored as an int, so reading it with getInt gives 4.
        assertEquals(4, task.getInt("parser_ad_interval", 0));
        assertTrue(adsDisabled());
    }

    @Test
    public void parserSettingsOnlyWithParserUrlAndReviewOfThisBuild() throws Exception {
        // Clears the disabling left by the start-up config, so the next fetch's effect can be
        // seen.
        AdManager.getInstance().setDisabled(false);
        int build = App.instance.getVersionCode();
        // review_version is one above this build, so the review flag must not apply here.
        TestSupport.publishConfig("{\"parser_url\":\"http://other/\",\"is_in_review_cn\":true,\"review_version\":" + (build + 1) + "}");
        RemoteConfig.fetchConfig();
        TestSupport.waitFor(() -> "http://other/".equals(task.getString("parser_url", null)));
        // The new parser_url was saved while ads stayed on, because the review version did not
        // match.
        assertFalse(adsDisabled());

        // This config matches the build's review version but has no "parser_url".
        TestSupport.publishConfig("{\"parser_supported_desc\":\"other\",\"is_in_review_cn\":true,\"review_version\":" + build + "}");
        RemoteConfig.fetchConfig();
        TestSupport.waitFor(RemoteConfigTest::adsDisabled);
        // The parser_url is unchanged and "other" was not stored. The empty description was
        // written by the previous fetch, whose config had a parser_url but no description.
        assertEquals("http://other/", task.getString("parser_url", null));
        assertEquals("", task.getString("parser_supported_desc", null));
    }
}
