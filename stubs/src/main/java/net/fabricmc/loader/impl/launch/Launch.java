// Stand-in for Fabric Loader's game launch: each mod on the class path started from its fabric.mod.json.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.plugins.impl.EventBus;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Launch {
    /** The voice chat mod's plugin events, registered by the "voicechat" entrypoints. */
    public static final EventBus VOICECHAT_EVENTS = new EventBus();
    private static boolean started;

    private Launch() {
    }

    /** Calls the "main" entrypoints, then on a client the "client" ones, then hands the "voicechat" ones their events. */
    public static synchronized void start(boolean client) {
        if (started) return;
        started = true;
        List<JsonObject> mods = ModJson.all();
        for (JsonObject mod : mods) FabricLoaderImpl.INSTANCE.addMod(mod.get("id").getAsString());
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null) continue;
            for (String name : ModJson.strings(entrypoints, "main")) create(name, ModInitializer.class).onInitialize();
        }
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null) continue;
            if (client) {
                for (String name : ModJson.strings(entrypoints, "client")) create(name, ClientModInitializer.class).onInitializeClient();
            }
            for (String name : ModJson.strings(entrypoints, "voicechat")) create(name, VoicechatPlugin.class).registerEvents(VOICECHAT_EVENTS);
        }
    }

    private static <T> T create(String name, Class<T> type) {
        try {
            return type.cast(Class.forName(name).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + name, e);
        }
    }
}
