// Stand-in for Minecraft's client options (the movement key mappings and a few settings, kept in fields).
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

import java.util.EnumMap;
import java.util.Map;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(
            net.minecraft.resources.Identifier.withDefaultNamespace("gameplay"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 225, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 224, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack",
            com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use",
            com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 3, GAMEPLAY);

    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private int renderDistance = 12;
    private int saves;

    public float getFinalSoundSourceVolume(SoundSource source) {
        float master = volumes.getOrDefault(SoundSource.MASTER, 1.0F);
        return source == SoundSource.MASTER ? master : master * volumes.getOrDefault(source, 1.0F);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) { volumes.put(source, volume); }

    public int getEffectiveRenderDistance() { return renderDistance; }
    public void setRenderDistance(int chunks) { this.renderDistance = chunks; }

    /**
     * Only counts the calls and writes nothing, whereas the game writes the options to its options
     * file.
     */
    public void save() { saves++; }
    public int saveCount() { return saves; }
}
