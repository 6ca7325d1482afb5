package com.pelrivo.android.library.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;

/** A GIF's frames, each the whole picture, with their delays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {

    /** 2x1 pixels; each frame: graphic control (flags, delay in 1/100 s), image (left, top, width, height, LZW data) */
    private static final int[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x80, 0, 0, // screen 2x1, global color table of 2
            0xFF, 0, 0, 0, 0, 0xFF, // 0: red, 1: blue
            0x21, 0xF9, 4, 0, 5, 0, 0, 0, // 50 ms
            0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x04, 0x0A, 0, // 2x1 at 0,0: red red
            0x21, 0xF9, 4, 0, 25, 0, 0, 0, // 250 ms
            0x2C, 1, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0, // 1x1 at 1,0: blue
            0x21, 0xF9, 4, 0, 1, 0, 0, 0, // 10 ms: too short, shown for the default 100 ms
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0, // 1x1 at 0,0: blue
            0x3B};

    /** a GIF of 2x1 pixels and 3 frames */
    public static byte[] gif() {
        byte[] bytes = new byte[GIF.length];
        for (int i = 0; i < GIF.length; i++) {
            bytes[i] = (byte) GIF[i];
        }
        return bytes;
    }

    @Test
    public void framesAreLaidOverOneAnotherWithTheirDelays() {
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.read(new ByteArrayInputStream(gif())));
        assertEquals(3, decoder.getFrameCount());
        int[][] shown = new int[3][];
        for (int n = 0; n < 3; n++) {
            shown[n] = new int[] {decoder.getFrame(n).getPixel(0, 0), decoder.getFrame(n).getPixel(1, 0), decoder.getDelay(n)};
        }
        assertArrayEquals(new int[][] {{Color.RED, Color.RED, 50}, {Color.RED, Color.BLUE, 250}, {Color.BLUE, Color.BLUE, 100}},
                shown);
    }
}
