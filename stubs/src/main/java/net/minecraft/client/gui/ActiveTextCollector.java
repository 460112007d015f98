// Stand-in for Minecraft's widget text sink (collects the label texts a widget draws).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public interface ActiveTextCollector {
    void accept(Component text, int x, int y, int color);
}
