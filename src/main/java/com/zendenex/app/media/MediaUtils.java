package com.zendenex.app.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Codec lookups share one MediaCodecList of REGULAR_CODECS, built once when the class loads.
 */
public class MediaUtils {

    // Shared list of the regular codecs
    private static final MediaCodecList sMCL = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    /**
     * findDecoderForFormat returns null when no listed decoder supports the format.
     */
    public static boolean canDecode(MediaFormat format) {
        String codec = sMCL.findDecoderForFormat(format);
        return codec != null;
    }
    
    /**
     * Check capability (e.g. decoder) existence for MIME types.
     *
     * @return true if a decoder exists for every MIME type
     */
    public static boolean checkDecoder(String... mimeTypes) {
        // With no MIME types the loop never runs, so the result is true.
        return check(hasCodecForMimes(false, mimeTypes), "no decoder found");
    }

    /**
     * Check if an encoder or a decoder (depending on a flag) exists for
     * a set of MIME types.
     * @param  encoder true to check for an encoder, false to check for a decoder
     * @return         true if such codec exists for every MIME type
     */
    private static boolean hasCodecForMimes(boolean encoder, String[] mimeTypes) {
        // Stops at the first MIME type with no match, so a single unsupported type makes the whole
        // result false.
        for (String mimeType: mimeTypes) {
            if(!hasCodecForMime(encoder, mimeType))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Check if an encoder or a decoder (depending on a flag) exists for a MIME type.
     * @param  encoder true to check for an encoder, false to check for a decoder
     * @return         true if such codec exists
     */
    private static boolean hasCodecForMime(boolean encoder, String mimeType) {
        for(MediaCodecInfo info: sMCL.getCodecInfos()) {
            // Encoders and decoders are listed together, so entries of the other kind are skipped.
            if (encoder != info.isEncoder())
            {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (String type: types) {
                // MIME types are compared ignoring case.
                if(type.equalsIgnoreCase(mimeType))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The message is ignored, and the condition is returned unchanged.
     */
    public static boolean check(boolean condition, String message) {
        return condition;
    }

    public static String getPlaybackStateString(int playbackState){
        String status;
        switch (playbackState) {
            case PlaybackStateCompat.STATE_BUFFERING:
                status = "STATE_BUFFERING";
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                status = "STATE_CONNECTING";
                break;
            case PlaybackStateCompat.STATE_ERROR:
                status = "STATE_ERROR";
                break;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                status = "STATE_FAST_FORWARDING";
                break;
            case PlaybackStateCompat.STATE_NONE:
                status = "STATE_NONE";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                status = "STATE_PAUSED";
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                status = "STATE_PLAYING";
                break;
            case PlaybackStateCompat.STATE_REWINDING:
                status = "STATE_REWINDING";
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                status = "STATE_SKIPPING_TO_NEXT";
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                status = "STATE_SKIPPING_TO_PREVIOUS";
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                status = "STATE_SKIPPING_TO_QUEUE_ITEM";
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                status = "STATE_STOPPED";
                break;
            // States not listed above map to an empty string.
            default:
                status = "";
                break;
        }
        return status;
    }
    
}
