// Stand-in for a mouse cursor shape the GUI can request.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
}
