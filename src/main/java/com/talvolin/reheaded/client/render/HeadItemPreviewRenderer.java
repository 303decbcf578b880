package com.talvolin.reheaded.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.util.RotatedHeadSkinData;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Draws a head stack from the skin PNG embedded in its profile: the front face with the hat layer
 * over it, filling fillRatio of the box. The faces are blitted through the GUI graphics, so they
 * follow its pose. Stacks without an embedded skin are left to the caller's item rendering.
 */
public final class HeadItemPreviewRenderer {
    private static final float DEFAULT_FILL_RATIO = 0.66F;
    private static final int SKIN_SIZE = 64;
    private static final int FACE_SIZE = 8;

    private final float fillRatio;
    private final Map<String, Identifier> registeredTextures = new HashMap<>();
    private final Set<String> unreadableSkins = new HashSet<>();

    public HeadItemPreviewRenderer(MultiBufferSource.BufferSource bufferSource) {
        this(PreviewSlot.PRIMARY, DEFAULT_FILL_RATIO, bufferSource);
    }

    /**
     * Blitting needs no offscreen target, so the slot and buffer source are not kept.
     */
    public HeadItemPreviewRenderer(PreviewSlot slot, float fillRatio, MultiBufferSource.BufferSource bufferSource) {
        this.fillRatio = fillRatio;
    }

    /**
     * Returns false, drawing nothing, when the stack carries no readable embedded skin.
     */
    public boolean render(GuiGraphicsExtractor guiGraphics, ItemStack stack, int x, int y, int size) {
        Identifier texture = skinTexture(stack);
        if (texture == null) {
            return false;
        }

        // The hat layer sits half a skin pixel outside the head on each side, so the face is 8/9
        // of the hat's size and centered under it.
        int hatSize = Math.max(1, Math.round(size * this.fillRatio));
        int faceSize = Math.max(1, Math.round(hatSize * 8.0F / 9.0F));
        int hatX = x + (size - hatSize) / 2;
        int hatY = y + (size - hatSize) / 2;
        int faceX = x + (size - faceSize) / 2;
        int faceY = y + (size - faceSize) / 2;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, faceX, faceY, 8.0F, 8.0F, faceSize, faceSize,
                FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, hatX, hatY, 40.0F, 8.0F, hatSize, hatSize,
                FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
        return true;
    }

    /**
     * Releases every texture this renderer registered.
     */
    public void close() {
        for (Identifier texture : this.registeredTextures.values()) {
            Minecraft.getInstance().getTextureManager().release(texture);
        }
        this.registeredTextures.clear();
        this.unreadableSkins.clear();
    }

    /**
     * The texture is registered once per skin key; a skin that cannot be read is remembered so it
     * is not decoded again every frame.
     */
    private Identifier skinTexture(ItemStack stack) {
        ResolvableProfile profile = stack.get(DataComponents.PROFILE);
        GameProfile gameProfile = profile == null ? null : profile.partialProfile();
        Optional<String> skinData = RotatedHeadSkinData.propertyValue(gameProfile, RotatedHeadSkinData.PROFILE_SKIN_PROPERTY);
        if (skinData.isEmpty()) {
            return null;
        }

        String key = RotatedHeadSkinData.propertyValue(gameProfile, RotatedHeadSkinData.PROFILE_KEY_PROPERTY)
                .orElseGet(() -> RotatedHeadSkinData.key(skinData.get()));
        Identifier texture = this.registeredTextures.get(key);
        if (texture != null || this.unreadableSkins.contains(key)) {
            return texture;
        }

        try {
            byte[] skinPng = RotatedHeadSkinData.decode(skinData.get())
                    .orElseThrow(() -> new IOException("Embedded skin is not valid base64"));
            NativeImage image = NativeImage.read(SkinPngProcessor.normalizeSkinPng(skinPng));
            texture = RotatedHeadSkinData.textureId(key);
            Identifier textureId = texture;
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(textureId::toString, image));
        } catch (IOException | RuntimeException exception) {
            ReheadedMod.LOGGER.warn("Could not read the embedded head skin {}", key, exception);
            this.unreadableSkins.add(key);
            return null;
        }
        this.registeredTextures.put(key, texture);
        return texture;
    }

    public enum PreviewSlot {
        PRIMARY,
        RESULT
    }
}
