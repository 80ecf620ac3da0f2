/*
 * Checks that MainActivity's registration yields a bridge plugin instance identical to
 * PlayerActivity.plugin, and that getTracks, called with no player open, answers empty audio and
 * subtitle lists.
 */
package tv.aurora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityRegistersThePluginThatAnswersThePage() throws Exception {
        Page page = new Page();
        assertSame(page.main.getBridge().getPlugin("KSVideoPlayer").getInstance(), PlayerActivity.plugin);
        JSONObject reply = page.await(page.call("getTracks", new JSONObject()));
        assertEquals("{\"audio\":[],\"subtitles\":[]}", reply.getJSONObject("data").toString());
    }
}
