// Stand-in for Minecraft's sound engine: the set of sounds playing (no audio device).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoundEngine {
    private final List<SoundInstance> playing = new ArrayList<>();

    public PlayResult play(SoundInstance sound) {
        if (sound.getVolume() <= 0 && !sound.isLooping()) return PlayResult.STARTED_SILENTLY;
        if (!playing.contains(sound)) playing.add(sound);
        return PlayResult.STARTED;
    }

    public void stop(SoundInstance sound) { playing.remove(sound); }
    public void stopAll() { playing.clear(); }
    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
    public List<SoundInstance> playing() { return Collections.unmodifiableList(playing); }

    /** Ticks the self-updating sounds and drops the stopped ones. */
    public void tick() {
        // Non-tickable sounds stay listed until stopped, as nothing here plays audio; the game's
        // engine drops each sound once its playback ends.
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }

    public enum PlayResult {
        STARTED,
        STARTED_SILENTLY,
        NOT_STARTED
    }
}
