/*
 * Stand-in for media3's libFLAC audio renderer (media3-decoder-flac), which no registry serves and
 * whose native decoder is not part of this build. Written from this app's callers; not the
 * library's code.
 */
package androidx.media3.decoder.flac;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

/**
 * An audio renderer that supports no format, since libFLAC is not built into this app. The stock
 * DefaultRenderersFactory finds this class by name and builds it with the constructor below, so it
 * takes its place in the renderer list but is never chosen for a track.
 */
public final class LibflacAudioRenderer
        extends DecoderAudioRenderer<Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException>> {

    private static final String TAG = "LibflacAudioRenderer";

    public LibflacAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        return C.FORMAT_UNSUPPORTED_TYPE;
    }

    @Override
    protected Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> createDecoder(Format format, CryptoConfig cryptoConfig)
            throws DecoderException {
        throw new DecoderException("libFLAC is not available");
    }

    @Override
    protected Format getOutputFormat(Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> decoder) {
        throw new IllegalStateException("libFLAC is not available");
    }
}
