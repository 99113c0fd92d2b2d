/*
 * Wraps a media source so that every buffer its sample streams read is shifted by a sample time
 * given through a player message, and its event media times are shifted by the same amount in
 * milliseconds. createPeriod wraps each child period in a SampleTimePeriod. That wrapper forwards
 * calls to the child and, on track selection, wraps the child's sample streams in
 * SampleTimeStreams. releasePeriod unwraps the period before handing it back to the child.
 * sampleTimeUs is the single shared state: the message handler writes it, and the streams and the
 * time mapping read it when they are used, so a new value affects later reads and not buffers
 * already returned.
 */
package com.zendenex.app.media.exoplayer;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

/**
 * Moves the sample of an external subtitle source to a sample time. The player sends the time in
 * microseconds as message MSG_SET_SAMPLE_TIME (9999), on its playback thread; sample streams that
 * read after that, and the media times of the source's events, carry it. Positions pass through
 * unchanged, since the source holds a single sample.
 */
public class SampleTimeMediaSource extends WrappingMediaSource implements PlayerMessage.Target {

    /**
     * The type must match the one set on the PlayerMessage. Messages of any other type are
     * ignored.
     */
    public static final int MSG_SET_SAMPLE_TIME = 9999;

    /**
     * Starts at 0, so until a message arrives the samples keep their own times.
     */
    private long sampleTimeUs;

    public SampleTimeMediaSource(MediaSource mediaSource) {
        super(mediaSource);
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message) {
        if (messageType == MSG_SET_SAMPLE_TIME) {
            // The payload must be a non-null Long: null fails on unboxing, and any other type
            // fails the cast.
            sampleTimeUs = (Long) message;
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // The player only ever sees the wrapper, and the child's period stays reachable through
        // its field.
        return new SampleTimePeriod(super.createPeriod(id, allocator, startPositionUs));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // The child only knows its own period, so the wrapper is unwrapped. A period that did not
        // come from createPeriod would fail the cast.
        super.releasePeriod(((SampleTimePeriod) mediaPeriod).period);
    }

    @Override
    protected long getMediaTimeForChildMediaTime(long mediaTimeMs, @Nullable MediaPeriodId mediaPeriodId) {
        // TIME_UNSET is a sentinel and must not be shifted into a real time. Example: with
        // sampleTimeUs at 5,000,000, usToMs gives 5000, so a child event at 200 ms is reported at
        // 5200 ms.
        return mediaTimeMs == C.TIME_UNSET ? mediaTimeMs : mediaTimeMs + Util.usToMs(sampleTimeUs);
    }

    /**
     * Sits between the player and the child period and registers itself as the child's callback,
     * so each callback reports the wrapper the player created and not the child.
     */
    private class SampleTimePeriod implements MediaPeriod, MediaPeriod.Callback {
        private final MediaPeriod period;
        private Callback callback;

        SampleTimePeriod(MediaPeriod period) {
            this.period = period;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            // The callback is stored before preparing the child, which may call onPrepared back at
            // once.
            this.callback = callback;
            period.prepare(this, positionUs);
        }

        @Override
        public void onPrepared(MediaPeriod mediaPeriod) {
            callback.onPrepared(this);
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod source) {
            callback.onContinueLoadingRequested(this);
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            period.maybeThrowPrepareError();
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return period.getTrackGroups();
        }

        // The period gets its own streams back, and each new one is wrapped.
        @Override
        public long selectTracks(@Nullable ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, @Nullable SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
            // The player's array holds the wrappers from earlier selections, but the child expects
            // its own streams. The cast holds because this method only ever puts SampleTimeStreams
            // or null into that array.
            SampleStream[] periodStreams = new SampleStream[streams.length];
            for (int i = 0; i < streams.length; i++) {
                periodStreams[i] = streams[i] == null ? null : ((SampleTimeStream) streams[i]).stream;
            }
            // The child may keep, replace or clear each entry of periodStreams and sets the reset
            // flags itself.
            long result = period.selectTracks(selections, mayRetainStreamFlags, periodStreams, streamResetFlags, positionUs);
            for (int i = 0; i < streams.length; i++) {
                // For example, a stream the child cleared becomes null, a stream it kept keeps its
                // existing wrapper, and a new stream gets a new wrapper, so the player sees a new
                // stream object only when the child's stream changed.
                if (periodStreams[i] == null) {
                    streams[i] = null;
                } else if (streams[i] == null || ((SampleTimeStream) streams[i]).stream != periodStreams[i]) {
                    streams[i] = new SampleTimeStream(periodStreams[i]);
                }
            }
            return result;
        }

        @Override
        public void discardBuffer(long positionUs, boolean toKeyframe) {
            period.discardBuffer(positionUs, toKeyframe);
        }

        @Override
        public long readDiscontinuity() {
            return period.readDiscontinuity();
        }

        @Override
        public long seekToUs(long positionUs) {
            return period.seekToUs(positionUs);
        }

        @Override
        public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
            return period.getAdjustedSeekPositionUs(positionUs, seekParameters);
        }

        @Override
        public long getBufferedPositionUs() {
            return period.getBufferedPositionUs();
        }

        @Override
        public long getNextLoadPositionUs() {
            return period.getNextLoadPositionUs();
        }

        @Override
        public boolean continueLoading(LoadingInfo loadingInfo) {
            return period.continueLoading(loadingInfo);
        }

        @Override
        public boolean isLoading() {
            return period.isLoading();
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
            period.reevaluateBuffer(positionUs);
        }
    }

    /**
     * Reads sampleTimeUs on each read rather than copying it, so it follows the latest message.
     */
    private class SampleTimeStream implements SampleStream {
        private final SampleStream stream;

        SampleTimeStream(SampleStream stream) {
            this.stream = stream;
        }

        @Override
        public boolean isReady() {
            return stream.isReady();
        }

        @Override
        public void maybeThrowError() throws IOException {
            stream.maybeThrowError();
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            int result = stream.readData(formatHolder, buffer, readFlags);
            // Only real sample buffers are shifted, while format reads, nothing-read results and
            // the end-of-stream buffer pass through unchanged. Example: a sample at 0 with
            // sampleTimeUs of 12,000,000 leaves with timeUs 12,000,000.
            if (result == C.RESULT_BUFFER_READ && !buffer.isEndOfStream()) {
                buffer.timeUs += sampleTimeUs;
            }
            return result;
        }

        @Override
        public int skipData(long positionUs) {
            // The skip position is passed through unshifted.
            return stream.skipData(positionUs);
        }
    }
}
