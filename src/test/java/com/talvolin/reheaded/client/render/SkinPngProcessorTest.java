/*
 * Checks SkinPngProcessor.normalizeSkinPng. A legacy 64x32 skin becomes a 64x64 PNG whose upper
 * part is kept and whose lower-half left limbs are filled with mirrored copies of the right limbs.
 * Images of other sizes and bytes that are not an image are refused. Test images are built in
 * memory and encoded through the png helper.
 */
package com.talvolin.reheaded.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class SkinPngProcessorTest {
    /**
     * Encodes an image to PNG bytes in memory, so the processor receives the same kind of input as
     * a download.
     */
    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void legacySkinBecomesSixtyFourSquareWithMirroredLimbs() throws IOException {
        BufferedImage legacy = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        // A pixel in the head area, expected at the same spot after conversion.
        legacy.setRGB(9, 9, 0xFF112233);
        // Right leg front (4,20) is copied mirrored into the left leg front (20,52).
        legacy.setRGB(4, 20, 0xFFAA0000);
        // Pixels at x=4 and x=7 are the two ends of a four-wide row, so mirroring into the face
        // that starts at x=20 swaps them: x=7 lands at 20 and x=4 at 23.
        legacy.setRGB(7, 20, 0xFF00AA00);
        // Right arm back (52,20) lands mirrored in the left arm back (44,52).
        legacy.setRGB(52, 20, 0xFF0000BB);
        BufferedImage result = ImageIO.read(new ByteArrayInputStream(SkinPngProcessor.normalizeSkinPng(png(legacy))));
        assertEquals(64, result.getWidth());
        assertEquals(64, result.getHeight());
        assertEquals(0xFF112233, result.getRGB(9, 9));
        assertEquals(0xFF00AA00, result.getRGB(20, 52));
        assertEquals(0xFFAA0000, result.getRGB(23, 52));
        // Worked: the pixel at x=52, at the start of its row, ends up at 44+3=47, the far end of
        // the mirrored row.
        assertEquals(0xFF0000BB, result.getRGB(47, 52));
        // A pixel left transparent in the source comes back as opaque black.
        assertEquals(0xFF000000, result.getRGB(0, 0));
    }

    @Test
    void wrongSizesAndEmptyInputAreRefused() throws IOException {
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> SkinPngProcessor.normalizeSkinPng(png(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB))));
        assertTrue(failure.getMessage().contains("(32x32)"), failure.getMessage());
        // Empty input throws IllegalArgumentException, while three arbitrary bytes that are not an
        // image throw IllegalStateException, so the two cases are told apart by type.
        assertThrows(IllegalArgumentException.class, () -> SkinPngProcessor.normalizeSkinPng(new byte[0]));
        assertThrows(IllegalStateException.class, () -> SkinPngProcessor.normalizeSkinPng(new byte[] {1, 2, 3}));
    }
}
