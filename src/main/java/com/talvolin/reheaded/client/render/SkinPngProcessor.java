/*
 * Turns a decoded skin PNG of 64x64 or 64x32 pixels into a 64x64 ARGB image and returns it as new
 * PNG bytes. In a legacy 64x32 image the lower half is filled with mirrored copies of regions from
 * rows 16–31. Fixed areas are then forced opaque, and in legacy images the block from x 32 to 64,
 * y 0 to 32 is made transparent when none of its pixels is below half alpha. Each private helper
 * walks a rectangle pixel by pixel with getRGB and setRGB, given either exclusive end coordinates
 * or a width and height.
 */
package com.talvolin.reheaded.client.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class SkinPngProcessor {
    private static final int SKIN_WIDTH = 64;
    private static final int SKIN_HEIGHT = 64;
    private static final int LEGACY_SKIN_HEIGHT = 32;

    private SkinPngProcessor() {
    }

    /**
     * Null or empty input throws IllegalArgumentException, and a wrong size throws
     * IllegalStateException directly. Decode and encode failures are raised as IOException and
     * rethrown wrapped in IllegalStateException.
     */
    public static byte[] normalizeSkinPng(byte[] pngBytes) {
        if (pngBytes == null || pngBytes.length == 0) {
            throw new IllegalArgumentException("Skin PNG bytes must not be empty");
        }

        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(pngBytes));
            if (source == null) {
                throw new IOException("Unable to decode the skin PNG");
            }

            int width = source.getWidth();
            int height = source.getHeight();
            if (width != SKIN_WIDTH || (height != LEGACY_SKIN_HEIGHT && height != SKIN_HEIGHT)) {
                throw new IllegalStateException("Discarding incorrectly sized (" + width + "x" + height + ") skin texture");
            }

            // Only the height can tell the two formats apart, because the check above already
            // forces the width to 64.
            boolean legacySkin = height == LEGACY_SKIN_HEIGHT;
            BufferedImage normalized = new BufferedImage(SKIN_WIDTH, SKIN_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            // Copies the whole source to the same position; a legacy source has no rows 32–63 to
            // copy.
            copyRect(source, 0, 0, normalized, 0, 0, SKIN_WIDTH, height, false, false);

            if (legacySkin) {
                // Sets rows 32–63 to 0, fully transparent black, before the mirrored copies land
                // there.
                fillRect(normalized, 0, LEGACY_SKIN_HEIGHT, SKIN_WIDTH, LEGACY_SKIN_HEIGHT, 0);
                // Each of these copies reads from rows 16–31 and writes, mirrored horizontally, to
                // rows 48–63 of the same image, so no copy reads a pixel an earlier copy wrote.
                // Example: source (4,16) plus offset (16,32) lands at (20,48).
                copyRect(normalized, 4, 16, normalized, 16, 32, 4, 4, true, false);
                copyRect(normalized, 8, 16, normalized, 16, 32, 4, 4, true, false);
                copyRect(normalized, 0, 20, normalized, 24, 32, 4, 12, true, false);
                copyRect(normalized, 4, 20, normalized, 16, 32, 4, 12, true, false);
                copyRect(normalized, 8, 20, normalized, 8, 32, 4, 12, true, false);
                copyRect(normalized, 12, 20, normalized, 16, 32, 4, 12, true, false);
                // A negative offset moves the copy left: source x 44 with offset -8 lands at x 36,
                // so these six copies fill x 32–47 while the six above fill x 16–31.
                copyRect(normalized, 44, 16, normalized, -8, 32, 4, 4, true, false);
                copyRect(normalized, 48, 16, normalized, -8, 32, 4, 4, true, false);
                copyRect(normalized, 40, 20, normalized, 0, 32, 4, 12, true, false);
                copyRect(normalized, 44, 20, normalized, -8, 32, 4, 12, true, false);
                copyRect(normalized, 48, 20, normalized, -16, 32, 4, 12, true, false);
                copyRect(normalized, 52, 20, normalized, -8, 32, 4, 12, true, false);
            }

            // Ranges are start-inclusive and end-exclusive, so this sets full alpha on every pixel
            // in x 0–31, y 0–15 and keeps its color.
            setNoAlpha(normalized, 0, 0, 32, 16);
            if (legacySkin) {
                // The check looks at y 0–31, but the pass on the next line sets alpha back to
                // opaque for y 16–31, so only x 32–63, y 0–15 can stay transparent; colors survive
                // because only the alpha byte is cleared.
                doNotchTransparencyHack(normalized, 32, 0, 64, 32);
            }
            setNoAlpha(normalized, 0, 16, 64, 32);
            setNoAlpha(normalized, 16, 48, 48, 64);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer handles the format, and that is turned
            // into an IOException here.
            if (!ImageIO.write(normalized, "png", outputStream)) {
                throw new IOException("Unable to encode the normalized skin PNG");
            }

            return outputStream.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to normalize the selected head skin", exception);
        }
    }

    private static void fillRect(BufferedImage image, int x, int y, int width, int height, int argb) {
        for (int py = y; py < y + height; py++) {
            for (int px = x; px < x + width; px++) {
                image.setRGB(px, py, argb);
            }
        }
    }

    // The target position is the source position shifted by (offsetX, offsetY); flips mirror within the target rect.
    private static void copyRect(
            BufferedImage source,
            int sourceX,
            int sourceY,
            BufferedImage target,
            int offsetX,
            int offsetY,
            int width,
            int height,
            boolean flipX,
            boolean flipY
    ) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Mirroring changes only where a pixel lands, never which source pixel is read:
                // with width 4 and flipX, source column 0 goes to target column 3.
                int targetOffsetX = flipX ? width - 1 - x : x;
                int targetOffsetY = flipY ? height - 1 - y : y;
                target.setRGB(sourceX + offsetX + targetOffsetX, sourceY + offsetY + targetOffsetY,
                        source.getRGB(sourceX + x, sourceY + y));
            }
        }
    }

    private static void setNoAlpha(BufferedImage image, int startX, int startY, int endX, int endY) {
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                image.setRGB(x, y, image.getRGB(x, y) | 0xFF000000);
            }
        }
    }

    /**
     * The first pass returns at the first pixel with alpha below 128 and leaves the image
     * unchanged. Only when every pixel has alpha 128 or more does the second pass clear the alpha
     * byte of all of them and keep the RGB bits.
     */
    private static void doNotchTransparencyHack(BufferedImage image, int startX, int startY, int endX, int endY) {
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                int pixel = image.getRGB(x, y);
                // The unsigned shift brings in zeros and the mask keeps one byte, so alpha is in
                // the range 0–255.
                int alpha = pixel >>> 24 & 0xFF;
                if (alpha < 128) {
                    return;
                }
            }
        }

        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                image.setRGB(x, y, image.getRGB(x, y) & 0x00FFFFFF);
            }
        }
    }
}
