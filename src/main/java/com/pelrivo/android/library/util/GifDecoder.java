package com.pelrivo.android.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a GIF and how long each is shown.
 * The platform decodes the pixels: each frame's image data is handed to {@link BitmapFactory} as a GIF of its own.
 * What the platform does not give is read here from the GIF's blocks: each frame's place, its delay and disposal
 * (Graphic Control Extension); the frames are laid over one another as the GIF says, so each frame is the whole picture.
 */
public class GifDecoder {

    private static final String TAG = GifDecoder.class.getSimpleName();

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /** delays below this (ms) are shown for DEFAULT_DELAY, as browsers do (a GIF's delay of 0 means "no delay given") */
    private static final int MIN_DELAY = 20;
    private static final int DEFAULT_DELAY = 100;

    private static final int DISPOSE_TO_BACKGROUND = 2;
    private static final int DISPOSE_TO_PREVIOUS = 3;

    private static class Frame {
        final Bitmap image;
        final int delay;

        Frame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    /** replaced as a whole, so a thread that shows the frames never sees a half read GIF */
    private volatile Frame[] frames = new Frame[0];

    /**
     * Reads the GIF from the stream and closes it.
     *
     * @return 0 if the GIF was read, 1 if it is not a (complete) GIF - the frames read so far are kept -, 2 if the stream
     *         can't be read
     */
    public int read(InputStream is) {
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            is.close();
            data = out.toByteArray();
        } catch (Exception e) {
            Logger.error(TAG, "can't read the gif: " + e.getMessage());
            try {
                is.close();
            } catch (Exception closing) {
                // closed as far as it can be
            }
            return STATUS_OPEN_ERROR;
        }
        List<Frame> decoded = new ArrayList<Frame>();
        int status = decode(data, decoded);
        // Set even on a format error, so frames decoded before the error stay; one volatile write
        // replaces the whole array.
        frames = decoded.toArray(new Frame[decoded.size()]);
        return status;
    }

    public int getFrameCount() {
        return frames.length;
    }

    /**
     * @return the picture of the frame, <code>null</code> if there is no such frame
     */
    public Bitmap getFrame(int n) {
        Frame[] current = frames;
        return n >= 0 && n < current.length ? current[n].image : null;
    }

    /**
     * @return how long the frame is shown in ms, -1 if there is no such frame
     */
    public int getDelay(int n) {
        Frame[] current = frames;
        return n >= 0 && n < current.length ? current[n].delay : -1;
    }

    /**
     * @return the first frame
     */
    public Bitmap getBitmap() {
        return getFrame(0);
    }

    /**
     * The frames are emptied before their bitmaps are recycled, so later getFrame calls give null,
     * not a recycled bitmap.
     */
    public void recycle() {
        Frame[] current = frames;
        frames = new Frame[0];
        for (Frame frame : current) {
            frame.image.recycle();
        }
    }

