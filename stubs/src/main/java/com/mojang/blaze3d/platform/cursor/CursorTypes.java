// Stand-in for the game's standard cursor shapes.
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType IBEAM = new CursorType("ibeam");
    public static final CursorType NOT_ALLOWED = new CursorType("not_allowed");

    private CursorTypes() {
    }
}
