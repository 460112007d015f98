// Stand-in for Minecraft's client movement input (the held movement keys, in a field).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
