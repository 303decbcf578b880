// Stand-in for which mouse button was used (0 left, 1 right) and the modifier keys held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
