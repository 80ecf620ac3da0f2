/*
 * Exposes a Capacitor plugin that launches and controls a fullscreen player activity. play()
 * copies the call's options into Intent extras, starts PlayerActivity, and resolves with
 * presented=true before playback has begun. The other control methods act on the static
 * PlayerActivity.current when it is set, and otherwise resolve without doing anything. load() and
 * play() store this plugin in the static PlayerActivity.plugin, so the activity can push events
 * back through sendEvent and sendTrackChanged, which wrap the values in notifyListeners payloads.
 */
package tv.aurora.app;

import android.content.Intent;

import androidx.media3.common.C;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin Capacitor "KSVideoPlayer" — API d'appel (play/close/getTracks/...).
 * Les rappels de progression/erreur sont émis depuis PlayerActivity via
 * sendEvent().
 */
@CapacitorPlugin(name = "KSVideoPlayer")
public class KSVideoPlayerPlugin extends Plugin {

    @Override
    public void load() {
        PlayerActivity.plugin = this; // lien statique pour les rappels depuis l'Activity
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // Returning right after reject means no activity is started without a URL.
        if (url == null || url.isEmpty()) { call.reject("Paramètre 'url' manquant"); return; }
        Intent i = new Intent(getContext(), PlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", call.getString("title", ""));
        // isLive is true only for the exact value "live"; any other type, including the default
        // "movie", is treated as on-demand.
        i.putExtra("isLive", "live".equals(call.getString("type", "movie")));
        i.putExtra("startAt", call.getDouble("startAt", 0.0));
        i.putExtra("buffer", call.getString("buffer", "normal"));
        i.putExtra("decode", call.getString("decode", "auto"));
        i.putExtra("aspect", call.getString("aspect", "auto"));
        i.putExtra("subSize", call.getString("subSize", "normal"));
        i.putExtra("skipSeconds", call.getInt("skipSeconds", 10));
        i.putExtra("volume", call.getDouble("volume", 1.0));
        i.putExtra("prefLang", call.getString("prefLang", ""));
        // These extras are added only when present because the activity treats a missing subLang
        // differently from an empty one, and an empty one disables subtitles.
        if (call.getString("audioLang") != null) i.putExtra("audioLang", call.getString("audioLang"));
        if (call.getString("subLang") != null) i.putExtra("subLang", call.getString("subLang"));
        String userAgent = call.getString("userAgent");
        if (userAgent != null) i.putExtra("userAgent", userAgent);
        JSObject headers = call.getObject("headers");
        if (headers != null) {
            // Headers are copied into a HashMap, which is Serializable and can travel as an Intent
            // extra; each value is read as a string.
            HashMap<String, String> hm = new HashMap<>();
            Iterator<String> it = headers.keys();
            while (it.hasNext()) { String k = it.next(); hm.put(k, headers.getString(k)); }
            i.putExtra("headers", hm);
        }
        // The flag is required to start an activity from a context that may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Re-linking here makes the new activity's events reach this plugin instance.
        PlayerActivity.plugin = this;
        getContext().startActivity(i);
        // This resolves once the launch is requested; readiness and failures arrive later as
        // playerReady and playerError events.
        JSObject ret = new JSObject(); ret.put("presented", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void close(PluginCall call) {
        if (PlayerActivity.current != null) PlayerActivity.current.closePlayer();
        call.resolve();
    }

    @PluginMethod
    public void getTracks(PluginCall call) {
        PlayerActivity a = PlayerActivity.current;
        if (a == null) {
            // With no running player, the call resolves with empty lists instead of rejecting.
            JSObject ret = new JSObject(); ret.put("audio", new JSONArray()); ret.put("subtitles", new JSONArray());
            call.resolve(ret); return;
        }
        // Player state is read on the UI thread, where the player lives, and the call is resolved
        // from there.
        a.runOnUiThread(() -> {
            JSObject ret = new JSObject();
            ret.put("audio", toJSArray(a.tracksOf(C.TRACK_TYPE_AUDIO)));
            ret.put("subtitles", toJSArray(a.tracksOf(C.TRACK_TYPE_TEXT)));
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void selectAudioTrack(PluginCall call) {
        // The default index 0 selects the first audio track.
        int index = call.getInt("index", 0);
        if (PlayerActivity.current != null) PlayerActivity.current.selectTrack(C.TRACK_TYPE_AUDIO, index);
        call.resolve();
    }

    @PluginMethod
    public void selectSubtitle(PluginCall call) {
        // The default -1 makes selectTrack disable text tracks, so calling without an index turns
        // subtitles off.
        int index = call.getInt("index", -1);
        if (PlayerActivity.current != null) PlayerActivity.current.selectTrack(C.TRACK_TYPE_TEXT, index);
        call.resolve();
    }

    @PluginMethod
    public void setRatio(PluginCall call) {
        if (PlayerActivity.current != null) PlayerActivity.current.setRatio(call.getString("mode", "fit"));
        call.resolve();
    }

    @PluginMethod
    public void setRate(PluginCall call) {
        float rate = call.getFloat("rate", 1.0f);
        if (PlayerActivity.current != null) PlayerActivity.current.setRate(rate);
        call.resolve();
    }

    @PluginMethod
    public void setPip(PluginCall call) {
        if (PlayerActivity.current != null) PlayerActivity.current.enterPip();
        call.resolve();
    }

    /** Appelé depuis PlayerActivity (thread UI) pour remonter playerReady/Progress/Ended/Error/Closed. */
    public void sendEvent(String event, String playUrl, double position, String message) {
        JSObject data = new JSObject();
        // A null URL becomes "", so listeners always receive a string.
        data.put("url", playUrl != null ? playUrl : "");
        data.put("position", position);
        if (message != null) data.put("message", message);
        notifyListeners(event, data);
    }

    /** Changement de piste : {kind:'audio'|'subs', lang}. */
    public void sendTrackChanged(String kind, String lang) {
        JSObject data = new JSObject();
        data.put("kind", kind != null ? kind : "");
        data.put("lang", lang != null ? lang : "");
        notifyListeners("playerTrackChanged", data);
    }

    private JSONArray toJSArray(List<Map<String, Object>> list) {
        JSONArray arr = new JSONArray();
        // Each track map becomes a JSON object with index, name, lang and enabled keys.
        for (Map<String, Object> m : list) arr.put(new JSONObject(m));
        return arr;
    }
}
