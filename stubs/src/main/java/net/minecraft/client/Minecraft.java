// Stand-in for the Minecraft client: holds its player, level, GUI (screen slot), options, key handling and its own tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import java.util.ArrayDeque;
import java.util.Queue;

public class Minecraft {
    private static Minecraft instance;

    private final Window window = new Window(1L);

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer(new Camera(), window.getWidth(), window.getHeight());
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public int missTime;
    private int rightClickDelay;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread clientThread = Thread.currentThread();
    private DeltaTracker deltaTracker = DeltaTracker.ONE;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean paused;
    private boolean windowActive = true;

    public Minecraft() {
        instance = this;
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public void setDeltaTracker(DeltaTracker tracker) { this.deltaTracker = tracker; }

    public ClientPacketListener getConnection() { return connection; }
    /** Joining a server: the connection, and the game mode made with it as the login does. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
        if (connection != null && gameMode == null) gameMode = new MultiPlayerGameMode(this);
    }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isWindowActive() { return windowActive; }
    public void setWindowActive(boolean active) { this.windowActive = active; }

    public boolean isSameThread() { return Thread.currentThread() == clientThread; }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }

    /** One client tick: queued tasks, the screen's tick, the crosshair pick, then the level's entities; Fabric's client tick events around it. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        if (rightClickDelay > 0) rightClickDelay--;
        if (missTime > 0) missTime--;
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        gui.tick();
        if (level != null && !paused) {
            pick(1.0F);
            ClientTickEvents.START_LEVEL_TICK.invoker().onStartTick(level);
            level.tickEntities();
            particleEngine.tick();
        }
        // The camera is placed once per tick at the full-tick position, whereas the game sets it
        // up every rendered frame with that frame's partial tick.
        gameRenderer.mainCamera().setup(getCameraEntity(), 1.0F);
        soundManager.tick(paused);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Finds what the crosshair points at, from the player's view. */
    public void pick(float partialTick) {
        Entity camera = getCameraEntity();
        if (player == null || camera == null || level == null) return;
        hitResult = player.raycastHitResult(partialTick, camera);
        crosshairPickEntity = hitResult instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
    }
}
