// Stand-in for Minecraft's player profile component (a profile known now, or to be looked up).
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class ResolvableProfile {
    /**
     * Keeps only the name and the id as strings, so profile properties such as skin textures are
     * lost on a round trip, unlike Minecraft's codec, which carries them too.
     */
    public static final Codec<ResolvableProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("name", "").forGetter(p -> p.partialProfile.name() == null ? "" : p.partialProfile.name()),
            Codec.STRING.optionalFieldOf("id", "").forGetter(p -> p.partialProfile.id() == null ? "" : p.partialProfile.id().toString())
    ).apply(instance, ResolvableProfile::decoded));
    protected final GameProfile partialProfile;

    protected ResolvableProfile(GameProfile partialProfile) {
        this.partialProfile = partialProfile;
    }

    private static ResolvableProfile decoded(String name, String id) {
        if (id.isEmpty()) return name.isEmpty() ? Static.EMPTY : new Dynamic(name);
        return new Static(new GameProfile(UUID.fromString(id), name));
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new Static(profile);
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new Dynamic(name);
    }

    public GameProfile partialProfile() {
        return partialProfile;
    }

    public Optional<String> name() {
        return Optional.ofNullable(partialProfile.name()).filter(n -> !n.isEmpty());
    }

    public Optional<UUID> id() {
        return Optional.ofNullable(partialProfile.id());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResolvableProfile other && getClass() == other.getClass()
                && java.util.Objects.equals(partialProfile, other.partialProfile);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(partialProfile);
    }

    public static final class Static extends ResolvableProfile {
        public static final Static EMPTY = new Static(new GameProfile(new UUID(0L, 0L), ""));

        public Static(GameProfile profile) {
            super(profile);
        }
    }

    public static final class Dynamic extends ResolvableProfile {
        public Dynamic(String name) {
            super(new GameProfile(new UUID(0L, 0L), name));
        }
    }
}
