/*
 * Runs a fullscreen ExoPlayer session configured from the Intent extras written by the plugin's
 * play(). onCreate builds the HTTP source, buffer policy, decoder options and track preferences,
 * and registers the listener before prepare. It then publishes the activity as the static current
 * so plugin calls can reach it. Listener callbacks and a 3-second ticker report back through the
 * static plugin, and the public control methods post their work to the UI thread. tracksOf and
 * selectTrack number tracks the same way, so an index from getTracks picks the same track as long
 * as the track list has not changed. onDestroy stops the ticker, emits playerClosed, releases the
 * player and clears current.
 */
package tv.aurora.app;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lecteur Media3/ExoPlayer plein écran (mobile).
 * Buffer, décodage, mode image, taille sous-titres, vitesse, PIP.
 */
public class PlayerActivity extends AppCompatActivity {

    public static KSVideoPlayerPlugin plugin;     // renseigné par le plugin pour les rappels JS
    /**
     * Set at the end of onCreate and cleared in onDestroy; while it is null, plugin control calls
     * do nothing.
     */
    public static PlayerActivity current;

    private PlayerView playerView;
    private ExoPlayer player;
    private String url = "", userAgent;
    private HashMap<String, String> headers;
    /**
     * endedNotified stops a repeated STATE_ENDED from sending the end events twice.
     */
    private boolean isLive = false, endedNotified = false;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            // Progress is sent only for on-demand media that is playing past 0 s. The tick
            // reschedules itself unconditionally, so only removeCallbacks in onDestroy stops it.
            if (player != null && !isLive && player.isPlaying() && positionSec() > 0) emitProgress("playerProgress");
            progressHandler.postDelayed(this, 3000);
        }
    };
    // Capture des préférences de piste : premier onTracksChanged = état de départ
    // (préfs appliquées), suivants = changement signalé au plugin.
    private boolean tracksSeen = false;
    private String lastAudioLang = "", lastSubLang = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        isLive = intent.getBooleanExtra("isLive", false);
        double startAt = intent.getDoubleExtra("startAt", 0);
        userAgent = intent.getStringExtra("userAgent");
        // The value is null when play() received no headers.
        headers = (HashMap<String, String>) intent.getSerializableExtra("headers");

        hideSystemBars(); // plein écran : player sans bords

        // UI Media3 (PlayerView par défaut)
        playerView = new PlayerView(this);
        playerView.setUseController(true);
        setContentView(playerView);

        applyRatio(intent.getStringExtra("aspect"));
        applySubSize(intent.getStringExtra("subSize"));

        // HTTP : redirections inter-protocoles, User-Agent et en-têtes
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(20000);
        // An empty User-Agent or empty header map is skipped, which leaves the factory defaults in
        // place.
        if (userAgent != null && !userAgent.isEmpty()) httpFactory.setUserAgent(userAgent);
        if (headers != null && !headers.isEmpty()) httpFactory.setDefaultRequestProperties(headers);

        String buffer = intent.getStringExtra("buffer");
        if (buffer == null) buffer = "normal";
        String decode = intent.getStringExtra("decode");
        if (decode == null) decode = "auto";

        // Buffer
        int minMs = 15000, maxMs = 50000, playMs = 2500, rebufMs = 5000;
        // Unknown values keep the normal defaults. With "low", 2–15 s of media is kept buffered,
        // playback starts once 1 s is loaded, and it resumes after a stall at 2 s.
        switch (buffer) {
            case "low":  minMs = 2000;  maxMs = 15000;  playMs = 1000; rebufMs = 2000; break;
            case "high": minMs = 30000; maxMs = 120000; playMs = 2500; rebufMs = 6000; break;
        }
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(minMs, maxMs, playMs, rebufMs).build();

        // Décodage : hw = matériel strict (sans repli), sinon repli de décodeur activé.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(!"hw".equals(decode));

        // Temps de saut ⏪/⏩ en secondes (1–120, sinon 10)
        int skip = intent.getIntExtra("skipSeconds", 10);
        // For example, 0 or 300 falls back to 10, which gives 10000 ms seek steps.
        if (skip <= 0 || skip > 120) skip = 10;

        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
            .setLoadControl(loadControl)
            .setRenderersFactory(renderersFactory)
            .setSeekBackIncrementMs(skip * 1000L)
            .setSeekForwardIncrementMs(skip * 1000L)
            .build();
        playerView.setPlayer(player);

        // Volume initial, borné à [0, 1]
        double vol = intent.getDoubleExtra("volume", 1.0);
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        player.setVolume((float) Math.max(0.0, Math.min(1.0, vol)));

        // Applied before prepare() so the initial track selection already uses these preferences.
        applyPreferredLanguages(intent.getStringExtra("audioLang"),
            intent.getStringExtra("subLang"), intent.getStringExtra("prefLang"));

        // Listener posé avant prepare()
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) emit("playerReady", null);
                if (state == Player.STATE_ENDED && !endedNotified) {
                    // Both events carry the same final position; the progress event lets the final
                    // position be stored like any other update.
                    endedNotified = true;
                    emitProgress("playerEnded");   // lecture terminée sans erreur
                    emitProgress("playerProgress"); // progression finale
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                // A null error message is replaced by a generic text, so the event always carries
                // a message.
                emit("playerError", error.getMessage() != null ? error.getMessage() : "Erreur de lecture");
            }
            @Override public void onTracksChanged(Tracks tracks) {
                String a = selectedLang(tracks, C.TRACK_TYPE_AUDIO);
                String s = selectedLang(tracks, C.TRACK_TYPE_TEXT);
                // The first callback only records the starting languages, so the preferences
                // applied at startup are not reported as changes.
                if (!tracksSeen) { tracksSeen = true; lastAudioLang = a; lastSubLang = s; return; }
                if (!eq(a, lastAudioLang)) { lastAudioLang = a; if (plugin != null) plugin.sendTrackChanged("audio", a); }
                if (!eq(s, lastSubLang))   { lastSubLang = s;  if (plugin != null) plugin.sendTrackChanged("subs", s); }
            }
        });

        player.setMediaItem(MediaItem.fromUri(url));
        player.setPlayWhenReady(true);
        // startAt is in seconds and is ignored for live streams; for example, 90.5 becomes a seek
        // to 90500 ms before prepare.
        if (!isLive && startAt > 0) player.seekTo((long) (startAt * 1000));
        player.prepare();

        // current is published only after the player is fully built and prepared.
        current = this;
        if (!isLive) progressHandler.postDelayed(progressTick, 3000);
    }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    private void hideSystemBars() {
        // Any failure is ignored, and playback continues with the system bars visible.
        try {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.hide(WindowInsetsCompat.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } catch (Exception ignore) {
        }
    }

    /** "auto","fit","fill" (recadre), "stretch" (déforme) */
    private void applyRatio(String aspect) {
        // "auto", "fit" and unknown values letterbox, "fill" zooms and crops, and "stretch" fills
        // the view and distorts the image.
        int mode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        if ("fill".equals(aspect)) mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        else if ("stretch".equals(aspect)) mode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
        playerView.setResizeMode(mode);
    }

    /** small / normal / medium (fraction de la hauteur de la vue). */
    private void applySubSize(String size) {
        try {
            if (playerView.getSubtitleView() == null) return;
            // "normal" and unknown sizes use SubtitleView's default, 0.0533 of the view height.
            float f = "small".equals(size) ? 0.04f : ("medium".equals(size) ? 0.065f : SubtitleView.DEFAULT_TEXT_SIZE_FRACTION);
            playerView.getSubtitleView().setFractionalTextSize(f);
        } catch (Exception ignore) {
        }
    }

    /**
     * Langues audio préférées : audioLang précis, puis variantes fr quand prefLang vaut
     * VF/MULTI/TRUEFRENCH. Sous-titres : subLang précis, sinon par défaut fr quand
     * VOSTFR/LEG ; subLang=="" désactive les sous-titres.
     */
    private void applyPreferredLanguages(String audioLang, String subLang, String prefLang) {
        try {
            if (player == null) return;
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            List<String> audio = new ArrayList<>();
            // List order sets priority. For example, audioLang "eng" with prefLang "MULTI" gives
            // [eng, fra, fre, fr], covering the three- and two-letter codes for French.
            if (audioLang != null && !audioLang.isEmpty()) audio.add(audioLang);
            if ("VF".equals(prefLang) || "MULTI".equals(prefLang) || "TRUEFRENCH".equals(prefLang)) {
                audio.add("fra"); audio.add("fre"); audio.add("fr");
            }
            if (!audio.isEmpty()) b.setPreferredAudioLanguages(audio.toArray(new String[0]));

            // A null subLang means no explicit choice, "" turns text tracks off, and any other
            // value becomes the only preferred subtitle language.
            if (subLang != null) {
                if (subLang.isEmpty()) b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                else b.setPreferredTextLanguages(subLang);
            } else if ("VOSTFR".equals(prefLang) || "LEG".equals(prefLang)) {
                b.setPreferredTextLanguages("fra", "fre", "fr");
            }
            player.setTrackSelectionParameters(b.build());
        } catch (Exception ignore) {
        }
    }

    /** Langue de la piste réellement sélectionnée (audio/texte), "" si aucune. */
    private static String selectedLang(Tracks tracks, int type) {
        // Returns the language of the first selected track in the first matching group; a missing
        // language also yields "".
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                if (g.isTrackSelected(i)) {
                    String l = g.getTrackFormat(i).language;
                    return l != null ? l : "";
                }
            }
        }
        return "";
    }

    private double positionSec() {
        // Milliseconds are converted to seconds, and negative positions are clamped to 0.
        return player != null ? Math.max(0, player.getCurrentPosition() / 1000.0) : 0;
    }

    private void emit(String event, String message) {
        if (plugin != null) plugin.sendEvent(event, url, positionSec(), message);
    }

    private void emitProgress(String event) {
        if (plugin != null) plugin.sendEvent(event, url, positionSec(), null);
    }

    // ---------- API appelée par le plugin ----------

    public void closePlayer() {
        // finish() leads to onDestroy, which sends playerClosed and releases the player.
        runOnUiThread(this::finish);
    }

    public void setRate(float rate) {
        // PlaybackParameters(rate) changes speed with pitch left at 1; the rate is not
        // range-checked here.
        runOnUiThread(() -> { if (player != null) player.setPlaybackParameters(new PlaybackParameters(rate)); });
    }

    public void setRatio(String aspect) {
        runOnUiThread(() -> applyRatio(aspect));
    }

    public void enterPip() {
        runOnUiThread(() -> {
            // Picture-in-picture needs API 26 or later; on older devices, or if the call throws,
            // nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try { enterPictureInPictureMode(new PictureInPictureParams.Builder().build()); } catch (Exception ignore) {}
            }
        });
    }

    /** Liste des pistes (audio ou texte) format [{index,name,lang,enabled}] */
    public List<Map<String, Object>> tracksOf(int type) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (player == null) return out;
        Tracks tracks = player.getCurrentTracks();
        // idx runs across all groups of the type. For example, groups of 2 and 1 tracks get
        // indexes 0, 1 and 2.
        int idx = 0;
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                Map<String, Object> t = new HashMap<>();
                t.put("index", idx);
                String lang = g.getTrackFormat(i).language;
                // Tracks without a language are named with a 1-based number, such as "Piste 3" for
                // index 2.
                t.put("name", lang != null ? lang : "Piste " + (idx + 1));
                t.put("lang", lang != null ? lang : "");
                t.put("enabled", g.isTrackSelected(i));
                out.add(t);
                idx++;
            }
        }
        return out;
    }

    public void selectTrack(int type, int index) {
        runOnUiThread(() -> {
            if (player == null) return;
            // A negative index disables the whole track type rather than selecting a track.
            if (index < 0) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(type, true).build());
                return;
            }
            int idx = 0;
            Tracks tracks = player.getCurrentTracks();
            for (Tracks.Group g : tracks.getGroups()) {
                if (g.getType() != type) continue;
                for (int i = 0; i < g.length; i++) {
                    if (idx == index) {
                        TrackGroup tg = g.getMediaTrackGroup();
                        // Re-enabling the type undoes an earlier disable, and the override forces
                        // this single track. An index past the last track changes nothing.
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(type, false)
                            .setOverrideForType(new TrackSelectionOverride(tg, i))
                            .build());
                        return;
                    }
                    idx++;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The ticker is stopped before release so no tick runs against a released player.
        progressHandler.removeCallbacks(progressTick);
        // Sent before release so the final position can still be read.
        emitProgress("playerClosed");
        if (player != null) { player.release(); player = null; }
        // This guard stops an older activity destroyed after a newer one starts from clearing the
        // newer reference.
        if (current == this) current = null;
        super.onDestroy();
    }
}
