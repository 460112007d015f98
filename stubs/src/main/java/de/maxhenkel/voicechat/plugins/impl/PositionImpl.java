// Stand-in for Simple Voice Chat's position value.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.Position;

public record PositionImpl(double getX, double getY, double getZ) implements Position {
}
