/*
 * Robolectric shadows that send media sessions and their controllers through one in-test record
 * per session. When the app creates a session, Manager wraps the session Robolectric would create
 * in a Record. The Record's ISession proxy catches the session's setters, and its
 * ISessionController proxy answers controllers. Controller sends a MediaController's state,
 * metadata, playback info and callback registration back to the framework code, which talks to
 * that controller proxy. Values the session pushes are kept in the Record and passed to every
 * registered controller callback; controller commands become calls on the session's callback; any
 * other call falls through to Robolectric's own session or controller.
 */
package com.zendenex.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.VolumeProvider;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform's media session service, which Robolectric leaves out: a session's state, metadata
 * and volume reach its controllers and their callbacks, and a controller's transport, custom
 * action, volume and media button calls reach the session's callback. Set for every test in
 * robolectric.properties.
 */
public class PlatformMediaSessions {

    /**
     * Every PlaybackInfo built here carries media-usage audio attributes, for local and remote
     * playback alike.
     */
    private static final AudioAttributes MEDIA = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build();

    /**
     * Registered as the shadow of MediaSessionManager, so session creation through the manager
     * lands in createSession below.
     */
    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {
        @RealObject
        private MediaSessionManager manager;

        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
            // The framework's own createSession runs through the reflector's direct call, and its
            // result becomes the Record's fallback; the caller gets the Record's proxy instead.
            return new Record(callback, reflector(ManagerReflector.class, manager).createSession(callback, tag, sessionInfo)).session;
        }
    }

    /**
     * The platform's controller, which asks the session service and registers its callbacks there.
     */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        /**
         * ShadowMediaController would answer from values set on the shadow. Running the
         * framework's method instead makes it ask the session's controller binder, which for a
         * session created here is the Record's proxy.
         */
        @Implementation
        protected PlaybackState getPlaybackState() {
            return reflector(ControllerReflector.class, controller).getPlaybackState();
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            return reflector(ControllerReflector.class, controller).getMetadata();
        }

        @Implementation
        protected MediaController.PlaybackInfo getPlaybackInfo() {
            return reflector(ControllerReflector.class, controller).getPlaybackInfo();
        }

        /**
         * Registration reaches the framework code, which registers its own binder callback with
         * the session through the control proxy; that binder is what later receives tell's events.
         */
        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            reflector(ControllerReflector.class, controller).registerCallback(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            // Unregistering likewise goes through the proxy, which drops the listener whose binder
            // matches.
            reflector(ControllerReflector.class, controller).unregisterCallback(callback);
        }
    }

    /**
     * One session as the service keeps it; what it does not keep goes to Robolectric's own.
     */
    private static class Record {
        /**
         * The callback of the app's MediaSession; controller commands are delivered to it.
         */
        private final ISessionCallback callback;
        /**
         * Robolectric's session, which takes every session call publish does not handle and
         * supplies the controller for unhandled controller calls.
         */
        private final ISession original;
        /**
         * Copy-on-write, so a listener that unregisters while tell is delivering an event does not
         * disturb the loop.
         */
        private final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        /**
         * Local playback's volume is the music stream of this AudioManager.
         */
        private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        /**
         * Latest values from the session's setters, returned to controllers on request; null until
         * the session first sets them.
         */
        private MediaMetadata metadata;
        private PlaybackState state;
        /**
         * remote and the volume fields below hold what setPlaybackToRemote and setCurrentVolume
         * gave; local playback ignores the volume fields.
         */
        private boolean remote;
        private int volumeControl;
        private int maxVolume;
        private int currentVolume;
        private String volumeControlId;
        /**
         * Built in field initializers, which run before the constructor body; the proxies call
         * back into this record only later, once callback and original are set.
         */
        final ISessionController controller = proxy(ISessionController.class, this::control);
        final ISession session = proxy(ISession.class, this::publish);

        Record(ISessionCallback callback, ISession original) {
            this.callback = callback;
            this.original = original;
        }

        /**
         * Handles calls the app's MediaSession makes on its ISession. Each setter stores its value
         * and then tells the listeners, so a controller that asks later reads the same value the
         * callbacks carried.
         */
        private Object publish(Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setMetadata":
                    // The assignment's value, the new metadata, is what the listeners get.
                    tell("onMetadataChanged", metadata = (MediaMetadata) args[0]);
                    return null;
                case "setPlaybackState":
                    tell("onPlaybackStateChanged", state = (PlaybackState) args[0]);
                    return null;
                // Back on local playback, the listeners get a local PlaybackInfo built from the
                // music stream.
                case "setPlaybackToLocal":
                    remote = false;
                    tell("onVolumeInfoChanged", volumeInfo());
                    return null;
                case "setPlaybackToRemote":
                    remote = true;
                    // Argument order as the ISession call passes it: volume control type, maximum
                    // volume, then the control id.
                    volumeControl = (int) args[0];
                    maxVolume = (int) args[1];
                    volumeControlId = (String) args[2];
                    return null;
                // A remote volume change; volumeInfo reports currentVolume only while remote is
                // set.
                case "setCurrentVolume":
                    currentVolume = (int) args[0];
                    tell("onVolumeInfoChanged", volumeInfo());
                    return null;
                default:
                    // Any other session call goes to Robolectric's session unchanged.
                    return method.invoke(original, args);
            }
        }

        /**
         * Handles calls a MediaController makes on the session's controller binder. Queries are
         * answered from the record, callback registration edits listeners, and volume and media
         * button calls go to the session's callback or AudioManager. The rest are matched by name
         * to a session callback method.
         */
        private Object control(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            // These controller calls carry the caller's package first; a call with no arguments
            // has no caller.
            String caller = args == null ? null : String.valueOf(args[0]);
            // The session's callback is told the caller runs as this process.
            int pid = Process.myPid();
            int uid = Process.myUid();
            switch (name) {
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return state;
                case "getVolumeAttributes":
                    return volumeInfo();
                case "registerCallback":
                    // args[0] is the caller's package, and the callback follows it.
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    // Entries are compared by their binder, so removal matches the listener stored
                    // for the same callback.
                    listeners.removeIf(l -> l.asBinder() == ((ISessionControllerCallback) args[0]).asBinder());
                    return null;
                case "sendMediaButton":
                    // The key event reaches the session wrapped in a media button intent, and the
                    // call reports it handled.
                    callback.onMediaButtonFromController(caller, pid, uid, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
                case "setVolumeTo":
                case "adjustVolume":
                    // A remote session's volume provider takes the call; a local one sets the
                    // music stream, which the platform keeps in the system settings.
                    int value = (int) args[2];
                    boolean set = name.equals("setVolumeTo");
                    if (remote && set) {
                        callback.onSetVolumeTo(caller, pid, uid, value);
                    } else if (remote) {
                        callback.onAdjustVolume(caller, pid, uid, value);
                    } else {
                        if (set) {
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                        } else {
                            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                        }
                        // Observers registered on that settings URI hear of the change, as they
                        // would after the platform writes the stored volume.
                        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
                    }
                    return null;
                default:
                    break;
            }
            // Transport calls: pause(package) reaches onPause(package, pid, uid), and so on.
            String target = ("on" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
                    .replace("onSend", "on").replace("onSkipToQueueItem", "onSkipToTrack");
            // Number of controller arguments, package included; zero when the call has none.
            int count = args == null ? 0 : args.length;
            for (Method candidate : ISessionCallback.class.getMethods()) {
                // A callback method takes the caller's arguments plus pid and uid, so a controller
                // call with 2 arguments, the package and one value, matches a same-named callback
                // method of 4 parameters. count > 0 also keeps args[0] in reach.
                if (count > 0 && candidate.getName().equals(target) && candidate.getParameterCount() == count + 2) {
                    Object[] targetArgs = new Object[count + 2];
                    targetArgs[0] = caller;
                    targetArgs[1] = pid;
                    targetArgs[2] = uid;
                    // After package, pid and uid come the rest of the caller's arguments in order;
                    // for count 2, one value is copied from args[1] to targetArgs[3].
                    System.arraycopy(args, 1, targetArgs, 3, count - 1);
                    return candidate.invoke(callback, targetArgs);
                }
            }
            // No callback method matched, so Robolectric's own controller answers.
            return method.invoke(original.getController(), args);
        }

        /**
         * Remote playback reports the values the session gave. Local playback reads the music
         * stream's maximum and current volume at each call, with absolute volume control.
         */
        private MediaController.PlaybackInfo volumeInfo() {
            if (remote) {
                return new MediaController.PlaybackInfo(MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE, volumeControl, maxVolume,
                        currentVolume, MEDIA, volumeControlId);
            }
            return new MediaController.PlaybackInfo(MediaController.PlaybackInfo.PLAYBACK_TYPE_LOCAL, VolumeProvider.VOLUME_CONTROL_ABSOLUTE,
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC), MEDIA, null);
        }

        /**
         * Calls each listener's methods named event with the given arguments, finding them by
         * reflection on the callback interface.
         */
        private void tell(String event, Object... args) throws Exception {
            for (ISessionControllerCallback listener : listeners) {
                for (Method method : ISessionControllerCallback.class.getMethods()) {
                    if (method.getName().equals(event)) {
                        method.invoke(listener, args);
                    }
                }
            }
        }
    }

    /**
     * The proxy implements only type, and every call on it goes to handler.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    @ForType(MediaSessionManager.class)
    interface ManagerReflector {
        @Direct
        ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo);
    }

    /**
     * The same direct access for the MediaController methods that Controller hands back to the
     * framework.
     */
    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        PlaybackState getPlaybackState();

        @Direct
        MediaMetadata getMetadata();

        @Direct
        MediaController.PlaybackInfo getPlaybackInfo();

        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);

        @Direct
        void unregisterCallback(MediaController.Callback callback);
    }
}
