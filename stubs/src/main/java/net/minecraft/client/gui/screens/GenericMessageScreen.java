// Stand-in for Minecraft's plain message screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) { super(message); }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
