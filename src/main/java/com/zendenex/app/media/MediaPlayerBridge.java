/*
 * Lets JavaScript in a WebView control media playback. Each @JavascriptInterface method turns a
 * page call into either a MediaControllerCompat call on the activity's media session or a command
 * intent started on MediaService through the activity's tryStartService. The intents follow one
 * pattern: a fixed action, a CMD_NAME extra naming the command, extras for that command and, for
 * per-player commands, a player id. sendLocalPlaybackCommand routes a command name and its string
 * argument to the transport controls, the stream volume or the private helpers. Two static methods
 * convert repeat modes between string names and PlaybackStateCompat constants.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.JavascriptInterface;

import com.zendenex.app.MainActivity;
import com.zendenex.app.model.extensions.StringHelper;
import com.zendenex.app.model.logging.ILogger;

/**
 * Holds no playback state of its own; every call reads the current media controller from the
 * activity, so results depend on whether a session controller is attached at that moment.
 */
public class MediaPlayerBridge {

    /**
     * Receives all info, debug and error output; failures inside the try blocks are logged here
     * instead of being thrown back to the JavaScript caller.
     */
    private final ILogger logger;
    /**
     * Provides the session controller lookup, tryStartService, the video manager and the local or
     * remote playback flag used by every bridge method.
     */
    private final MainActivity activity;

    public MediaPlayerBridge(ILogger logger, MainActivity activity) {
        this.logger = logger;
        this.activity = activity;
    }

    @JavascriptInterface
    public void playVideo(final String path, final boolean isLocal, final String itemId, final String item, final String mediaSource, final boolean isTranscoding, final long startPositionMs, final int videoStream, final int audioStream, final int subtitleStream, final String posterUrl) {

        // Runs outside the try block, so an exception from ensureVideoManager is not caught or
        // logged here.
        activity.ensureVideoManager();

        try {
            // The same bundle is used on both delivery paths: as playFromMediaId extras or copied
            // into the service intent. Its keys must therefore match what both receivers read.
            Bundle queueOptions = new Bundle();
            queueOptions.putString("path", path);
            queueOptions.putString("item", item);
            queueOptions.putString("itemId", itemId);
            queueOptions.putString("mediaSource", mediaSource);
            queueOptions.putString("posterUrl", posterUrl);
            queueOptions.putBoolean("isLocal", isLocal);
            queueOptions.putLong("startPositionMs", startPositionMs);
            queueOptions.putString("mediaType", "Video");
            queueOptions.putInt("videoStreamIndex", videoStream);
            queueOptions.putInt("audioStreamIndex", audioStream);
            queueOptions.putInt("subtitleStreamIndex", subtitleStream);
            queueOptions.putBoolean("isTranscoding", isTranscoding);

            // When no controller is attached, controls stays null and the else branch starts the
            // service with a playMedia command instead. The item id is sent only inside the extras
            // there, not as a media id.
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            MediaControllerCompat.TransportControls controls = controller == null ? null : controller.getTransportControls();
            if (controls != null) {
                controls.playFromMediaId(itemId, queueOptions);
            } else {
                Intent intent = new Intent(activity, MediaService.class);
                intent.setAction("com.example.android.uamp.ACTION_CMD");
                intent.putExtra("CMD_NAME", "playMedia");
                intent.putExtras(queueOptions);
                activity.tryStartService(intent);
            }

        } catch (Exception ex) {
            logger.ErrorException("Error starting video", ex);
        }
    }

