// Stand-in for a key press: GLFW key code (256 Escape, 257 Enter, 259 Backspace, ...), scancode, modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
