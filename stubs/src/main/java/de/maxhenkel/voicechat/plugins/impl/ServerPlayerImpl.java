// Stand-in for Simple Voice Chat's view of a server player (its id).
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.ServerPlayer;
import java.util.UUID;

public record ServerPlayerImpl(UUID getUuid) implements ServerPlayer {
}
