/*
 * Part of the stand-in media server (stubs/server, a test stand-in for the real server, which
 * cannot be had here): generated media. Streams are a WAV sine tone (8 kHz, 16-bit mono) whose
 * pitch comes from the item id and whose length is the item's run time; images are a square PNG
 * in a colour taken from the item id and image type.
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
        double hz = 220 + Math.floorMod(seed.hashCode(), 12) * 40;
        for (int n = 0; n < samples; n++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * n / RATE) * 8000));
        }
        return b.array();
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
