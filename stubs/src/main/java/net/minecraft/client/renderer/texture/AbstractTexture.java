// Stand-in for a texture the GUI can draw from; the stand-in keeps its pixels in a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public abstract class AbstractTexture implements AutoCloseable {
    /** The pixels drawn when this texture is blitted, or null once closed. */
    public abstract NativeImage getPixels();

    @Override
    public void close() {
    }
}
