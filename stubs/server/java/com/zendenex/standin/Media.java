/*
 * Part of the stand-in media server (stubs/server, a test stand-in for the real server, which
 * cannot be had here): generated media. Audio streams are a WAV sine tone (8 kHz, 16-bit mono)
 * whose pitch comes from the item id and whose length is the item's run time; video streams are
 * Matroska (written from the public EBML/Matroska format): a V_VP8 video track whose frames are
 * arbitrary bytes (one keyframe a second; nothing here can decode them) and one PCM track a
 * language, each a tone of its own, in clusters of one second listed in the Cues, so seeking
 * works. Images are a square PNG in a colour taken from the item id and image type.
 */
package com.zendenex.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

final class Media {

    static final int RATE = 8000;

    private Media() {
    }

    static int wavSize(int seconds) {
        return 44 + 2 * RATE * seconds;
    }

    static byte[] wav(String seed, int seconds) {
        int samples = RATE * seconds;
        ByteBuffer b = ByteBuffer.allocate(wavSize(seconds)).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + 2 * samples).put(ascii("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
                .putShort((short) 2).putShort((short) 16).put(ascii("data")).putInt(2 * samples);
        return b.put(pcm(hz(seed), 0, samples)).array();
    }

    private static double hz(String seed) {
        return 220 + Math.floorMod(seed.hashCode(), 12) * 40;
    }

    /** Samples from..from+count of a sine tone, 16-bit little-endian. */
    private static byte[] pcm(double hz, int from, int count) {
        ByteBuffer b = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN);
        for (int n = from; n < from + count; n++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * n / RATE) * 8000));
        }
        return b.array();
    }

    /**
     * A Matroska stream: track 1 is the video, track 2 + i the audio in languages[i] (the first is
     * the default), its tone (i + 1) times the item's. Timestamps are in ms (the default scale).
     */
    static byte[] mkv(String seed, int seconds, int width, int height, List<Object> languages) {
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        write(tracks, el(0xAE, uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 1), str(0x86, "V_VP8"), el(0xE0, uint(0xB0, width), uint(0xBA, height))));
        for (int i = 0; i < languages.size(); i++) {
            write(tracks, el(0xAE, uint(0xD7, 2 + i), uint(0x73C5, 2 + i), uint(0x83, 2), str(0x86, "A_PCM/INT/LIT"), str(0x22B59C, (String) languages.get(i)),
                    uint(0x88, i == 0 ? 1 : 0), el(0xE1, flt(0xB5, RATE), uint(0x9F, 1), uint(0x6264, 16))));
        }
        List<byte[]> clusters = new ArrayList<>();
        for (int s = 0; s < seconds; s++) {
            ByteArrayOutputStream cluster = new ByteArrayOutputStream();
            write(cluster, uint(0xE7, s * 1000L), block(1, 0, ascii("frame " + s)));
            for (int q = 0; q < 4; q++) {
                for (int i = 0; i < languages.size(); i++) {
                    write(cluster, block(2 + i, q * 250, pcm(hz(seed) * (i + 1), s * RATE + q * RATE / 4, RATE / 4)));
                }
            }
            clusters.add(el(0x1F43B675, cluster.toByteArray()));
        }
        byte[] head = concat(el(0x1549A966, uint(0x2AD7B1, 1_000_000), flt(0x4489, seconds * 1000.0)), el(0x1654AE6B, tracks.toByteArray()));
        // Cue positions count from the start of the Segment's content; every number here has a
        // fixed width, so the Cues' own length does not depend on them.
        byte[] cues = cues(clusters, 0);
        cues = cues(clusters, head.length + cues.length);
        return concat(el(0x1A45DFA3, str(0x4282, "matroska")), el(0x18538067, head, cues, concat(clusters.toArray(new byte[0][]))));
    }

    private static byte[] cues(List<byte[]> clusters, long position) {
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        for (int s = 0; s < clusters.size(); s++) {
            write(points, el(0xBB, uint(0xB3, s * 1000L), el(0xB7, uint(0xF7, 1), uint(0xF1, position))));
            position += clusters.get(s).length;
        }
        return el(0x1C53BB6B, points.toByteArray());
    }

    /** A SimpleBlock, a keyframe without lacing, at the given ms from its cluster's timestamp. */
    private static byte[] block(int track, int ms, byte[] data) {
        return el(0xA3, new byte[] {(byte) (0x80 | track), (byte) (ms >> 8), (byte) ms, (byte) 0x80}, data);
    }

    /** An EBML element: its id, its size as an 8-byte number and its content. */
    private static byte[] el(int id, byte[]... content) {
        byte[] body = concat(content);
        ByteBuffer b = ByteBuffer.allocate(4 + 8 + body.length);
        for (int shift = 24; shift >= 0; shift -= 8) {
            if (id >>> shift != 0) {
                b.put((byte) (id >>> shift));
            }
        }
        b.putLong(0x01L << 56 | body.length).put(body);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] uint(int id, long value) {
        return el(id, ByteBuffer.allocate(8).putLong(value).array());
    }

    private static byte[] flt(int id, double value) {
        return el(id, ByteBuffer.allocate(8).putDouble(value).array());
    }

    private static byte[] str(int id, String value) {
        return el(id, ascii(value));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, parts);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[]... parts) {
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
    }

    static byte[] png(String seed, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = seed.hashCode() & 0x7f7f7f | 0x404040;
        int light = new Color(rgb).brighter().getRGB();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, y < size / 2 ? rgb : light);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
