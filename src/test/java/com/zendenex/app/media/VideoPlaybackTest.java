/*
 * Exercises video playback end to end under Robolectric: each test plays movie 50 through
 * MediaPlayerBridge.playVideo as the web page does, then acts for the system by creating the video
 * surface or setting display modes. Messages meant for the page arrive as ACTION_SEND_MESSAGE
 * local broadcasts and are kept in order in page; runUntil advances the main looper in small steps
 * and records the command name of every service start the app made in serviceCommands. Assertions
 * read the service's ExoPlayer, the SubtitleView's cues and style, and the window attributes,
 * several of them by reflection. setUp starts the server and the host, and tearDown closes both.
 */
package com.zendenex.app.media;

import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendenex.app.AppHost;
import com.zendenex.app.R;
import com.zendenex.app.RealTimeAudioTrack;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.media.Display.DisplayHelper;
import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.model.logging.NullLogger;
import com.zendenex.app.sync.AppSettings;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Video playback as the page starts and steers it, against the stand-in's movie (id 50): its
 * stream is a generated Matroska file with a VP8 video track (no decoder for it here, so only the
 * audio plays) and two PCM audio tracks (eng, fra), with an external SRT subtitle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class VideoPlaybackTest {

    /**
     * Text of the subtitle's first cue, used to tell which cue is showing.
     */
    private static final String FIRST_CUE = "The boats come in at dusk.";

    private StandInServer server;
    private AppHost host;
    private MediaPlayerBridge bridge;
    /**
     * Every message the page was sent, in arrival order; told and position scan it.
     */
    private final List<String> page = new ArrayList<>();
    private final List<String> serviceCommands = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        host = new AppHost();
        // Registered before anything plays, so no message to the page is missed.
        LocalBroadcastManager.getInstance(host.main()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                page.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(MediaService.ACTION_SEND_MESSAGE));
        bridge = (MediaPlayerBridge) host.bridges().get("MediaPlayerBridge");
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void playVideoPlaysTheMovieWithTheSurfaceAttached() throws Exception {
        playMovie();

        // Playing a video creates the video manager and keeps the screen on.
        assertNotNull(host.main().getVideoManager());
        SurfaceView surfaceView = host.main().findViewById(R.id.surfaceView);
        assertTrue(surfaceView.getKeepScreenOn());
        assertNotNull(subtitleView());

        // Until the surface exists, the service has nothing to draw on; the short run that follows
        // lets the resulting service starts be recorded.
        createSurface();
        run(100);
        assertTrue(serviceCommands.contains(MediaService.ATTACH_SURFACE));
        assertTrue(serviceCommands.contains(MediaService.SET_VIDEO_ENABLED));
        // The player has registered its own callback on the surface view's holder, which is how it
        // follows the surface.
        assertTrue(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().stream()
                .anyMatch(callback -> callback.getClass().getName().startsWith("androidx.media3.exoplayer")));
        // The position passing 1 s shows that audio plays on even though the video cannot be
        // decoded.
        assertTrue(runUntil(5000, () -> position() >= 1000));
        // The start reports the video renderer (the track is there, undecodable) and display mode.
        assertTrue(told("VlcVideoPlayer.onPropertyChange('renderer', 'MediaCodec');"));
        assertTrue(told("VlcVideoPlayer.onPropertyChange('display-mode', '470/60.00');"));
    }

    @Test
    public void pageChoosesTracksSubtitleOffsetAndStyle() throws Exception {
        // The choice passed to playVideo applies at the start: French (not the stream's default)
        // and the subtitle.
        playMovie(2, 3);
        // Audio stream 2 is French and subtitle stream 3 the external SRT.
        createSurface();
        assertTrue(runUntil(2000, () -> "fr".equals(audioLanguage())));
        assertTrue(runUntil(5000, () -> cues().equals(FIRST_CUE)));

        // Index 1 switches back to the English stream.
        bridge.setAudioStreamIndex(1);
        assertTrue(runUntil(2000, () -> "en".equals(audioLanguage())));

        // The first cue runs from 1 s to 4 s, the second from 5 s to 8 s.
        bridge.sendLocalPlaybackCommand("", "setSubtitleOffset", "3000");
        assertTrue(runUntil(2000, () -> told("VlcVideoPlayer.onPropertyChange('sub-delay', 3000);")));
        assertEquals("", cues());
        seekAndShow(4500, FIRST_CUE);

        // The increment adds to the current offset: 3000 + 2000 = 5000, so the first cue now runs
        // from 6 s to 11 s... rather from 6 s to 9 s, and 6.5 s falls inside it.
        bridge.sendLocalPlaybackCommand("", "incrementSubtitleOffset", "2000");
        assertTrue(runUntil(2000, () -> told("VlcVideoPlayer.onPropertyChange('sub-delay', 5000);")));
        seekAndShow(6500, FIRST_CUE);

        // With -2 s the second cue runs from 3 s to 6 s, so 3.5 s shows the second line.
        bridge.sendLocalPlaybackCommand("", "setSubtitleOffset", "-2000");
        assertTrue(runUntil(2000, () -> told("VlcVideoPlayer.onPropertyChange('sub-delay', -2000);")));
        seekAndShow(3500, "And leave before the light.");

        AppSettings settings = (AppSettings) host.bridges().get("AppSettings");
        // The settings key is applied to the subtitle view: yellow text becomes 0xFFFFFF00, black
        // at 0.5 opacity becomes alpha 0x80, Uniform becomes an outline edge, Large gives 60 and
        // positionBottom 20 gives a 0.2 bottom fraction.
        settings.set("localplayersubtitleappearance3", "{\"textSize\":\"Large\",\"dropShadow\":\"Uniform\",\"textColor\":\"#FFFF00\","
                + "\"textBackground\":\"#000000\",\"textBackgroundOpacity\":0.5,\"positionBottom\":20}");
        run(50);
        CaptionStyleCompat style = ReflectionHelpers.getField(subtitleView(), "style");
        assertEquals(0xFFFFFF00, style.foregroundColor);
        assertEquals(0x80000000, style.backgroundColor);
        assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, style.edgeType);
        assertEquals(60f, (float) ReflectionHelpers.getField(subtitleView(), "defaultTextSize"), 0);
        assertEquals(0.2f, (float) ReflectionHelpers.getField(subtitleView(), "bottomPaddingFraction"), 0);

        // Index -1 turns subtitles off, which empties the cues.
        bridge.setSubtitleStreamIndex(-1);
        assertTrue(runUntil(2000, () -> cues().isEmpty()));
    }

    @Test
    public void pageSetsBrightnessAndAspectAndPlaybackEndRestoresTheWindow() throws Exception {
        playMovie();
        createSurface();
        AspectRatioFrameLayout surfaceFrame = host.main().findViewById(R.id.surfaceFrame);
        // Fit is the starting resize mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, surfaceFrame.getResizeMode());

        // Brightness is a percentage, 75 giving 0.75; cover maps to the zoom resize mode.
        bridge.sendLocalPlaybackCommand("", "setbrightness", "75");
        bridge.sendLocalPlaybackCommand("", "setaspectratio", "cover");
        run(50);
        assertEquals(0.75f, host.main().getWindow().getAttributes().screenBrightness, 0);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, surfaceFrame.getResizeMode());

        // App pause turns the video output off and pauses, unless background video is on; resume
        // turns the output on again.
        ((AppSettings) host.bridges().get("AppSettings")).set("backgroundVideo", "true");
        host.activity.pause();
        run(50);
        assertTrue(videoOutputDisabled() && player().getPlayWhenReady());
        host.activity.resume();
        run(50);
        assertFalse(videoOutputDisabled());
        ((AppSettings) host.bridges().get("AppSettings")).set("backgroundVideo", null);
        host.activity.pause();
        run(50);
        assertTrue(videoOutputDisabled() && !player().getPlayWhenReady());
        host.activity.resume();
        run(50);
        assertFalse(videoOutputDisabled());

        // Stopping ends playback and gives the window back: no brightness override, no
        // keep-screen-on, and no callbacks left on the surface holder.
        bridge.stop("", true);
        assertTrue(runUntil(2000, () -> told("VlcVideoPlayer.onEvent('shutdown');")));
        SurfaceView surfaceView = host.main().findViewById(R.id.surfaceView);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, host.main().getWindow().getAttributes().screenBrightness, 0);
        assertFalse(surfaceView.getKeepScreenOn());
        assertTrue(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().isEmpty());
    }

    @Test
    public void brightnessIsClampedToPercent() {
        // Only the video manager is needed, not playback, for brightness commands to reach the
        // window.
        host.main().ensureVideoManager();
        // Each pair is a percentage and the expected brightness: 120 is held at 1.0, -5 at 0.0,
        // and 33.6 rounds to 34, giving 0.34.
        String[][] cases = {{"120", "1.0"}, {"-5", "0.0"}, {"33.6", "0.34"}};
        for (String[] c : cases) {
            bridge.sendLocalPlaybackCommand("", "setbrightness", c[0]);
            assertEquals(c[0], Float.parseFloat(c[1]), host.main().getWindow().getAttributes().screenBrightness, 0.0001);
        }
    }

    @Test
    public void displaySwitchesToTheVideosRateAndBack() throws Exception {
        // The display starts in mode 1, 1920x1080 at 60 Hz; switching must be enabled in the
        // settings.
        Display.Mode[] modes = {mode(1, 1920, 1080, 60), mode(2, 1920, 1080, 50), mode(3, 3840, 2160, 50)};
        systemDisplayMode(1, modes);
        ((AppSettings) host.bridges().get("AppSettings")).setRefreshRateSwitchingEnabled(true);

        playMovie();
        // 25 fps asks for 50 Hz, at no more than the current width.
        assertEquals(2, host.main().getWindow().getAttributes().preferredDisplayModeId);

        // Once the system reports mode 2, the page is told the new mode and the service gets its
        // display-mode command.
        systemDisplayMode(2, modes);
        assertTrue(runUntil(3000, () -> told("VlcVideoPlayer.onPropertyChange('display-mode', '1080/50.00');")));
        assertTrue(serviceCommands.contains(MediaService.HANDLE_DISPLAY_MODE_CHANGED));

        bridge.stop("", true);
        assertTrue(runUntil(2000, () -> told("VlcVideoPlayer.onEvent('shutdown');")));
        // After the stop the window no longer asks for a mode, 0 meaning no preference.
        assertEquals(0, host.main().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void displayHelperPicksTheModeThatFitsTheStream() {
        // The display runs in mode 5, 1920x1080 at 60 Hz.
        systemDisplayMode(5, mode(1, 3840, 2160, 23.976f), mode(2, 3840, 2160, 60), mode(3, 1920, 1080, 23.976f),
                mode(4, 1920, 1080, 50), mode(5, 1920, 1080, 60), mode(6, 1920, 1080, 24));
        DisplayHelper helper = new DisplayHelper(host.main(), new NullLogger());
        helper.loadDisplayModes();

        // Both: the exact rate at the tallest mode no wider than the stream, else twice the rate,
        // else a rate within 0.17 Hz, else the whole-number rate.
        assertEquals(1, bestMode(helper, DisplayHelper.SwitchMode.Both, 23.976f, 3840));
        // At 23.976 fps a 3840 stream gets mode 1 and a 1920 stream mode 3; 25 fps has no exact
        // mode, so 50 Hz (mode 4) is chosen; 23.98 is within 0.17 Hz of 23.976, so mode 3 wins
        // over the 24 Hz mode 6.
        assertEquals(3, bestMode(helper, DisplayHelper.SwitchMode.Both, 23.976f, 1920));
        assertEquals(4, bestMode(helper, DisplayHelper.SwitchMode.Both, 25f, 1920));
        assertEquals(3, bestMode(helper, DisplayHelper.SwitchMode.Both, 23.98f, 1920));
        // Rate: no wider than the current mode.
        assertEquals(3, bestMode(helper, DisplayHelper.SwitchMode.Rate, 23.976f, 3840));
        // Resolution: the current rate, at the stream's width; narrow streams do not switch.
        assertEquals(2, bestMode(helper, DisplayHelper.SwitchMode.Resolution, 23.976f, 3840));
        assertEquals(-1, bestMode(helper, DisplayHelper.SwitchMode.Resolution, 23.976f, 1280));
        // The current mode already fits.
        assertEquals(-1, bestMode(helper, DisplayHelper.SwitchMode.Both, 60f, 1920));
    }

    /**
     * The mode id the window is asked for, or -1 when no switch is asked for.
     */
    private int bestMode(DisplayHelper helper, DisplayHelper.SwitchMode mode, float fps, int width) {
        // The stream carries only what the choice uses: type, frame rate and width. Locale.ROOT
        // keeps the formatted digits ASCII whatever the default locale.
        MediaStream stream = (MediaStream) new GsonJsonSerializer().DeserializeFromString(
                String.format(Locale.ROOT, "{\"Type\":\"Video\",\"RealFrameRate\":%s,\"Width\":%d}", fps, width), MediaStream.class);
        // The preferred id is read only when setBestRefreshRate reports that it asked for a
        // switch.
        return helper.setBestRefreshRate(host.main().getWindow(), stream, mode) ? host.main().getWindow().getAttributes().preferredDisplayModeId : -1;
    }

    private static Display.Mode mode(int id, int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(width).setHeight(height).setRefreshRate(rate).build();
    }

    /**
     * The host's part: the display offers the modes and runs in the one with the given id.
     */
    private static void systemDisplayMode(int modeId, Display.Mode... modes) {
        // Both the supported list and the display's config are set; the config edit also puts
        // modeId as the mode the display is running in.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ReflectionHelpers.ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ReflectionHelpers.ClassParameter.from(Consumer.class, (Consumer<DisplayConfig>) config -> {
                    config.supportedModes = modes;
                    config.modeId = modeId;
                }));
    }

    private void playMovie() throws Exception {
        // English audio and no subtitle.
        playMovie(1, -1);
    }

    /**
     * The page's part: signs in, reads the movie from the server and plays it, as the web client
     * does (video 0, the given audio stream (1 eng, 2 fra) and subtitle stream (3, or -1 none)).
     */
    private void playMovie(int audioIndex, int subtitleIndex) throws Exception {
        ApiClient apiClient = signIn(server);
        // The item JSON is read straight over HTTP with the access token as api_key, and its first
        // media source supplies the path and the source JSON handed to playVideo.
        String item = new String(new URL(apiClient.getUrl("Users/" + server.userId() + "/Items/50")
                + "?api_key=" + server.accessToken()).openStream().readAllBytes());
        JsonObject source = JsonParser.parseString(item).getAsJsonObject().getAsJsonArray("MediaSources").get(0).getAsJsonObject();
        bridge.playVideo(source.get("Path").getAsString(), false, "50", item, source.toString(), false, 0, 0, audioIndex, subtitleIndex, null);
        // Up to 10 s for the page to be told the file started.
        assertTrue(runUntil(10000, () -> told("VlcVideoPlayer.onEvent('start-file');")));
    }

    /**
     * The host's part: the system creates the video surface and tells the holder's callbacks.
     */
    private void createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) host.main().findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(false));
        // The proxy answers getSurface with a real Surface and forwards every other call to
        // Robolectric's holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        // Iterates over a copy so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Lets the clock run in 10 ms steps, with the service getting what the app started it with,
     * until the condition holds or the time is up.
     */
    private boolean runUntil(long ms, BooleanSupplier condition) throws InterruptedException {
        // Checks before each step, so a condition already true returns without advancing time;
        // each step idles the main looper 10 ms, records service starts, and sleeps 2 ms of real
        // time so the player's own threads make progress. A last check follows when time runs out.
        for (long t = 0; t < ms; t += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent intent : host.deliverServiceStarts()) {
                serviceCommands.add(intent.getStringExtra(MediaService.CMD_NAME));
            }
            Thread.sleep(2);
        }
        return condition.getAsBoolean();
    }

    private void run(long ms) throws InterruptedException {
        // The condition is never true, so this always runs for the full time.
        runUntil(ms, () -> false);
    }

    private void seekAndShow(long positionMs, String cue) throws InterruptedException {
        bridge.sendLocalPlaybackCommand("", "setposition", String.valueOf(positionMs));
        assertTrue(cue, runUntil(3000, () -> cues().equals(cue)));
    }

    private ExoPlayer player() {
        // Reaches the ExoPlayer through the service's playback manager and its local playback.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(host.service.get(), "mPlaybackManager"),
                "localPlayback"), "player");
    }

    private String audioLanguage() {
        // The language of the first format in the selected audio group, or null when no audio
        // group is selected.
        for (Tracks.Group group : player().getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                return group.getTrackFormat(0).language;
            }
        }
        return null;
    }

    private boolean videoOutputDisabled() {
        int renderer = 0;
        // Finds the index of the first renderer that handles video; the loop has no bound of its
        // own.
        while (player().getRendererType(renderer) != C.TRACK_TYPE_VIDEO) {
            renderer++;
        }
        return ((DefaultTrackSelector.Parameters) player().getTrackSelectionParameters()).getRendererDisabled(renderer);
    }

    private boolean told(String message) {
        // A prefix match, since the messages carry more text after the part checked.
        return page.stream().anyMatch(m -> m.startsWith(message));
    }

    /**
     * The last playback position the page was told, in ms.
     */
    private long position() {
        String prefix = "VlcVideoPlayer.onPropertyChange('time-pos', ";
        long position = -1;
        for (String message : page) {
            if (message.startsWith(prefix)) {
                // The number runs from the end of the prefix to the first ')'; later messages
                // overwrite earlier ones, and -1 stays when none has come.
                position = Long.parseLong(message.substring(prefix.length(), message.indexOf(')')));
            }
        }
        return position;
    }

    private SubtitleView subtitleView() {
        // The subtitle view is found among videoFrame's children by its type, or null if there is
        // none.
        ViewGroup videoFrame = host.main().findViewById(R.id.videoFrame);
        for (int i = 0; i < videoFrame.getChildCount(); i++) {
            if (videoFrame.getChildAt(i) instanceof SubtitleView) {
                return (SubtitleView) videoFrame.getChildAt(i);
            }
        }
        return null;
    }

    private String cues() {
        // The cue texts are joined with nothing between them, so no cues gives an empty string.
        List<Cue> cues = ReflectionHelpers.getField(subtitleView(), "cues");
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            text.append(cue.text);
        }
        return text.toString();
    }
}
