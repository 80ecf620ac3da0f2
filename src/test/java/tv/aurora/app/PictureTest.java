/*
 * Each test serves a 60-second WAV from Media, has the page call play and wait for playerReady,
 * then makes one more page call and reads the resulting state straight from PlayerActivity's
 * private playerView or player field by reflection. Media is closed after each test, and each test
 * instance builds its own Page.
 */
package tv.aurora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** setRatio, setRate and setPip, called by the page while a PlayerActivity plays. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    private final Media media = new Media();
    private final Page page = new Page();

    public PictureTest() throws Exception {}

    @After public void stop() { media.close(); }

    /**
     * Awaits play's reply and then playerReady, so by the time it returns, Page.step has started
     * the PlayerActivity and that activity has its player.
     */
    private PlayerActivity play(JSONObject options) throws Exception {
        page.await(page.call("play", options.put("url", media.url("/60.wav"))));
        page.await("playerReady");
        return page.player.get();
    }

    @Test
    public void setRatioFillsZoomsStretchesOrFits() throws Exception {
        // Playing with aspect fill must already give zoom before any setRatio call, so the option
        // takes effect when playback starts.
        PlayerView view = ReflectionHelpers.getField(play(new JSONObject().put("aspect", "fill")), "playerView");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        // Paired by index with resize, and the mode string doubles as the assertion message; for
        // example, i=3 sends "unknown" and expects RESIZE_MODE_FIT.
        String[] modes = {"stretch", "fit", "fill", "unknown"};
        int[] resize = {AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT};
        for (int i = 0; i < modes.length; i++) {
            page.await(page.call("setRatio", new JSONObject().put("mode", modes[i])));
            assertEquals(modes[i], resize[i], view.getResizeMode());
        }
    }

    @Test
    public void setRateChangesThePlaybackSpeed() throws Exception {
        ExoPlayer player = ReflectionHelpers.getField(play(new JSONObject()), "player");
        // Awaiting setRate's reply first means the speed is checked only after the plugin call has
        // answered.
        page.await(page.call("setRate", new JSONObject().put("rate", 1.5)));
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void setPipEntersPictureInPicture() throws Exception {
        PlayerActivity activity = play(new JSONObject());
        page.await(page.call("setPip", new JSONObject()));
        assertTrue(activity.isInPictureInPictureMode());
        // Robolectric enters it whatever the manifest says; Android needs the manifest to allow it.
        assertTrue(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).supportsPictureInPicture());
    }
}