    /**
     * Like the other private helpers below, it is reached only from sendLocalPlaybackCommand. It
     * builds a one-off command intent for MediaService and tags it with the player id, so the
     * service can tell which player the command targets.
     */
    private void playPauseMedia(String playerId) {
        logger.Info("MainActivity.playPauseMedia");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "com.emby.playpause");
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in playPauseMedia", ex);
        }
    }

    /**
     * Applies the aspect ratio in two steps: it sends it to the service, then sets the resize mode
     * on the activity's video manager. Both steps share one try, so if starting the service
     * throws, the local resize mode is not changed.
     */
    private void setVideoAspectRatio(final String value) {
        logger.Info("MainActivity.setVideoAspectRatio");
        try {

            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setVideoAspectRatio");
            intent.putExtra("value", value);
            activity.tryStartService(intent);

            activity.getVideoManager().setResizeMode(value);

        } catch (Exception ex) {
            logger.ErrorException("Error in setVideoAspectRatio", ex);
        }
    }

    private void setVideoBrightness(final float value) {

        // The brightness change is posted with runOnUiThread. An exception thrown inside the
        // Runnable is caught and logged there and never reaches the caller's catch in
        // sendLocalPlaybackCommand.
        activity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {

                                       try {
                                           activity.getVideoManager().setBrightness(value);

                                       } catch (Exception e) {
                                           logger.ErrorException("Error sending command %s to Player", e);
                                       }
                                   }
                               }
        );
    }

    private void nextTrack(String playerId) {
        logger.Info("MainActivity.nextTrack");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "com.emby.next");
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in nextTrack", ex);
        }
    }

    private void prevTrack(String playerId) {
        logger.Info("MainActivity.prevTrack");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "com.emby.prev");
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in prevTrack", ex);
        }
    }

    /**
     * The index has already been clamped to zero or above by the caller; the upper bound against
     * the queue length is not checked here.
     */
    private void playAtIndex(String playerId, final int index) {
        logger.Info("MainActivity.playAtIndex");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "playAtIndex");
            intent.putExtra("index", index);
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in playAtIndex", ex);
        }
    }

    /**
     * The mode string is passed on unchanged; repeatModeStringToPlaybackState below shows the
     * names RepeatAll and RepeatOne, with anything else meaning no repeat.
     */
    private void setRepeatMode(String playerId, final String value) {
        logger.Info("MainActivity.setRepeatMode");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setRepeatMode");
            intent.putExtra("mode", value);
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setRepeatMode", ex);
        }
    }

    private void setShuffle(String playerId, final boolean value) {
        logger.Info("MainActivity.setShuffle");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setShuffle");
            intent.putExtra("shuffle", value);
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setShuffle", ex);
        }
    }

    private void setPlaybackRate(String playerId, final float value) {
        logger.Info("MainActivity.setPlaybackRate");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setPlaybackRate");
            intent.putExtra("rate", value);
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setPlaybackRate", ex);
        }
    }

    /**
     * setSubtitleOffset and incrementSubtitleOffset send the same offset extra and differ only in
     * the CMD_NAME, so the service decides whether the value replaces or adds to the current
     * offset.
     */
    private void setSubtitleOffset(String playerId, final long value) {
        logger.Info("MainActivity.setSubtitleOffset");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setSubtitleOffset");
            intent.putExtra("offset", value);
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setSubtitleOffset", ex);
        }
    }

    private void incrementSubtitleOffset(String playerId, final long value) {
        logger.Info("MainActivity.incrementSubtitleOffset");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "incrementSubtitleOffset");
            intent.putExtra("offset", value);
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in incrementSubtitleOffset", ex);
        }
    }

    /**
     * Audio always goes through a service intent, even when a session controller exists, unlike
     * playVideo. mediaType is set to Audio so the same extras layout can be told apart from video.
     */
    @JavascriptInterface
    public void playAudioVlc(final boolean isLocal, final String items, final String mediaSource, final int startIndex, final long startPositionMs, boolean shuffle, boolean fullscreen, final int itemPageIndex) {

        try {
            Bundle queueOptions = new Bundle();
            queueOptions.putString("items", items);
            queueOptions.putString("mediaSource", mediaSource);
            queueOptions.putBoolean("isLocal", isLocal);
            queueOptions.putInt("startIndex", startIndex);
            queueOptions.putLong("startPositionMs", startPositionMs);
            queueOptions.putString("mediaType", "Audio");
            queueOptions.putBoolean("fullscreen", fullscreen);
            queueOptions.putBoolean("shuffle", shuffle);
            queueOptions.putInt("itemPageIndex", itemPageIndex);

            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "playAudioPlaylist");
            intent.putExtras(queueOptions);
            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error starting audio", ex);
        }
    }

    @JavascriptInterface
    public boolean stop(String playerId, boolean destroyPlayer) {

        // Without a session controller no stop request can be sent.
        if (MediaControllerCompat.getMediaController(activity) == null) {
            return false;
        }
        // Passing true calls the plain transport stop(). Passing false sends a custom stop action
        // that carries the player id and a destroyplayer flag of "false".
        // sendLocalPlaybackCommand's stop branch makes the same two-way choice.
        if (destroyPlayer) {
            MediaControllerCompat.getMediaController(activity).getTransportControls().stop();
        } else {
            Bundle extras = new Bundle();
            // The flag is stored as the string "false", not as a boolean extra, so the receiver
            // has to read it with getString.
            extras.putString("destroyplayer", String.valueOf(false));
            extras.putString("com.zendenex.app.EXTRA_PLAYER_ID", playerId);
            MediaControllerCompat.getMediaController(activity).getTransportControls().sendCustomAction("com.emby.stop", extras);
        }

        // The state is read right after the stop request is issued, so the result is whatever
        // state the controller reports at that moment.
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(activity).getPlaybackState();
        int playbackState = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();

        if (playbackState == PlaybackStateCompat.STATE_NONE || playbackState == PlaybackStateCompat.STATE_STOPPED) {
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public void sendLocalPlaybackCommand(String playerId, String command, String arg) {

        // Computed once before dispatch, so the closing setPlayback(false, null) calls depend on
        // the state at entry, not on anything the command changes.
        final boolean isPlaybackRemote = !activity.getIsPlaybackLocal();
        logger.Debug("Media command: %s, playerId: %s", command, playerId);
        try {
            if (isPlaybackRemote) {
                // Calls setPlayback(true, null) before any command runs when playback was not
                // local. The matching setPlayback(false, null) runs on both the normal and the
                // exception path, undoing the switch whichever way the command ends.
                activity.setPlayback(true, null);
            }

            // Command names are matched case-insensitively. A name that matches no branch is
            // ignored without logging, and a null command throws inside the try and is logged by
            // the outer catch.
            if (command.equalsIgnoreCase("pause")) {
                MediaControllerCompat.getMediaController(activity).getTransportControls().pause();

            } else if (command.equalsIgnoreCase("unpause")) {
                MediaControllerCompat.getMediaController(activity).getTransportControls().play();

            } else if (command.equalsIgnoreCase("playpause")) {
                playPauseMedia(playerId);

            } else if (command.equalsIgnoreCase("stop")) {

                if (StringHelper.EqualsIgnoreCase(arg, "true")) {
                    MediaControllerCompat.getMediaController(activity).getTransportControls().stop();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("destroyplayer", String.valueOf(false));
                    extras.putString("com.zendenex.app.EXTRA_PLAYER_ID", playerId);
                    MediaControllerCompat.getMediaController(activity).getTransportControls().sendCustomAction("com.emby.stop", extras);
                }
            } else if (command.equalsIgnoreCase("setvolume") || command.equalsIgnoreCase("setmute")) {

                // setmute with "true" gives 0 and with any other value gives 50. setvolume parses
                // the argument and rounds it, so "33.4" becomes 33.
                float volumePercent = command.equalsIgnoreCase("setmute") ? (
                        arg.equalsIgnoreCase("true") ? 0 : 50
                ) : Math.round(Float.parseFloat(arg));

                logger.Info("setvolume command arg: %s", arg);

                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                logger.Info("AudioManager.getStreamMaxVolume: %s", String.valueOf(maxVolume));

                // A maximum of zero or below is replaced by 100, so the percentage then maps
                // one-to-one onto volume steps.
                if (maxVolume <= 0) {
                    maxVolume = 100;
                }

                // Scale the 0-100 percentage to the stream's volume range
                float newVolume = (volumePercent / 100) * (float) maxVolume;
                // Clamps to the stream range: with a max of 15, "150" gives 22.5, which is clamped
                // to 15. "75" gives 11.25, and the int cast below sends 11.
                newVolume = Math.max(Math.min(newVolume, maxVolume), 0);
                logger.Info("Setting mediaController volume to %s", String.valueOf(newVolume));

                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
                mediaController.setVolumeTo((int) newVolume, 0);

            } else if (command.equalsIgnoreCase("setposition")) {

                logger.Info("Sending seek command to Player Service. Position: %s", arg);

                try {
                    // Only a NumberFormatException is caught here, so a bad position is logged
                    // without reaching the outer catch; "1234.6" seeks to 1235.
                    long position = Math.round(Float.parseFloat(arg));
                    MediaControllerCompat.getMediaController(activity).getTransportControls().seekTo(position);
                } catch (NumberFormatException e) {
                    logger.ErrorException("Error parsing seek value", e);
                }
            } else if (command.equalsIgnoreCase("setbrightness")) {

                // Clamps to 0 through 100, so "120" becomes 100 and "-5" becomes 0. The rounded
                // int is then widened back to float for setVideoBrightness.
                float brightness = Math.max(Math.min(Float.parseFloat(arg), 100), 0);

                setVideoBrightness(Math.round(brightness));
            } else if (command.equalsIgnoreCase("setaspectratio")) {

                setVideoAspectRatio(arg);

            } else if (command.equalsIgnoreCase("nexttrack")) {

                nextTrack(playerId);

            } else if (command.equalsIgnoreCase("prevtrack")) {

                prevTrack(playerId);

            } else if (command.equalsIgnoreCase("playatindex")) {

                // Negative indexes become 0. A non-integer such as "2.0" makes parseInt throw,
                // which the outer catch logs.
                playAtIndex(playerId, Math.max(Integer.parseInt(arg), 0));

            } else if (command.equalsIgnoreCase("setRepeatMode")) {

                setRepeatMode(playerId, arg);

            } else if (command.equalsIgnoreCase("setShuffle")) {

                // Only "true" in any letter case enables shuffle; null or any other text sends
                // false.
                setShuffle(playerId, "true".equalsIgnoreCase(arg));

            } else if (command.equalsIgnoreCase("setPlaybackRate")) {
                // The rate is parsed and passed without any range check.
                setPlaybackRate(playerId, Float.parseFloat(arg));

            } else if (command.equalsIgnoreCase("setSubtitleOffset")) {
                // Long.parseLong rejects fractions, so "1.5" throws and is logged by the outer
                // catch, with no command sent.
                setSubtitleOffset(playerId, Long.parseLong(arg));

            } else if (command.equalsIgnoreCase("incrementSubtitleOffset")) {
                incrementSubtitleOffset(playerId, Long.parseLong(arg));
            }

            if (isPlaybackRemote) {
                activity.setPlayback(false, null);
            }
        } catch (Exception e) {
            // The command name is passed as the format argument. Playback is then switched back,
            // just as after a successful command.
            logger.ErrorException("Error sending command %s to Player", e, command);
            if (isPlaybackRemote) {
                activity.setPlayback(false, null);
            }
        }
    }

    @JavascriptInterface
    public void volumeUp() {
        // A flags value of 0 asks for no volume UI. The call goes straight to the controller, with
        // no null check or try block.
        MediaControllerCompat.getMediaController(activity).adjustVolume(
                AudioManager.ADJUST_RAISE, 0);
    }

    @JavascriptInterface
    public void volumeDown() {
        MediaControllerCompat.getMediaController(activity).adjustVolume(
                AudioManager.ADJUST_LOWER, 0);
    }

    @JavascriptInterface
    public void seekRelative(long offset) {
        logger.Info("MainActivity.seekRelative");

        try {
            // The offset goes out under the offsetMs key with no player id, so the service applies
            // it to whatever it is currently playing.
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "seekRelative");
            intent.putExtra("offsetMs", offset);

            activity.tryStartService(intent);
        } catch (Exception ex) {
            logger.ErrorException("Error in movePlaylistItem", ex);
        }
    }

    @JavascriptInterface
    public void movePlaylistItem(final int oldIndex, final int newIndex) {
        logger.Info("MainActivity.movePlaylistItem");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "movePlaylistItem");
            // Both indexes are sent as given, with no bounds or equality check here.
            intent.putExtra("oldIndex", oldIndex);
            intent.putExtra("newIndex", newIndex);

            activity.tryStartService(intent);
        } catch (Exception ex) {
            logger.ErrorException("Error in movePlaylistItem", ex);
        }
    }

    @JavascriptInterface
    public void removePlaylistItem(final int index) {
        logger.Info("MainActivity.removePlaylistItem");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "removePlaylistItem");
            intent.putExtra("index", index);

            activity.tryStartService(intent);
        } catch (Exception ex) {
            logger.ErrorException("Error in removePlaylistItem", ex);
        }
    }

    @JavascriptInterface
    public void queueItems(final String itemsJson, final boolean playNext) {
        logger.Info("MainActivity.queueItems");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "queueItems");
            intent.putExtra("items", itemsJson);
            // The playNext argument is sent under the queueNext key, so a receiver must read that
            // name, not playNext.
            intent.putExtra("queueNext", playNext);

            activity.tryStartService(intent);
        } catch (Exception ex) {
            logger.ErrorException("Error in queueItems", ex);
        }
    }

    @JavascriptInterface
    public void setAudioStreamIndex(final int index) {
        logger.Info("MainActivity.setAudioStreamIndex");

        try {
            // Like setSubtitleStreamIndex below, it sends only the index with no player id.
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setAudioStreamIndex");
            intent.putExtra("index", index);

            activity.tryStartService(intent);
        } catch (Exception ex) {
            logger.ErrorException("Error in setAudioStreamIndex", ex);
        }
    }

    @JavascriptInterface
    public void setSubtitleStreamIndex(final int index) {
        logger.Info("MainActivity.setSubtitleStreamIndex");

        try {
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "setSubtitleStreamIndex");
            intent.putExtra("index", index);

            activity.tryStartService(intent);
        } catch (Exception ex) {
            logger.ErrorException("Error in setSubtitleStreamIndex", ex);
        }
    }

    @JavascriptInterface
    public boolean destroyVlc(String playerId) {

        logger.Info("MainActivity.destroyPlayer");

        try {
            // Returns false once the intent has been handed to tryStartService, and true only when
            // building or starting it threw.
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "destroyPlayer");
            intent.putExtra("com.zendenex.app.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(intent);

            return false;

        } catch (Exception ex) {
            logger.ErrorException("Error in destroyPlayer", ex);
        }

        return true;
    }

    @JavascriptInterface
    public boolean streamAndSaveEnabled(String serverId) {

        // A new StreamRecord is built on each call, so the answer is looked up again every time
        // for the given server id.
        return new StreamRecord(activity, logger).getStreamRecordEnabled(serverId);
    }

    @JavascriptInterface
    public void setSleepTimer(String mode, String endTime) {

        logger.Info("MainActivity.setSleepTimer %s, %s", mode, endTime);

        try {
            // Mode and end time are sent exactly as received, with no parsing or validation, under
            // namespaced sleep timer keys.
            Intent intent = new Intent(activity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "com.zendenex.app.CMD_SET_SLEEP_TIMER");
            intent.putExtra("com.zendenex.app.EXTRA_SLEEP_TIMER_MODE", mode);
            intent.putExtra("com.zendenex.app.EXTRA_SLEEP_TIMER_END_TIME", endTime);

            activity.tryStartService(intent);

        } catch (Exception ex) {
            logger.ErrorException("Error in setSleepTimer", ex);
        }
    }

    /**
     * "RepeatAll" maps to REPEAT_MODE_ALL and "RepeatOne" to REPEAT_MODE_ONE, in any letter case.
     * Any other string gives REPEAT_MODE_NONE, and a null mode throws.
     */
    public static int repeatModeStringToPlaybackState(String mode) {

        if (mode.equalsIgnoreCase("RepeatAll")) {
            return PlaybackStateCompat.REPEAT_MODE_ALL;

        } else if (mode.equalsIgnoreCase("RepeatOne")) {
            return PlaybackStateCompat.REPEAT_MODE_ONE;

        }

        return PlaybackStateCompat.REPEAT_MODE_NONE;
    }

    /**
     * REPEAT_MODE_GROUP also maps to "RepeatAll", so converting it to a string and back yields
     * REPEAT_MODE_ALL. Unknown values fall through to "RepeatNone".
     */
    public static String playbackStateRepeatModeToString(int playbackState) {
        switch (playbackState) {
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                return "RepeatAll";

            case PlaybackStateCompat.REPEAT_MODE_INVALID:
            case PlaybackStateCompat.REPEAT_MODE_NONE:
                return "RepeatNone";

            case PlaybackStateCompat.REPEAT_MODE_ONE:
                return "RepeatOne";
        }

        return "RepeatNone";
    }
}
