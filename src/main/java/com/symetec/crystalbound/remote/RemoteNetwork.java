/*
 * Declares five custom payloads for the remote, each with a hand-written stream codec, plus
 * helpers that send them. The server sends an Offer carrying a token and a list of players, and
 * the client answers with a Choice that echoes the token and names a target. Flash, Field and
 * Sight are one-way updates from the server. register() must run before any of the send helpers.
 * It registers four clientbound codecs and one serverbound codec, and it installs the receiver
 * that hands each Choice to RemoteService.choose. Each codec writes its fields in a fixed order
 * that its decode reads back, so the two must change together.
 */
package com.symetec.crystalbound.remote;

import com.symetec.crystalbound.Crystalbound;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** The Mysterious Remote's payloads: the binding offer and choice, the flash, its visibility, and the ash field. */
public final class RemoteNetwork {
    /**
     * Client and server match payloads by the id inside each Type, so both sides must use the same
     * id for the channel to work.
     */
    public static final CustomPacketPayload.Type<Offer> OFFER =
            new CustomPacketPayload.Type<>(Crystalbound.id("remote_offer_v1"));
    public static final CustomPacketPayload.Type<Choice> CHOICE =
            new CustomPacketPayload.Type<>(Crystalbound.id("remote_choice_v1"));
    public static final CustomPacketPayload.Type<Flash> FLASH =
            new CustomPacketPayload.Type<>(Crystalbound.id("remote_flash_v1"));
    public static final CustomPacketPayload.Type<Field> FIELD =
            new CustomPacketPayload.Type<>(Crystalbound.id("remote_field_v1"));
    public static final CustomPacketPayload.Type<Sight> SIGHT =
            new CustomPacketPayload.Type<>(Crystalbound.id("remote_sight_v1"));

    /**
     * One player the offer lets the client pick; the name travels with a 32-character cap in both
     * directions.
     */
    public record Person(UUID id, String name) {}

