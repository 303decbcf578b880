// Stand-in for a blaze3d render pipeline: only its name is kept; drawing goes into a BufferedImage.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
