// Stand-in for Simple Voice Chat's base packet.
package de.maxhenkel.voicechat.api.packets;

public interface Packet {
}