    public record Offer(UUID token, List<Person> players) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, Offer> CODEC = new StreamCodec<>() {
            @Override public Offer decode(RegistryFriendlyByteBuf b) {
                UUID token = b.readUUID();
                int count = b.readVarInt();
                // The count is checked before the loop so that a corrupt varint cannot drive a
                // huge or negative read. A count outside 0..1024 throws, which fails decoding of
                // the whole packet.
                if (count < 0 || count > 1024) throw new IllegalArgumentException("Invalid player count");
                List<Person> players = new ArrayList<>();
                // The id is read before the name, matching the encoder. A name longer than 32
                // characters is rejected by readUtf.
                for (int i = 0; i < count; i++) players.add(new Person(b.readUUID(), b.readUtf(32)));
                // List.copyOf hands the record an unmodifiable list that the decoder no longer
                // holds.
                return new Offer(token, List.copyOf(players));
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Offer p) {
                // The 1024 limit is checked only when decoding, so a sender must keep the list at
                // or below it or the receiver rejects the packet.
                b.writeUUID(p.token); b.writeVarInt(p.players.size());
                for (Person person : p.players) { b.writeUUID(person.id); b.writeUtf(person.name, 32); }
            }
        };
        @Override public Type<Offer> type() { return OFFER; }
    }

    public record Choice(UUID token, UUID target) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, Choice> CODEC = new StreamCodec<>() {
            // The token comes first and the target second, the same order that encode writes them.
            @Override public Choice decode(RegistryFriendlyByteBuf b) { return new Choice(b.readUUID(), b.readUUID()); }
            @Override public void encode(RegistryFriendlyByteBuf b, Choice p) { b.writeUUID(p.token); b.writeUUID(p.target); }
        };
        @Override public Type<Choice> type() { return CHOICE; }
    }

    /**
     * Fields go on the wire in declaration order. The dimension string is capped at 256
     * characters, and the centre takes three doubles.
     */
    public record Flash(boolean whiteout, boolean linked, String dimension, Vec3 center, boolean visible,
                        boolean playAudio, int soundDelayMillis) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, Flash> CODEC = new StreamCodec<>() {
            @Override public Flash decode(RegistryFriendlyByteBuf b) {
                // Java evaluates arguments left to right, so these reads run in exactly the order
                // that encode below writes the fields.
                return new Flash(b.readBoolean(), b.readBoolean(), b.readUtf(256), readVec(b), b.readBoolean(),
                        b.readBoolean(), b.readInt());
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Flash p) {
                b.writeBoolean(p.whiteout); b.writeBoolean(p.linked); b.writeUtf(p.dimension, 256);
                writeVec(b, p.center); b.writeBoolean(p.visible); b.writeBoolean(p.playAudio);
                b.writeInt(p.soundDelayMillis);
            }
        };
        @Override public Type<Flash> type() { return FLASH; }
    }

    /**
     * The remaining time is sent as a full long in milliseconds.
     */
    public record Field(String dimension, Vec3 center, long remainingMillis) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, Field> CODEC = new StreamCodec<>() {
            @Override public Field decode(RegistryFriendlyByteBuf b) {
                return new Field(b.readUtf(256), readVec(b), b.readLong());
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Field p) {
                b.writeUtf(p.dimension, 256); writeVec(b, p.center); b.writeLong(p.remainingMillis);
            }
        };
        @Override public Type<Field> type() { return FIELD; }
    }

    /**
     * A single boolean, so the payload is one byte on the wire.
     */
    public record Sight(boolean visible) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, Sight> CODEC = new StreamCodec<>() {
            @Override public Sight decode(RegistryFriendlyByteBuf b) { return new Sight(b.readBoolean()); }
            @Override public void encode(RegistryFriendlyByteBuf b, Sight p) { b.writeBoolean(p.visible); }
        };
        @Override public Type<Sight> type() { return SIGHT; }
    }

    /**
     * Registering a Type with its codec is what lets Fabric encode and decode it. Offer, Flash,
     * Field and Sight go server to client; only Choice goes client to server.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OFFER, Offer.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CHOICE, Choice.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FLASH, Flash.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FIELD, Field.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SIGHT, Sight.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CHOICE, (choice, context) -> {
            var player = context.player();
            // A choice that arrives after its sender has left is dropped, so RemoteService.choose
            // is never called for a disconnected player.
            if (player.hasDisconnected()) return;
            RemoteService.choose(player, choice.token, choice.target);
        });
    }

    /**
     * Sends only when the client has registered the OFFER channel; otherwise the offer is silently
     * skipped.
     */
    public static void offer(ServerPlayer player, Offer offer) {
        if (ServerPlayNetworking.canSend(player, OFFER)) ServerPlayNetworking.send(player, offer);
    }

    /** The flash seen by a player: whited out near the blast, heard after the sound's delay within its radius. */
    public static void flash(ServerPlayer player, boolean linked, Vec3 center, boolean visible) {
        // A client without the FLASH channel gets nothing, and no distances are computed for it.
        if (!ServerPlayNetworking.canSend(player, FLASH)) return;
        // Distances are measured to the middle of the player's bounding box, not to the feet.
        Vec3 at = player.getBoundingBox().getCenter();
        // Whiteout comes from RemoteService.withinNearFlash. Audio plays when the squared distance
        // is at most the squared sound radius, which avoids a square root. The cast to double
        // keeps the product from overflowing int. With a radius of 64 the bound is 4096, so a
        // player 50 blocks away (2500) hears the flash. The dimension sent is that of the
        // receiving player's level.
        ServerPlayNetworking.send(player, new Flash(RemoteService.withinNearFlash(center, at), linked,
                player.level().dimension().identifier().toString(), center, visible,
                center.distanceToSqr(at) <= (double) RemoteService.FLASH_SOUND_RADIUS * RemoteService.FLASH_SOUND_RADIUS,
                RemoteService.soundDelayMillis(center, at)));
    }

    /**
     * The arguments are forwarded unchanged, including the caller's dimension string.
     */
    public static void field(ServerPlayer player, String dimension, Vec3 center, long remainingMillis) {
        if (ServerPlayNetworking.canSend(player, FIELD))
            ServerPlayNetworking.send(player, new Field(dimension, center, remainingMillis));
    }

    public static void sight(ServerPlayer player, boolean visible) {
        if (ServerPlayNetworking.canSend(player, SIGHT)) ServerPlayNetworking.send(player, new Sight(visible));
    }

    /**
     * Reads x, y and z as three doubles (24 bytes), in the same order writeVec writes them.
     */
    private static Vec3 readVec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static void writeVec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
    }

    /**
     * The private constructor prevents instances, since the class holds only static members.
     */
    private RemoteNetwork() {}
}
