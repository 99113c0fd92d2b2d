/*
 * Each command looks up the current session through the SessionManager and does nothing unless
 * that session is connected, so no session is kept for sending. Volume listening is the one
 * stateful part. startVolumeListener registers a session-manager listener, attaches a
 * Cast.Listener to the current session and reports its volume at once; session start and resume
 * events then move the Cast.Listener to the new session, and stopVolumeListener undoes all of it.
 * The session uses volume fractions from 0 to 1, and every write is clamped into that range.
 */
package com.zendenex.app.chromecast;

import com.zendenex.app.model.logging.ILogger;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.IOException;

/**
 * Talks to the receiver of the current cast session: sends command messages on the app's
 * namespace and reads and sets the receiver's volume. Calls made while no session is connected are
 * dropped. The cast framework expects these calls on the main thread.
 */
public class ChromecastPlaybackController {

    /**
     * Messages are only received by a receiver that listens on this exact namespace string.
     */
    public static final String NAMESPACE = "urn:x-cast:com.zendenex.app.cast";

    /**
     * One step is 5 points out of 100; at 0.98, volumeUp asks for 1.03 and setVolume clamps it to
     * 1.
     */
    private static final double VOLUME_STEP = 0.05;

    private final SessionManager sessionManager;
    private final ILogger logger;

    /**
     * Set by startVolumeListener and cleared by stopVolumeListener, which treats null as not
     * started.
     */
    private VolumeChangedListener volumeChangedListener;
    /**
     * The session, if any, that castListener is attached to; only listenTo changes it.
     */
    private CastSession listenedSession;

    /**
     * Receives the receiver's volume as a fraction from 0 to 1, and its mute state.
     */
    @FunctionalInterface
    public interface VolumeChangedListener {
        void onVolumeChanged(double volume, boolean muted);
    }

    /**
     * The framework calls this when the attached session's volume changes; the current values are
     * read back from listenedSession rather than passed in.
     */
    private final Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            reportVolume(listenedSession);
        }
    };

    /**
     * Moves the volume listener to each session that starts or resumes.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            listenTo(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            listenTo(session);
        }

        // An ending session that is not the one being listened to, for example one already
        // replaced, leaves the listener where it is.
        @Override
        public void onSessionEnded(CastSession session, int error) {
            if (session == listenedSession) {
                listenTo(null);
            }
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    /**
     * Registers nothing; volume callbacks only begin after startVolumeListener.
     */
    public ChromecastPlaybackController(SessionManager sessionManager, ILogger logger) {
        this.sessionManager = sessionManager;
        this.logger = logger;
    }

    /**
     * Failures are only logged, either by the result callback when the send is reported as failed
     * or by the catch when sending throws at once; the caller never hears of either.
     */
    public void sendMessage(ChromecastMessage message) {
        CastSession session = getConnectedSession();
        if (session == null) {
            logger.Warn("ChromecastPlaybackController: no connected cast session, message not sent");
            return;
        }

        try {
            session.sendMessage(NAMESPACE, message.toJson()).setResultCallback(status -> {
                if (!status.isSuccess()) {
                    logger.Error("ChromecastPlaybackController: sending message failed: %s", status.toString());
                }
            });
        } catch (Exception ex) {
            logger.ErrorException("ChromecastPlaybackController: error sending message", ex);
        }
    }

    /**
     * Volume from 0 to 100.
     */
    public void setReceiverVolume(int volume) {
        // Example: 40 becomes 0.4; 150 becomes 1.5 and is clamped to 1.
        setVolume(volume / 100.0);
    }

    public void volumeUp() {
        CastSession session = getConnectedSession();
        if (session != null) {
            // Steps from the volume the session reports, so a change made elsewhere becomes the
            // starting point.
            setVolume(session.getVolume() + VOLUME_STEP);
        }
    }

    public void volumeDown() {
        CastSession session = getConnectedSession();
        if (session != null) {
            setVolume(session.getVolume() - VOLUME_STEP);
        }
    }

    public void startVolumeListener(VolumeChangedListener listener) {
        // Stopping first keeps sessionListener from being added twice and detaches castListener
        // from the old session before the new listener is stored.
        stopVolumeListener();

        volumeChangedListener = listener;
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        // Reports the current volume right away when a session is already connected, since no
        // start event will arrive for it.
        listenTo(sessionManager.getCurrentCastSession());
    }

    public void stopVolumeListener() {
        if (volumeChangedListener == null) {
            return;
        }

        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        listenTo(null);
        volumeChangedListener = null;
    }

    /**
     * Detaching before attaching keeps castListener on at most one session at a time.
     */
    private void listenTo(CastSession session) {
        if (listenedSession != null) {
            listenedSession.removeCastListener(castListener);
        }
        listenedSession = session;
        if (session != null) {
            session.addCastListener(castListener);
            reportVolume(session);
        }
    }

    private void reportVolume(CastSession session) {
        VolumeChangedListener listener = volumeChangedListener;
        // A session that is not connected has no volume to read, so nothing is reported.
        if (listener == null || session == null || !session.isConnected()) {
            return;
        }

        try {
            // getVolume and isMute throw IllegalStateException when the session cannot answer; the
            // exception is logged and no callback is made.
            listener.onVolumeChanged(session.getVolume(), session.isMute());
        } catch (IllegalStateException ex) {
            logger.ErrorException("ChromecastPlaybackController: error reading receiver volume", ex);
        }
    }

    private void setVolume(double volume) {
        CastSession session = getConnectedSession();
        if (session == null) {
            return;
        }

        // Clamped to the range 0 to 1 because the step methods and setReceiverVolume can go past
        // either end.
        volume = Math.max(0, Math.min(1, volume));
        try {
            session.setVolume(volume);
        } catch (IOException | IllegalStateException ex) {
            logger.ErrorException("ChromecastPlaybackController: error setting receiver volume", ex);
        }
    }

    /**
     * A current session may exist while still connecting or after a disconnect; only a connected
     * one is returned.
     */
    private CastSession getConnectedSession() {
        CastSession session = sessionManager.getCurrentCastSession();
        return session != null && session.isConnected() ? session : null;
    }
}
