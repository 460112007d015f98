// Stand-in for Minecraft's key event (key code as an SDL scancode, scan code, modifier bits).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int KEY_ESCAPE = 41;

    public boolean hasShiftDown() { return (modifiers & MOD_SHIFT) != 0; }
    public boolean hasControlDown() { return (modifiers & MOD_CONTROL) != 0; }
    public boolean isEscape() { return key == KEY_ESCAPE; }
}
