// Stand-in for the game's FormattedCharSequence: one line of already laid-out text, as Font.split hands it out.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The plain characters of this line. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
