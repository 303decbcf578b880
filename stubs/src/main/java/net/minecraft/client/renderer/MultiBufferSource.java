// Stand-in for the game's vertex buffer source; the stand-in draws straight into images, so it holds no buffers.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
    }
}
