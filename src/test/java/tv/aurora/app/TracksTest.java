package tv.aurora.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * getTracks, audio and subtitle selection, and the language preferences of play. tracks.mkv holds
 * 1 s of 16-bit PCM audio in English (default) then French, and French SubRip subtitles (not
 * default), made with Debian's ffmpeg:
 * ffmpeg -f lavfi -i sine=frequency=440:sample_rate=8000:duration=1
 *   -f lavfi -i sine=frequency=880:sample_rate=8000:duration=1 -i fr.srt -map 0 -map 1 -map 2
 *   -c:a pcm_s16le -c:s srt -metadata:s:a:0 language=eng -metadata:s:a:1 language=fre
 *   -metadata:s:s:0 language=fre -disposition:a:0 default -disposition:a:1 0 -disposition:s:0 0
 *   -fflags +bitexact tracks.mkv
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    private final Media media = new Media();
    private final Page page = new Page();

    public TracksTest() throws Exception {}

    @After public void stop() { media.close(); }

    /** Plays tracks.mkv with these options and returns getTracks once the player is ready. */
    private JSONObject play(JSONObject options) throws Exception {
        page.await(page.call("play", options.put("url", media.url("/tracks.mkv"))));
        page.await("playerReady");
        return tracks();
    }

    private JSONObject tracks() throws Exception {
        return page.await(page.call("getTracks", new JSONObject())).getJSONObject("data");
    }

    /** The languages of the enabled audio and subtitle tracks, as "audio/subs". */
    private static String enabled(JSONObject tracks) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String kind : new String[] {"audio", "subtitles"}) {
            s.append(kind.equals("audio") ? "" : "/");
            for (int i = 0; i < tracks.getJSONArray(kind).length(); i++) {
                JSONObject t = tracks.getJSONArray(kind).getJSONObject(i);
                if (t.getBoolean("enabled")) s.append(t.getString("lang"));
            }
        }
        return s.toString();
    }

    @Test
    public void getTracksListsEveryTrackWithTheSelectedOneEnabled() throws Exception {
        JSONObject tracks = play(new JSONObject());
        assertEquals("[{\"name\":\"en\",\"index\":0,\"lang\":\"en\",\"enabled\":true},"
            + "{\"name\":\"fr\",\"index\":1,\"lang\":\"fr\",\"enabled\":false}]",
            tracks.getJSONArray("audio").toString());
        assertEquals("[{\"name\":\"fr\",\"index\":0,\"lang\":\"fr\",\"enabled\":false}]",
            tracks.getJSONArray("subtitles").toString());
    }

    @Test
    public void selectingTracksSwitchesThemAndTellsThePage() throws Exception {
        play(new JSONObject());
        page.call("selectAudioTrack", new JSONObject().put("index", 1));
        assertEquals("{\"kind\":\"audio\",\"lang\":\"fr\"}", page.await("playerTrackChanged").getString("data"));
        page.call("selectSubtitle", new JSONObject().put("index", 0));
        assertEquals("{\"kind\":\"subs\",\"lang\":\"fr\"}", page.await("playerTrackChanged").getString("data"));
        assertEquals("fr/fr", enabled(tracks()));
        page.call("selectSubtitle", new JSONObject().put("index", -1));
        assertEquals("{\"kind\":\"subs\",\"lang\":\"\"}", page.await("playerTrackChanged").getString("data"));
        assertEquals("fr/", enabled(tracks()));
    }

    @Test
    public void playPreferencesChooseTheFirstTracks() throws Exception {
        assertEquals("fr/", enabled(play(new JSONObject().put("prefLang", "VF"))));
        assertEquals("en/", enabled(play(new JSONObject().put("prefLang", "VF").put("audioLang", "eng"))));
        assertEquals("en/fr", enabled(play(new JSONObject().put("prefLang", "VOSTFR"))));
        assertEquals("en/", enabled(play(new JSONObject().put("prefLang", "VOSTFR").put("subLang", ""))));
    }
}
