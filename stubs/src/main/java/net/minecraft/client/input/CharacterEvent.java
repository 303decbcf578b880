// Stand-in for one typed character (a code point) and the modifier keys held.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