    private static int decode(byte[] data, List<Frame> frames) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // 13 bytes is the header (6) plus the logical screen descriptor (7); less cannot be a
            // GIF.
            if (data.length < 13 || !"GIF".equals(new String(data, 0, 3, StandardCharsets.US_ASCII))) {
                return STATUS_FORMAT_ERROR;
            }
            in.position(6);
            // Sizes are unsigned 16 bit little endian values, hence the & 0xffff.
            int width = in.getShort() & 0xffff;
            int height = in.getShort() & 0xffff;
            int screenFlags = in.get() & 0xff;
            in.position(13);
            // Size 0 when the screen has no global table; the empty array is then also what is
            // copied into each frame's GIF.
            byte[] globalColorTable = new byte[colorTableSize(screenFlags)];
            in.get(globalColorTable);

            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            byte[] control = null;
            int delay = 0;
            int disposal = 0;
            while (in.hasRemaining()) {
                int block = in.get() & 0xff;
                if (block == 0x21) { // extension
                    int start = in.position() - 1;
                    int label = in.get() & 0xff;
                    if (label == 0xF9) { // graphic control: size, flags, delay (1/100 s), transparent index
                        // The block size byte.
                        in.get();
                        // Bits 2 to 4 of the packed byte; & 7 drops the sign bits of the signed
                        // byte.
                        disposal = (in.get() >> 2) & 7;
                        // Hundredths of a second to ms: 5 gives 50 ms.
                        delay = (in.getShort() & 0xffff) * 10;
                        // The transparent index is not read here; the whole copied control block
                        // hands it to the platform.
                        in.get();
                        skipSubBlocks(in);
                        // The control block is kept from its 0x21 up to its terminator and put in
                        // front of the next image's own GIF.
                        control = new byte[in.position() - start];
                        System.arraycopy(data, start, control, 0, control.length);
                    } else {
                        skipSubBlocks(in);
                    }
                } else if (block == 0x2C) { // image: left, top, width, height, flags, [local color table], image data
                    int start = in.position() - 1;
                    int left = in.getShort() & 0xffff;
                    int top = in.getShort() & 0xffff;
                    int frameWidth = in.getShort() & 0xffff;
                    int frameHeight = in.getShort() & 0xffff;
                    int imageFlags = in.get() & 0xff;
                    // Skips the local color table and the LZW minimum code size byte (the + 1);
                    // the image sub-blocks follow.
                    in.position(in.position() + colorTableSize(imageFlags) + 1);
                    skipSubBlocks(in);

                    Bitmap image = decodeImage(data, frameWidth, frameHeight, screenFlags, globalColorTable, control, start, in.position());
                    if (image == null) {
                        Logger.warn(TAG, "can't decode frame " + frames.size());
                        return STATUS_FORMAT_ERROR;
                    }
                    // Disposal 3 restores the picture as it was before this frame, so it must be
                    // copied before the frame is drawn.
                    Bitmap previous = disposal == DISPOSE_TO_PREVIOUS ? picture.copy(Bitmap.Config.ARGB_8888, false) : null;
                    canvas.drawBitmap(image, left, top, null);
                    image.recycle();
                    // The canvas keeps drawing on picture, so each frame holds its own copy.
                    // Delays below 20 ms become 100 ms.
                    frames.add(new Frame(picture.copy(Bitmap.Config.ARGB_8888, false), delay < MIN_DELAY ? DEFAULT_DELAY : delay));

                    // Disposal 2 clears only the frame's own rectangle to transparent, after the
                    // frame was stored.
                    if (disposal == DISPOSE_TO_BACKGROUND) {
                        canvas.save();
                        canvas.clipRect(left, top, left + frameWidth, top + frameHeight);
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.restore();
                    } else if (previous != null) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        canvas.drawBitmap(previous, 0, 0, null);
                        previous.recycle();
                    }
                    // A graphic control applies to the next image only; later images without one
                    // get delay 0 (shown 100 ms) and no disposal.
                    control = null;
                    delay = 0;
                    disposal = 0;
                } else if (block == 0x3B) { // trailer
                    break;
                } else {
                    Logger.warn(TAG, "unknown gif block " + block);
                    return STATUS_FORMAT_ERROR;
                }
            }
            // Only the working picture is recycled; the frames are copies.
            picture.recycle();
        } catch (RuntimeException e) {
            Logger.warn(TAG, "can't read the gif: " + e);
            return STATUS_FORMAT_ERROR;
        }
        // A GIF without any image is a format error.
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    /**
     * Hands one frame to the platform's decoder as a GIF of its own: header, screen as large as the frame, the global
     * color table, the frame's graphic control (for its transparent color) and its image block placed at 0,0.
     */
    private static Bitmap decodeImage(byte[] data, int width, int height, int screenFlags, byte[] globalColorTable,
                                      byte[] control, int imageStart, int imageEnd) {
        // Exactly the bytes written below (header 13, tables, control, the image block, trailer
        // 1), so capacity is the length decoded.
        ByteBuffer gif = ByteBuffer.allocate(13 + globalColorTable.length + (control == null ? 0 : control.length)
                + (imageEnd - imageStart) + 1).order(ByteOrder.LITTLE_ENDIAN);
        // 89a, since graphic control extensions are a GIF89a feature.
        gif.put("GIF89a".getBytes(StandardCharsets.US_ASCII));
        gif.putShort((short) width).putShort((short) height);
        // Bytes 11 and 12 of the original screen descriptor (background index and aspect byte) are
        // copied unchanged.
        gif.put((byte) screenFlags).put(data[11]).put(data[12]);
        gif.put(globalColorTable);
        if (control != null) {
            gif.put(control);
        }
        gif.put((byte) 0x2C).putShort((short) 0).putShort((short) 0);
        // The first 5 bytes of the image block (separator, left, top) were just written anew at
        // 0,0; the rest is copied as it is.
        gif.put(data, imageStart + 5, imageEnd - imageStart - 5);
        gif.put((byte) 0x3B);
        return BitmapFactory.decodeByteArray(gif.array(), 0, gif.capacity());
    }

    private static int colorTableSize(int flags) {
        // The low 3 bits N give 2^(N+1) colors of 3 bytes: flags 0xF7 give 3 << 8 = 768 bytes.
        return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
    }

    private static void skipSubBlocks(ByteBuffer in) {
        int size;
        // Each sub-block starts with its size byte; a size of 0 ends the chain.
        while ((size = in.get() & 0xff) != 0) {
            in.position(in.position() + size);
        }
    }
}
