/*
 * Checks HeadRotatorClient.rotate, which takes a selection with an embedded skin and a rotation
 * state and returns a rotated variant whose head faces are rearranged. The first test paints each
 * head and hat face a flat colour keyed to its direction and marks one corner. It then compares
 * the output with where HeadOrientationSummary says the front and top went, and checks that a
 * pixel outside the head stays put. The second test checks the failure wording for a skin that
 * cannot be downloaded and for a head with no texture.
 */
package com.talvolin.reheaded.client.rotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.client.ClientWebTestSupport;
import com.talvolin.reheaded.client.rotator.HeadOrientationSummary.Direction;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.service.WebServicesTestSupport;
import com.talvolin.reheaded.util.RotatedHeadSkinData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(WebServicesTestSupport.class)
class HeadRotatorClientTest {
    // Top-left corner of each head face in the skin, by the direction it faces; the hat is +32 on x.
    private static final Map<Direction, int[]> FACE_RECTS = Map.of(
            Direction.UP, new int[] {8, 0}, Direction.DOWN, new int[] {16, 0},
            Direction.LEFT, new int[] {0, 8}, Direction.FORWARD, new int[] {8, 8},
            Direction.RIGHT, new int[] {16, 8}, Direction.BACKWARD, new int[] {24, 8});
    private static final String HASH = "056c73818ba3373bb545a768e6195e2fa6575532ec8eeb6da26eb7f222bcfa29";

    @Test
    void faceRightMovesEachFaceWhereTheSummarySaysAndKeepsTheRestOfTheSkin() throws Exception {
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (Direction direction : Direction.values()) {
            int[] rect = FACE_RECTS.get(direction);
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    // The colour is the direction's ordinal plus one times a fixed step, so all
                    // six faces differ and none is zero. The hat's step puts a double weight on
                    // green and blue instead of red, so no head face shares a colour with a hat
                    // face: the largest value, 6 times 0x201010, is 0xC06060 and still fits in 24
                    // bits.
                    skin.setRGB(rect[0] + i, rect[1] + j, 0xFF000000 | (direction.ordinal() + 1) * 0x201010);
                    skin.setRGB(32 + rect[0] + i, rect[1] + j, 0xFF000000 | (direction.ordinal() + 1) * 0x102020);
                }
            }
        }
        // A white marker on the front face's top-left pixel (8,8) shows where that corner ends up,
        // and so how the face is turned, not just where its colour went.
        skin.setRGB(8, 8, 0xFFFFFFFF);
        // (20,20) lies in the body area, outside every head and hat face, and must come through
        // unchanged.
        skin.setRGB(20, 20, 0xFF123456);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(skin, "png", png);
        HeadSelectionData source = new HeadSelectionData("5211-barn-cow", "Barn Cow", "5211",
                ClientWebTestSupport.textureValue(HASH), "animals", "", RotatedHeadSkinData.encode(png.toByteArray()));
        HeadRotationState faceRight = new HeadRotationState(HeadRotationState.HorizontalRotation.FACE_RIGHT, null, null);

        // rotate returns a future; rotatedSelection() takes the new selection out of its result.
        HeadSelectionData rotated = new HeadRotatorClient().rotate(source, faceRight).get(10, TimeUnit.SECONDS).rotatedSelection();
        assertTrue(rotated.isRotatedVariant());
        assertEquals("5211-barn-cow_rot_rnn", rotated.internalId());
        assertEquals("Barn Cow (Rotated)", rotated.displayName());
        BufferedImage result = ImageIO.read(new ByteArrayInputStream(RotatedHeadSkinData.decode(rotated.rotatedSkinBase64()).orElseThrow()));

        HeadOrientationSummary.ResolvedOrientation orientation = HeadOrientationSummary.resolve(faceRight);
        assertEquals("Front: right, top: up.", orientation.description());
        int[] facingRect = FACE_RECTS.get(orientation.facing());
        int[] topRect = FACE_RECTS.get(orientation.top());
        // The face, with its top-left marker, now fills the side the summary names; head and hat alike.
        assertEquals(0xFFFFFFFF, result.getRGB(facingRect[0], facingRect[1]));
        // Offsets of +1 step off the white marker to compare plain face colour; (41,9) is the
        // matching hat pixel, 32 to the right.
        assertEquals(skin.getRGB(9, 9), result.getRGB(facingRect[0] + 1, facingRect[1] + 1));
        assertEquals(skin.getRGB(41, 9), result.getRGB(32 + facingRect[0] + 1, facingRect[1] + 1));
        // (9,1) lies in the UP face, so the old top must land on the face the summary names as
        // top.
        assertEquals(skin.getRGB(9, 1), result.getRGB(topRect[0] + 1, topRect[1] + 1));
        // Turning right puts the old right side (LEFT rect, viewer's left) in front and the face's old left behind.
        assertEquals(skin.getRGB(1, 9), result.getRGB(9, 9));
        assertEquals(skin.getRGB(17, 9), result.getRGB(25, 9));
        assertEquals(0xFF123456, result.getRGB(20, 20));
    }

    @Test
    void failuresCarryTheWordingTheScreenMaps() {
        HeadRotatorClient rotator = new HeadRotatorClient();
        HeadRotationState lookDown = new HeadRotationState(null, HeadRotationState.VerticalTilt.LOOK_DOWN, null);
        // The texture wraps a hash the test service has no skin for, and the last argument, the
        // embedded skin, is empty, so rotating needs a download that cannot succeed.
        HeadSelectionData missingSkin = new HeadSelectionData("broken", "Broken", "", ClientWebTestSupport.textureValue("not-a-hash"), "", "", "");
        // A bare player-name selection has an empty texture value, so there is no skin URL to
        // extract.
        HeadSelectionData noTexture = HeadSelectionData.forPlayerUsername("JimmyBob");

        ExecutionException download = assertThrows(ExecutionException.class, () -> rotator.rotate(missingSkin, lookDown).get(10, TimeUnit.SECONDS));
        // Only a fragment of each message is checked, and the full text is shown if it is missing.
        assertTrue(download.getCause().getMessage().contains("download"), download.getCause().getMessage());
        ExecutionException noUrl = assertThrows(ExecutionException.class, () -> rotator.rotate(noTexture, lookDown).get(10, TimeUnit.SECONDS));
        assertTrue(noUrl.getCause().getMessage().contains("usable skin URL"), noUrl.getCause().getMessage());
    }
}
