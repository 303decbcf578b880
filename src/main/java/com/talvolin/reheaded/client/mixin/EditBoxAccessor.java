/*
 * Mixin applies this interface to EditBox, so any EditBox can be cast to it to read these private
 * fields and call its private applyFormat. Each method carries the reheaded$ prefix so it cannot
 * clash with EditBox's own members.
 */
package com.talvolin.reheaded.client.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reads the private EditBox state the head browser needs to draw a text box itself at screen
 * pixel scale.
 */
@Mixin(EditBox.class)
public interface EditBoxAccessor {
    @Accessor("displayPos")
    int reheaded$getDisplayPos();

    @Accessor("highlightPos")
    int reheaded$getHighlightPos();

    @Accessor("isEditable")
    boolean reheaded$isEditable();

    @Accessor("textColor")
    int reheaded$getTextColor();

    @Accessor("textColorUneditable")
    int reheaded$getTextColorUneditable();

    @Accessor("textShadow")
    boolean reheaded$hasTextShadow();

    @Accessor("focusedTime")
    long reheaded$getFocusedTime();

    @Accessor("maxLength")
    int reheaded$getMaxLength();

    @Accessor("textX")
    int reheaded$getTextX();

    @Accessor("textY")
    int reheaded$getTextY();

    @Accessor("hint")
    @Nullable Component reheaded$getHint();

    @Accessor("suggestion")
    @Nullable String reheaded$getSuggestion();

    @Accessor("invertHighlightedTextColor")
    boolean reheaded$getInvertHighlightedTextColor();

    /**
     * A static field needs a static accessor, and an interface's static method must still have a
     * body to compile.
     */
    @Accessor("SPRITES")
    static WidgetSprites reheaded$getSprites() {
        // Mixin replaces this body when it applies the accessor, so the throw is reached only if
        // the mixin was not applied.
        throw new AssertionError();
    }

    /**
     * Calls EditBox's private applyFormat with the same arguments, so the returned sequence is
     * styled exactly as EditBox itself would style it.
     */
    @Invoker("applyFormat")
    FormattedCharSequence reheaded$applyFormat(String text, int offset);
}
