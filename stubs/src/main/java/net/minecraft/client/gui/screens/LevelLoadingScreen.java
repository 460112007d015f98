// Stand-in for Minecraft's level loading screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() { super(Component.translatable("connect.joining")); }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
