// Stand-in for Minecraft's keyboard handler: a key event goes to the open screen, or presses the key mappings bound to it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** action: 0 release, 1 press, 2 repeat. */
    public void keyPress(long handle, int action, KeyEvent event) {
        if (handle != minecraft.getWindow().handle()) return;
        InputConstants.Key key = InputConstants.Type.KEYBOARD.getOrCreate(event.key());
        InputConstants.setKeyDown(event.key(), action != 0);
        var screen = minecraft.gui.screen();
        if (screen != null) {
            if (action != 0) screen.keyPressed(event);
            return;
        }
        if (action == 0) {
            KeyMapping.set(key, false);
        } else {
            KeyMapping.set(key, true);
            if (action == 1) KeyMapping.click(key);
        }
    }
}
