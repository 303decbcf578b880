package com.talvolin.reheaded.client.rotator;

import com.talvolin.reheaded.client.render.HeadPreviewSkinCache;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.util.RotatedHeadSkinData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Builds rotated variants of a head: a copy of its 64x64 skin whose head and hat faces are
 * re-arranged so the unrotated head model shows the head turned as HeadOrientationSummary
 * describes the state. The rest of the skin is left as it was.
 *
 * <p>Frame as in HeadOrientationSummary: +Z is the face, +Y the top, +X the head's own left (the
 * viewer's right while the face looks at the viewer). Each face rectangle's u (PNG right) and v
 * (PNG down) point along the directions below, which is how the skull model maps the skin.</p>
 */
public final class HeadRotatorClient {
    private static final int MAX_CACHED_RESULTS = 64;
    private static final int HAT_OFFSET_X = 32;
    private static final ExecutorService ROTATE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "reheaded-head-rotator");
        thread.setDaemon(true);
        return thread;
    });
    private static final Face[] FACES = {
        new Face(8, 0, new int[] {0, 1, 0}, new int[] {1, 0, 0}, new int[] {0, 0, 1}),
        new Face(16, 0, new int[] {0, -1, 0}, new int[] {1, 0, 0}, new int[] {0, 0, 1}),
        new Face(0, 8, new int[] {-1, 0, 0}, new int[] {0, 0, 1}, new int[] {0, -1, 0}),
        new Face(8, 8, new int[] {0, 0, 1}, new int[] {1, 0, 0}, new int[] {0, -1, 0}),
        new Face(16, 8, new int[] {1, 0, 0}, new int[] {0, 0, -1}, new int[] {0, -1, 0}),
        new Face(24, 8, new int[] {0, 0, -1}, new int[] {-1, 0, 0}, new int[] {0, -1, 0})
    };

    // The source skins come through the same download and normalizing as the previews.
    private final HeadPreviewSkinCache sourceSkins = new HeadPreviewSkinCache();
    private final Map<String, CompletableFuture<HeadRotationResult>> results = new LinkedHashMap<>(16, 0.75F, true);

    public HeadRotatorClient() {
    }

    // Starts fetching the source skin, so the first rotation need not wait for it.
    public CompletableFuture<HeadSelectionData> warm(HeadSelectionData selection) {
        return sourceSkins.prefetch(selection);
    }

    public void invalidate(HeadSelectionData selection, HeadRotationState state) {
        if (selection == null) {
            return;
        }
        synchronized (results) {
            results.remove(cacheKey(selection, state));
        }
    }

    public CompletableFuture<HeadRotationResult> rotate(HeadSelectionData selection, HeadRotationState state) {
        HeadRotationState safeState = state == null ? HeadRotationState.DEFAULT : state;
        if (selection == null || !selection.usesTextureValue()) {
            return CompletableFuture.failedFuture(new IllegalStateException("That head does not have a usable skin URL."));
        }
        if (safeState.isIdentity()) {
            return CompletableFuture.completedFuture(new HeadRotationResult(selection, selection, safeState));
        }

        String key = cacheKey(selection, safeState);
        CompletableFuture<HeadRotationResult> result;
        synchronized (results) {
            result = results.get(key);
            if (result != null) {
                return result;
            }
            result = sourceSkins.prefetch(selection)
                .thenApplyAsync(source -> new HeadRotationResult(selection, rotatedSelection(source, safeState), safeState), ROTATE_EXECUTOR);
            results.put(key, result);
            if (results.size() > MAX_CACHED_RESULTS) {
                results.remove(results.keySet().iterator().next());
            }
        }
        CompletableFuture<HeadRotationResult> stored = result;
        // A failure is not kept, so the next call tries again.
        result.whenComplete((value, error) -> {
            if (error != null) {
                synchronized (results) {
                    results.remove(key, stored);
                }
            }
        });
        return result;
    }

    private static HeadSelectionData rotatedSelection(HeadSelectionData source, HeadRotationState state) {
        byte[] skinBytes = RotatedHeadSkinData.decode(source.rotatedSkinBase64())
            .orElseThrow(() -> new IllegalStateException("Unable to decode the embedded head skin."));
        byte[] rotated = encodePng(rotateSkin(readSkin(skinBytes), state));
        return new HeadSelectionData(
            source.internalId() + "_rot_" + state.suffix(),
            source.displayName() + " (Rotated)",
            source.visibleCode(),
            source.textureValue(),
            source.categoryId(),
            "",
            RotatedHeadSkinData.encode(rotated),
            source.sourceUrl(),
            source.tagSummary()
        );
    }

    // Embedded skins may come from elsewhere unnormalized, so they go through the same step.
    private static BufferedImage readSkin(byte[] skinBytes) {
        byte[] normalized = HeadPreviewSkinCache.normalizeSkin(skinBytes);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(normalized));
            if (image == null) {
                throw new IOException("No reader for the skin PNG");
            }
            return image;
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to decode the head skin.", exception);
        }
    }

    private static byte[] encodePng(BufferedImage image) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "png", output)) {
                throw new IOException("No PNG writer is available");
            }
            return output.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to encode the rotated head skin.", exception);
        }
    }

    /**
     * Each output face with normal n shows the source face whose normal the rotation takes to n.
     * A texel's centre, doubled to stay in integers, is turned back by the inverse rotation and
     * read from the source face it lands on.
     */
    private static BufferedImage rotateSkin(BufferedImage source, HeadRotationState state) {
        HeadOrientationSummary.ResolvedOrientation orientation = HeadOrientationSummary.resolve(state);
        int[] facing = vector(orientation.facing());
        int[] top = vector(orientation.top());
        // The rotation's columns: where +X, +Y and +Z end up.
        int[][] columns = {cross(top, facing), top, facing};

        BufferedImage rotated = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        rotated.setRGB(0, 0, source.getWidth(), source.getHeight(),
            source.getRGB(0, 0, source.getWidth(), source.getHeight(), null, 0, source.getWidth()), 0, source.getWidth());
        for (Face output : FACES) {
            Face input = faceWithNormal(inverse(columns, output.normal()));
            for (int j = 0; j < 8; j++) {
                for (int i = 0; i < 8; i++) {
                    int[] point = new int[3];
                    for (int axis = 0; axis < 3; axis++) {
                        point[axis] = 8 * output.normal()[axis] + (2 * i - 7) * output.u()[axis] + (2 * j - 7) * output.v()[axis];
                    }
                    int[] sourcePoint = inverse(columns, point);
                    int sourceI = (dot(sourcePoint, input.u()) + 7) / 2;
                    int sourceJ = (dot(sourcePoint, input.v()) + 7) / 2;
                    for (int layerX = 0; layerX <= HAT_OFFSET_X; layerX += HAT_OFFSET_X) {
                        rotated.setRGB(layerX + output.x() + i, output.y() + j,
                            source.getRGB(layerX + input.x() + sourceI, input.y() + sourceJ));
                    }
                }
            }
        }
        return rotated;
    }

    private static String cacheKey(HeadSelectionData selection, HeadRotationState state) {
        HeadRotationState safeState = state == null ? HeadRotationState.DEFAULT : state;
        return selection.internalId() + "\n" + selection.textureValue() + "\n" + safeState.suffix();
    }

    private static Face faceWithNormal(int[] normal) {
        for (Face face : FACES) {
            if (dot(face.normal(), normal) == 1) {
                return face;
            }
        }
        throw new IllegalStateException("No face has the normal " + normal[0] + "," + normal[1] + "," + normal[2]);
    }

    // The inverse of a rotation is its transpose: component k is the dot with column k.
    private static int[] inverse(int[][] columns, int[] vector) {
        return new int[] {dot(columns[0], vector), dot(columns[1], vector), dot(columns[2], vector)};
    }

    private static int[] vector(HeadOrientationSummary.Direction direction) {
        return switch (direction) {
            case FORWARD -> new int[] {0, 0, 1};
            case BACKWARD -> new int[] {0, 0, -1};
            case RIGHT -> new int[] {1, 0, 0};
            case LEFT -> new int[] {-1, 0, 0};
            case UP -> new int[] {0, 1, 0};
            case DOWN -> new int[] {0, -1, 0};
        };
    }

    private static int[] cross(int[] a, int[] b) {
        return new int[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static int dot(int[] a, int[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    // An 8x8 face of the head layer at (x, y); the hat's copy lies 32 pixels to the right.
    private record Face(int x, int y, int[] normal, int[] u, int[] v) {
    }
}
