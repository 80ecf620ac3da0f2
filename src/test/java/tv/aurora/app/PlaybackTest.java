/*
 * Each test serves generated WAVs from a local Media server and drives the page's play and close
 * calls through Page. It then checks the replies and events that reach the page, the Intent Page
 * used to start PlayerActivity, the static PlayerActivity.current, and the ExoPlayer in
 * PlayerActivity's private player field. Page.await drops every message up to the one it returns,
 * so a test's awaits must follow the order in which messages arrive. Media is closed after each
 * test.
 */
package tv.aurora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** play, the events that reach the page, close, and the options PlayerActivity applies. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Media media = new Media();
    private final Page page = new Page();

    public PlaybackTest() throws Exception {}

    @After public void stop() { media.close(); }

    /**
     * Returns play's own reply; the events that arrive after it stay queued for later awaits.
     */
    private JSONObject play(JSONObject options) throws Exception {
        return page.await(page.call("play", options));
    }

    @Test
    public void playResolvesPresentedAndOpensThePlayer() throws Exception {
        JSONObject reply = play(new JSONObject().put("url", media.url("/2.wav")).put("title", "Clip"));
        assertEquals("{\"presented\":true}", reply.getJSONObject("data").toString());
        // page.player is set only when Page.step found a started Intent, so reading it here also
        // shows that play launched PlayerActivity with the url extra.
        assertEquals(media.url("/2.wav"), page.player.getIntent().getStringExtra("url"));
        assertNotNull(PlayerActivity.current);
    }

    @Test
    public void playRejectsAMissingOrEmptyUrlAndOpensNothing() throws Exception {
        // A missing key and an empty string must both be rejected with the same message, and
        // page.player staying null shows that no activity was started.
        for (JSONObject options : new JSONObject[] {new JSONObject(), new JSONObject().put("url", "")}) {
            JSONObject reply = play(options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Paramètre 'url' manquant", reply.getJSONObject("error").getString("message"));
        }
        assertNull(page.player);
    }

    @Test
    public void eventsCarryUrlAndPositionUntilTheEnd() throws Exception {
        String url = media.url("/2.wav");
        play(new JSONObject().put("url", url));
        JSONObject ready = page.await("playerReady").getJSONObject("data");
        assertEquals(url, ready.getString("url"));
        assertTrue(ready.has("position"));
        // playerEnded is awaited first, so the playerProgress read next is the first one after the
        // end; for the 2-second clip its position must be within 0.1 of 2.0.
        page.await("playerEnded");
        JSONObject last = page.await("playerProgress").getJSONObject("data");
        assertEquals(2.0, last.getDouble("position"), 0.1);
    }

    @Test
    public void closeFinishesThePlayerAndReportsTheLastPosition() throws Exception {
        // With startAt 1.0 on a 2 s clip, closing after playerReady must report at least 1 s,
        // leave the activity destroyed and PlayerActivity.current null.
        play(new JSONObject().put("url", media.url("/2.wav")).put("startAt", 1.0));
        page.await("playerReady");
        page.await(page.call("close", new JSONObject()));
        JSONObject closed = page.await("playerClosed").getJSONObject("data");
        assertTrue(closed.getDouble("position") >= 1.0);
        assertTrue(page.player.get().isDestroyed());
        assertNull(PlayerActivity.current);
    }

    @Test
    public void aServer404ReachesThePageAsPlayerError() throws Exception {
        // Media answers 404 for a path that is neither N.wav nor a resource, so playerError must
        // carry this url and a non-empty message.
        play(new JSONObject().put("url", media.url("/missing.wav")));
        JSONObject error = page.await("playerError").getJSONObject("data");
        assertEquals(media.url("/missing.wav"), error.getString("url"));
        assertFalse(error.getString("message").isEmpty());
    }

    @Test
    public void playerAppliesTheOptions() throws Exception {
        JSONObject headers = new JSONObject().put("X-Token", "abc");
        // Volume 1.5 must read back as 1.0, and skipSeconds 500 must give a 10000 ms increment
        // both ways. userAgent and headers must appear on the request Media saw last.
        play(new JSONObject().put("url", media.url("/60.wav")).put("volume", 1.5).put("skipSeconds", 500)
            .put("startAt", 30).put("userAgent", "AuroraTest/1").put("headers", headers));
        assertTrue(page.await("playerReady").getJSONObject("data").getDouble("position") >= 30);
        ExoPlayer player = ReflectionHelpers.getField(page.player.get(), "player");
        assertEquals(1.0f, player.getVolume(), 0f);
        assertEquals(10000, player.getSeekForwardIncrement());
        assertEquals(10000, player.getSeekBackIncrement());
        assertEquals("AuroraTest/1", media.lastRequest.getFirst("User-Agent"));
        assertEquals("abc", media.lastRequest.getFirst("X-Token"));
    }

    @Test
    public void aLiveStreamSkipsTheStartAtSeek() throws Exception {
        // A one-element array lets the listener lambda add to it; it totals the PCM bytes written
        // to audio tracks.
        int[] bytes = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes[0] += data.length);
        // With type live, startAt 30 must not cut the clip, whose 8000 two-byte samples a second
        // make 16000 bytes per second.
        play(new JSONObject().put("url", media.url("/60.wav")).put("type", "live").put("startAt", 30));
        page.await("playerEnded");
        // All 60 s of 16000 bytes reached the audio track, not the last 30 s alone.
        assertTrue(bytes[0] >= 60 * 16000);
    }
}
