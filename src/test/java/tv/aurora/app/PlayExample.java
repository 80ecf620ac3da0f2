package tv.aurora.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: MainActivity under Robolectric, then the page's KSVideoPlayer.play call with
 * the options given as -Dplay='{"url":"http://127.0.0.1:8000/clip.wav"}'. It prints every reply
 * and event that reaches the page until playerEnded, playerError or 60 s of device time.
 * Its name keeps it out of a plain mvn test: run it with -Dtest=PlayExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws Exception {
        Page page = new Page();
        page.call("play", new JSONObject(System.getProperty("play", "{}")));
        boolean done = false;
        for (int step = 0; step < 600 && !done; step++, page.step()) {
            while (!Page.messages.isEmpty()) {
                String message = Page.messages.remove(0);
                System.out.println(message);
                done |= message.contains("\"callbackId\":\"playerEnded\"") || message.contains("\"callbackId\":\"playerError\"");
            }
        }
    }
}
