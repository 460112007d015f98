// Stand-in for Minecraft's sound manager (hands sounds to the stand-in engine).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.List;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public SoundEngine.PlayResult play(SoundInstance sound) { return soundEngine.play(sound); }
    public void stop(SoundInstance sound) { soundEngine.stop(sound); }
    public void stop() { soundEngine.stopAll(); }
    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }
    public List<SoundInstance> playing() { return soundEngine.playing(); }
    public void tick(boolean paused) { if (!paused) soundEngine.tick(); }
}
