// Stand-in for Fabric API's client play networking: receivers kept in a map, sent payloads kept in a list.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final List<CustomPacketPayload> SENT = new ArrayList<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().contains(type.id()))
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name " + type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** The server can receive the payload when a server receiver is registered for its type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Asks the local server receivers, not the channels the connected server declared as
        // Fabric does.
        return ServerPlayNetworking.hasReceiver(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        if (!PayloadTypeRegistry.serverboundPlay().contains(payload.type().id()))
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        // Only queued for takeSent; Fabric writes it to the open connection.
        synchronized (SENT) {
            SENT.add(payload);
        }
    }

    /** Payloads the client sent and the host has not yet taken, in order. */
    public static List<CustomPacketPayload> takeSent() {
        synchronized (SENT) {
            List<CustomPacketPayload> out = new ArrayList<>(SENT);
            SENT.clear();
            return out;
        }
    }

    /** Hands a payload that arrived from the server to the registered receiver; false if none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(Minecraft client, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Ctx(client, client.player, ClientPlayNetworking::send));
        return true;
    }

    private record Ctx(Minecraft client, LocalPlayer player, PacketSender responseSender) implements Context {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
