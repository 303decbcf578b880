// Stand-in for the game's GUI drawing context: draws straight into a BufferedImage, honouring pose().
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorType;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);

    /** A piece of text drawn this frame, at its top-left position in window pixels. */
    public record DrawnText(int x, int y, String text, int color) {
    }

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final TextureManager textures;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    /** A widget drawn this frame, with its bounds in window pixels. */
    public record DrawnWidget(AbstractWidget widget, int x, int y, int width, int height) {
    }

    private final List<DrawnText> drawnTexts = new ArrayList<>();
    private final List<DrawnWidget> drawnWidgets = new ArrayList<>();
    private Component tooltip;
    private Font tooltipFont;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(int width, int height, TextureManager textures) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        this.textures = textures;
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setFont(AWT_FONT);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        // Sizes are the image's own pixels with no GUI scale applied, whereas the game reports the
        // window size divided by its GUI scale.
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        applyPose();
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int argbTop, int argbBottom) {
        applyPose();
        int top = Math.min(y0, y1);
        int bottom = Math.max(y0, y1);
        graphics.setPaint(new GradientPaint(0, top, new Color(argbTop, true), 0, bottom, new Color(argbBottom, true)));
        graphics.fillRect(Math.min(x0, x1), top, Math.abs(x1 - x0), bottom - top);
        graphics.setPaint(null);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || text.isEmpty() || (argb >>> 24) == 0) {
            return;
        }
        if (shadow) {
            drawGlyphs(text, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        }
        drawGlyphs(text, x, y, argb);
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        // Recording drawn text is particular to this stub: one entry per call, holding the
        // unshadowed origin mapped through the pose and rounded, never the shadow copy.
        drawnTexts.add(new DrawnText(Math.round(at.x), Math.round(at.y), text, argb));
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        if (text != null) {
            text(font, text.getString(), x, y, argb, shadow);
        }
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        if (text != null) {
            text(font, text.text(), x, y, argb, shadow);
        }
    }

    /** An item is a 16 x 16 placeholder square coloured by its item and data. */
    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        int hue = String.valueOf(stack.getItem()).hashCode() * 31 + stack.getComponents().hashCode();
        int colour = Color.HSBtoRGB((hue & 0xFFFF) / 65535.0F, 0.55F, 0.85F) | 0xFF000000;
        fill(x, y, x + 16, y + 16, 0xFF1A1A1A);
        fill(x + 1, y + 1, x + 15, y + 15, colour);
        fill(x + 4, y + 4, x + 12, y + 12, (colour & 0x00FFFFFF) | 0x80000000);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        this.tooltipFont = font;
        this.tooltip = text;
        this.tooltipX = x;
        this.tooltipY = y;
    }

    /** Sprites of the built-in widgets, drawn as plain bevelled boxes; other ids use a registered texture. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        String path = sprite.getPath();
        // A registered texture is used as one whole image stretched to the box, unlike the game,
        // which takes the sprite from its GUI atlas and may tile or nine-slice it.
        if (textures.getTexture(sprite) != null) {
            blit(pipeline, sprite, x, y, 0.0F, 0.0F, width, height, width, height);
        } else if (path.contains("text_field")) {
            fill(x, y, x + width, y + height, path.contains("highlighted") ? 0xFFFFFFFF : 0xFFA0A0A0);
            fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        } else if (path.contains("button")) {
            boolean disabled = path.contains("disabled");
            boolean highlighted = path.contains("highlighted");
            fill(x, y, x + width, y + height, highlighted ? 0xFFFFFFFF : 0xFF000000);
            fill(x + 1, y + 1, x + width - 1, y + height - 1, disabled ? 0xFF2C2C2C : 0xFF6F6F6F);
            fill(x + 1, y + 1, x + width - 1, y + 2, disabled ? 0xFF3A3A3A : 0xFFA8A8A8);
            fill(x + 1, y + height - 2, x + width - 1, y + height - 1, disabled ? 0xFF222222 : 0xFF4A4A4A);
        } else {
            drawMissing(x, y, width, height);
        }
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** Draws the region (u, v, regionWidth x regionHeight) of a texture laid out as textureWidth x textureHeight, stretched to width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        AbstractTexture registered = textures.getTexture(texture);
        NativeImage pixels = registered == null ? null : registered.getPixels();
        if (pixels == null) {
            drawMissing(x, y, width, height);
            return;
        }
        BufferedImage source = pixels.asBufferedImage();
        float sx = source.getWidth() / (float) textureWidth;
        float sy = source.getHeight() / (float) textureHeight;
        applyPose();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(source, x, y, x + width, y + height,
                Math.round(u * sx), Math.round(v * sy), Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
    }

    /** The selection highlight of a text box. */
    public void textHighlight(int x0, int y0, int x1, int y1, boolean invert) {
        fill(x0, y0, x1, y1, invert ? 0x80FFFFFF : 0x800000FF);
    }

    /** There is no mouse cursor to change in the stand-in. */
    public void requestCursor(CursorType cursor) {
    }

    /** Draws what was deferred to the end of the frame (the tooltip), in window pixels. */
    public void extractDeferredElements() {
        if (tooltip == null) {
            return;
        }
        pose.pushMatrix();
        pose.identity();
        List<FormattedCharSequence> lines = tooltipFont.split(tooltip, 200);
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, tooltipFont.width(line));
        }
        int height = lines.size() * (tooltipFont.lineHeight + 1);
        // The tooltip sits at the given point, pulled left and up to keep 8 px clear of the right
        // and bottom edges; the game's default placement instead offsets it 12 px from the point
        // and moves it to the left of the point when it would overflow the right edge.
        int x = Math.min(tooltipX, guiWidth() - width - 8);
        int y = Math.min(tooltipY, guiHeight() - height - 8);
        fill(x - 3, y - 3, x + width + 3, y + height + 2, 0xF0100010);
        fill(x - 3, y - 3, x + width + 3, y - 2, 0xFF5000FF);
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            text(tooltipFont, line, x, lineY, 0xFFFFFFFF, true);
            lineY += tooltipFont.lineHeight + 1;
        }
        pose.popMatrix();
        tooltip = null;
    }

    public BufferedImage image() {
        return image;
    }

    public List<DrawnText> drawnTexts() {
        return drawnTexts;
    }

    public List<DrawnWidget> drawnWidgets() {
        return drawnWidgets;
    }

    /** Notes where a widget was drawn (through the current pose), for the console's widget list. */
    public void recordWidget(AbstractWidget widget) {
        Vector2f from = pose.transformPosition(widget.getX(), widget.getY(), new Vector2f());
        Vector2f to = pose.transformPosition(widget.getX() + widget.getWidth(), widget.getY() + widget.getHeight(), new Vector2f());
        drawnWidgets.add(new DrawnWidget(widget, Math.round(from.x), Math.round(from.y), Math.round(to.x - from.x), Math.round(to.y - from.y)));
    }

    private void drawGlyphs(String text, int x, int y, int argb) {
        applyPose();
        graphics.setColor(new Color(argb, true));
        int offset = 0;
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int codePoint = text.codePointAt(i);
            // Glyphs come from AWT's sans-serif font, not the game's bitmap font, but each is
            // placed at its Font.advance slot with its baseline 8 px down, so positions agree with
            // Font.width.
            graphics.drawString(new String(Character.toChars(codePoint)), x + offset, y + 8);
            offset += Font.advance(codePoint);
        }
    }

    private void drawMissing(int x, int y, int width, int height) {
        fill(x, y, x + width, y + height, 0xFFF800F8);
        fill(x, y, x + width / 2, y + height / 2, 0xFF000000);
        fill(x + width / 2, y + height / 2, x + width, y + height, 0xFF000000);
    }

    private void applyPose() {
        Matrix3x2f m = pose;
        graphics.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
    }
}
