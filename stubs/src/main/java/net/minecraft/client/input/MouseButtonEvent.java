// Stand-in for Minecraft's mouse button event (position and button, numbered as SDL does: 1 left, 2 middle, 3 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public static final int BUTTON_LEFT = 1;
    public static final int BUTTON_MIDDLE = 2;
    public static final int BUTTON_RIGHT = 3;

    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }

    public boolean hasShiftDown() { return (modifiers & KeyEvent.MOD_SHIFT) != 0; }
    public boolean hasControlDown() { return (modifiers & KeyEvent.MOD_CONTROL) != 0; }
}
