// Stand-in host (the game's part): loads the mod, runs an integrated server on a world folder and an in-process client
// with the mod's channels, ticks both at 20 per second and plays typed lines, printing what the player sees.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelStorage;

import io.netty.buffer.Unpooled;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;

import org.joml.Vector3d;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;

public final class Host {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    // The game itself (client, loaded mods) exists once per process; worlds come and go.
    private static Minecraft mc;
    private static List<RegisterGuiLayersEvent.Entry> hudLayers;
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static Host active;

    private final PrintStream out;
    private MinecraftServer server;
    private ClientPacketListener connection;
    private CommandDispatcher<CommandSourceStack> clientCommands;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private Session current;
    /** Per level, the chunks that have unloaded builds filed under them (loaded back once a chunk is held). */
    private final Map<ServerLevel, Set<ChunkPos>> stored = new HashMap<>();
    private final Map<ServerPlayer, ResourceKey<Level>> dimensions = new HashMap<>();
    /** Per player, the look the server had after the last sync: one that differs since was set by the server. */
    private final Map<ServerPlayer, float[]> looks = new HashMap<>();
    private final List<Runnable> releases = new ArrayList<>();
    private final Set<String> reported = new HashSet<>();
    private final Camera camera = new Camera();
    private List<String> lastHud = List.of();
    private Screen lastScreen;
    private boolean running;

    private record Session(ServerPlayer server, LocalPlayer client) {
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(Path.of(""), System.out);
        host.start(Path.of(args.length > 0 ? args[0] : "run/world"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (host.running) {
            long wait = next - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : null;
            if (line != null) {
                host.handle(line);
            } else if (System.nanoTime() >= next) {
                host.tick();
                next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            }
        }
    }

    /** Loads the game and the mod (once per process, with {@code gameDir} as the game folder). */
    public Host(Path gameDir, PrintStream out) throws Exception {
        this.out = out;
        synchronized (Host.class) {
            if (mc == null) loadGame(gameDir);
        }
    }

    private void loadGame(Path gameDir) throws Exception {
        Minecraft minecraft = new Minecraft(WIDTH, HEIGHT);
        long handle = 0;
        try {
            if (GLFW.glfwInit()) {
                GLFW.glfwDefaultWindowHints();
                GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
                GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
                handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Sable Cleanup host", 0, 0);
            }
        } catch (Throwable e) {
            handle = 0;
        }
        minecraft.getWindow().setWindow(handle);
        if (handle == 0) out.println("[host] no display: no window (handle 0), so dropping files won't work");
        minecraft.gameMode = new MultiPlayerGameMode();
        minecraft.gameMode.setCanHurtPlayer(false);
        List<ModContainer> mods = Loader.load(gameDir, out);
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        for (ModContainer mod : mods) {
            mod.getEventBus().post(keys);
            mod.getEventBus().post(layers);
            mod.getEventBus().post(reload);
        }
        KEYS.addAll(List.of(minecraft.options.keyUse, minecraft.options.keyAttack, minecraft.options.keyShift, minecraft.options.keySprint));
        KEYS.addAll(keys.getKeyMappings());
        hudLayers = layers.getLayers();
        // Reload listeners run once, when the game is loaded. Nothing runs them again later, as a
        // resource reload would in the game.
        for (ResourceManagerReloadListener l : reload.getListeners()) l.onResourceManagerReload(minecraft.getResourceManager());
        PacketDistributor.setSender(new PacketDistributor.Sender() {
            @Override
            public void sendToServer(CustomPacketPayload payload) {
                if (active != null) active.toServer(payload);
            }

            @Override
            public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
                if (active != null) active.toClient(player, payload);
            }
        });
        mc = minecraft;
    }

    // ------------------------------------------------------------------ the world

    public void start(Path world) {
        world = world.toAbsolutePath().normalize();
        server = new MinecraftServer(world);
        ServerLifecycleHooks.setCurrentServer(server);
        server.setConsoleListener(m -> out.println("[console] " + m.getString()));
        Util.setFileOpener(file -> out.println("[host] open " + file));
        ModConfig.loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        for (ServerLevel level : server.getAllLevels()) {
            stored.put(level, storedChunks(level));
            post(new LevelEvent.Load(level));
        }
        PermissionAPI.initializePermissionAPI();
        active = this;
        mc.setSingleplayerServer(true);
        Set<ResourceLocation> channels = channels();
        connection = new ClientPacketListener(channels::contains);
        mc.setConnection(connection);
        clientCommands = new CommandDispatcher<>();
        running = true;
        out.println("[host] world " + world + " open");
        login("Dev", true);
        post(new RegisterClientCommandsEvent(clientCommands));
    }

    public void stop() {
        if (!running) return;
        mc.runTasks();
        mc.setScreen(null);
        post(new ClientPlayerNetworkEvent.LoggingOut());
        if (mc.level != null) post(new LevelEvent.Unload(mc.level));
        mc.player = null;
        mc.level = null;
        mc.setConnection(null);
        post(new ServerStoppingEvent(server));
        for (Session s : sessions.values()) {
            post(new PlayerEvent.PlayerLoggedOutEvent(s.server()));
            server.getPlayerList().remove(s.server());
        }
        for (ServerLevel level : server.getAllLevels()) {
            post(new LevelEvent.Save(level));
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (SubLevel s : container.getAllSubLevels()) if (!s.isRemoved()) container.unload((ServerSubLevel) s);
            container.getHoldingChunkMap().saveAll();
        }
        server.saveEverything();
        for (ServerLevel level : server.getAllLevels()) post(new LevelEvent.Unload(level));
        ModConfig.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
        active = null;
        sessions.clear();
        stored.clear();
        dimensions.clear();
        looks.clear();
        current = null;
        running = false;
        screenChanged();
        out.println("[host] stopped");
    }

    private void save() {
        for (ServerLevel level : server.getAllLevels()) {
            post(new LevelEvent.Save(level));
            SubLevelContainer.<ServerSubLevelContainer>getContainer(level).getHoldingChunkMap().saveAll();
        }
        server.saveEverything();
    }

    private static Set<ResourceLocation> channels() {
        Set<ResourceLocation> ids = new HashSet<>();
        for (PayloadRegistrar.Registration<?> r : PayloadRegistrar.registrations()) ids.add(r.type().id());
        return ids;
    }

    /** Chunks with builds in the level's sub-level storage (found by reading its region files). */
    private static Set<ChunkPos> storedChunks(ServerLevel level) {
        SubLevelStorage storage = SubLevelContainer.<ServerSubLevelContainer>getContainer(level).getHoldingChunkMap().getStorage();
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        if (!Files.isDirectory(storage.getFolder())) return chunks;
        Pattern region = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.slvlr");
        try (Stream<Path> files = Files.list(storage.getFolder())) {
            for (Path f : files.toList()) {
                Matcher m = region.matcher(f.getFileName().toString());
                if (!m.matches()) continue;
                int rx = Integer.parseInt(m.group(1)) * 32, rz = Integer.parseInt(m.group(2)) * 32;
                for (int x = rx; x < rx + 32; x++) {
                    for (int z = rz; z < rz + 32; z++) {
                        if (storage.attemptLoadHoldingChunk(new ChunkPos(x, z)) != null) chunks.add(new ChunkPos(x, z));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read sub-level storage " + storage.getFolder(), e);
        }
        return chunks;
    }

    // ------------------------------------------------------------------ players

    private void login(String name, boolean op) {
        if (!name.matches("\\w{1,16}")) {
            out.println("[host] bad player name: " + name);
            return;
        }
        if (sessions.containsKey(name.toLowerCase(Locale.ROOT))) {
            out.println("[host] " + name + " is already logged in");
            return;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        player.connection.setChannels(channels());
        player.setMessageListener((message, overlay) -> chat(player, message.copy(), overlay));
        if (op) server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(player);
        dimensions.put(player, player.level().dimension());
        connection.addPlayer(profile);
        LocalPlayer local = new LocalPlayer(clientLevel(player.level().dimension()), profile, connection);
        local.setMessageListener((message, overlay) -> out.println((overlay ? "[action bar] " : "[chat] ") + message.getString()));
        Session session = new Session(player, local);
        sessions.put(name.toLowerCase(Locale.ROOT), session);
        switchTo(session);
        post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void switchTo(Session session) {
        if (mc.screen != null) mc.setScreen(null);
        current = session;
        // All sessions share the one client: switching only swaps mc.player and, through
        // syncPlayer, the client level. In the game, each player runs a client of their own.
        mc.player = session.client();
        syncPlayer();
        screenChanged();
        out.println("[host] you are " + session.server().getGameProfile().getName());
    }

    /** The client's level for the dimension, made (and loaded) when the player enters another one. */
    private ClientLevel clientLevel(ResourceKey<Level> dimension) {
        if (mc.level == null || mc.level.dimension() != dimension) {
            if (mc.level != null) post(new LevelEvent.Unload(mc.level));
            mc.level = new ClientLevel(dimension, server.getLevel(dimension));
            post(new LevelEvent.Load(mc.level));
        }
        return mc.level;
    }

    /** The client player follows its server player (teleports, dimension changes); its own look goes to the server. */
    private void syncPlayer() {
        ServerPlayer sp = current.server();
        LocalPlayer lp = current.client();
        ClientLevel level = clientLevel(sp.level().dimension());
        if (lp.level() != level) {
            if (lp.level() != null) lp.level().removeEntity(lp);
            level.addFreshEntity(lp);
        } else if (!level.getAllEntities().contains(lp)) {
            level.addFreshEntity(lp);
        }
        // In the game, the client moves its own player and reports that movement to the server.
        // Here, the client position is copied from the server player on every client tick, so the
        // player moves only through server-side changes such as teleports.
        lp.setPos(sp.getX(), sp.getY(), sp.getZ());
        float[] synced = looks.get(sp);
        // Rotation goes the other way unless the server changed it. For example, if the last sync
        // stored yaw 90 and the look command then sets the client to 45, the server still reads 90
        // on the next sync, so the server gets 45. If a teleport had set the server to 180
        // instead, the client would take 180.
        if (synced != null && synced[0] == sp.getYRot() && synced[1] == sp.getXRot()) {
            sp.setYRot(lp.getYRot());
            sp.setXRot(lp.getXRot());
        } else {
            lp.setYRot(sp.getYRot());
            lp.setXRot(sp.getXRot());
        }
        looks.put(sp, new float[] {sp.getYRot(), sp.getXRot()});
        lp.setShiftKeyDown(sp.isShiftKeyDown());
        lp.getInventory().selected = sp.getInventory().selected;
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
            if (changed(lp.getInventory().getItem(i), sp.getInventory().getItem(i))) lp.getInventory().setItem(i, sp.getInventory().getItem(i).copy());
        }
        if (changed(lp.getInventory().offhand, sp.getInventory().offhand)) lp.getInventory().offhand = sp.getInventory().offhand.copy();
    }

    private static boolean changed(ItemStack client, ItemStack server) {
        return client.getItem() != server.getItem() || client.getCount() != server.getCount() || !client.getData().equals(server.getData());
    }

    private void chat(ServerPlayer to, Component message, boolean overlay) {
        mc.tell(() -> {
            if (current == null || current.server() != to) {
                out.println((overlay ? "[action bar to " : "[chat to ") + to.getGameProfile().getName() + "] " + message.getString());
                return;
            }
            ClientChatReceivedEvent.System e = post(new ClientChatReceivedEvent.System(message, overlay));
            if (e != null && !e.isCanceled()) out.println((overlay ? "[action bar] " : "[chat] ") + e.getMessage().getString());
        });
    }

    // ------------------------------------------------------------------ the network: payloads really cross

    private CustomPacketPayload cross(CustomPacketPayload payload, PayloadRegistrar.Flow flow) {
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.find(payload.type());
        if (reg == null || reg.flow() != flow) throw new IllegalStateException("No " + flow + " channel for " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        reg.encode(buf, payload);
        CustomPacketPayload decoded = reg.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(payload.type().id() + ": " + buf.readableBytes() + " bytes left after decoding");
        return decoded;
    }

    private void toServer(CustomPacketPayload payload) {
        if (!running || current == null) return;
        CustomPacketPayload p = cross(payload, PayloadRegistrar.Flow.TO_SERVER);
        ServerPlayer from = current.server();
        server.tell(new TickTask(server.getTickCount(), () -> receive(p, from, server)));
    }

    /** Only the current player has a client here: payloads to the others are encoded and decoded, then dropped. */
    private void toClient(ServerPlayer player, CustomPacketPayload payload) {
        if (!running) return;
        CustomPacketPayload p = cross(payload, PayloadRegistrar.Flow.TO_CLIENT);
        mc.tell(() -> {
            if (current != null && current.server() == player) receive(p, mc.player, mc::execute);
        });
    }

    private void receive(CustomPacketPayload payload, Player player, Executor thread) {
        try {
            PayloadRegistrar.find(payload.type()).handle(payload, new IPayloadContext() {
                @Override
                public Player player() {
                    return player;
                }

                @Override
                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    CompletableFuture<Void> f = CompletableFuture.runAsync(task, thread);
                    f.whenComplete((v, e) -> {
                        if (e != null) report("handling " + payload.type().id(), e);
                    });
                    return f;
                }
            });
        } catch (RuntimeException e) {
            report("handling " + payload.type().id(), e);
        }
    }

    // ------------------------------------------------------------------ ticking

    public void tick() {
        if (!running) return;
        try {
            tickServer();
            tickClient();
        } catch (RuntimeException e) {
            report("tick", e);
        }
        render();
        // A typed key is held through the frame drawn after its tick, as a held key is, then let go.
        releases.forEach(Runnable::run);
        releases.clear();
        screenChanged();
    }

    private void tickServer() {
        post(new ServerTickEvent.Pre(server));
        server.tickServer();
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            container.physicsSystem().getPipeline().tick();
            Set<ChunkPos> waiting = stored.get(level);
            for (ChunkPos chunk : List.copyOf(waiting)) {
                if (level.hasChunk(chunk.x, chunk.z)) {
                    waiting.remove(chunk);
                    container.getHoldingChunkMap().loadChunk(chunk);
                }
            }
        }
        for (Session s : sessions.values()) {
            ResourceKey<Level> now = s.server().level().dimension();
            if (dimensions.put(s.server(), now) != now) post(new PlayerEvent.PlayerChangedDimensionEvent(s.server()));
        }
        post(new ServerTickEvent.Post(server));
        if (server.getTickCount() % 6000 == 0) save();
    }

    private void tickClient() {
        syncPlayer();
        syncSubLevels();
        mc.runTasks();
        post(new ClientTickEvent.Pre());
        if (mc.screen != null) {
            mc.screen.tick();
        } else {
            while (mc.options.keyUse.consumeClick()) interact(true);
            while (mc.options.keyAttack.consumeClick()) interact(false);
        }
        mc.level.tick();
        mc.getSoundManager().tick();
        post(new ClientTickEvent.Post());
    }

    /** Client copies of the server's builds in the client's dimension, as the game syncs them. */
    private void syncSubLevels() {
        SubLevelContainer client = SubLevelContainer.getContainer(mc.level);
        SubLevelContainer source = SubLevelContainer.getContainer(server.getLevel(mc.level.dimension()));
        for (SubLevel copy : client.getAllSubLevels()) {
            if (source.getSubLevel(copy.getUniqueId()) == null) client.removeSubLevel(copy, SubLevelRemovalReason.REMOVED);
        }
        for (SubLevel s : source.getAllSubLevels()) {
            SubLevel copy = client.getSubLevel(s.getUniqueId());
            if (copy == null) {
                copy = new ClientSubLevel(mc.level, s.getUniqueId(), new LevelPlot(mc.level, s.getPlot().getIndex()), new Pose3d(s.logicalPose()));
            } else {
                copy.logicalPose().set(s.logicalPose());
            }
            copy.setName(s.getName());
            if (copy.getPlot().getChunkHolders().size() != s.getPlot().getChunkHolders().size()) {
                for (PlotChunkHolder h : s.getPlot().getChunkHolders()) copy.getPlot().newEmptyChunk(h.pos());
            }
            if (client.getSubLevel(s.getUniqueId()) == null) client.addSubLevel(copy);
        }
    }

    /** The use and attack keys as the game handles them once mods had their say. */
    private void interact(boolean use) {
        KeyMapping key = use ? mc.options.keyUse : mc.options.keyAttack;
        if (post(new InputEvent.InteractionKeyMappingTriggered(key, InteractionHand.MAIN_HAND)).isCanceled()) return;
        // Only a block hit counts, with a fixed reach of 5. The game's pick also tests entities
        // and takes its reach from the player's attributes.
        HitResult hit = mc.player.pick(5.0, 1f, false);
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = block.getBlockPos();
        ServerPlayer player = current.server();
        if (use) {
            if (post(new PlayerInteractEvent.RightClickBlock(mc.player, InteractionHand.MAIN_HAND, pos)).isCanceled()) return;
            // After the server-side right click event, nothing else happens: no block use, item
            // use or placement follows. In the game, an uncancelled right click goes on to use the
            // block or the held item.
            server.tell(new TickTask(server.getTickCount(), () -> post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos))));
        } else {
            server.tell(new TickTask(server.getTickCount(), () -> {
                ServerLevel level = player.serverLevel();
                BlockState state = level.getBlockState(pos);
                // An attack removes the block at once through removeBlock, with no drops, no
                // breaking time and no check of game mode or tool. Only the break event can stop
                // it, unlike mining in the game.
                if (state.isAir() || post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return;
                level.removeBlock(pos, false);
            }));
        }
    }

    private void render() {
        if (mc.player == null) return;
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        try {
            post(new RenderFrameEvent.Pre());
            camera.set(mc.player.getEyePosition(1f), false);
            post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), DeltaTracker.ONE, camera));
            for (InteractionHand hand : InteractionHand.values()) {
                post(new RenderHandEvent(hand, new PoseStack(), mc.renderBuffers().bufferSource(), 0xF000F0, 0f, mc.player.getItemInHand(hand)));
            }
            if (!mc.options.hideGui) {
                for (RegisterGuiLayersEvent.Entry layer : hudLayers) if (layer.layer() != null) layer.layer().render(g, DeltaTracker.ONE);
            }
        } catch (RuntimeException e) {
            report("rendering the world and hud", e);
        }
        GuiGraphics.endFrame();
        List<String> hud = GuiGraphics.lastFrameLines();
        if (mc.screen != null) renderScreen();
        post(new RenderFrameEvent.Post());
        if (!hud.equals(lastHud)) {
            lastHud = hud;
            if (hud.isEmpty()) out.println("[hud] (nothing)");
            for (String line : hud) out.println("[hud] " + line);
        }
    }

    private void renderScreen() {
        try {
            mc.screen.renderWithTooltip(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), (int) mouseX(), (int) mouseY(), 1f);
        } catch (RuntimeException e) {
            report("rendering " + mc.screen.getClass().getSimpleName(), e);
        }
        GuiGraphics.endFrame();
    }

    private void screenChanged() {
        if (mc.screen == lastScreen) return;
        lastScreen = mc.screen;
        out.println(lastScreen == null ? "[screen] closed" : "[screen] opened " + lastScreen.getClass().getSimpleName()
                + " \"" + lastScreen.getTitle().getString() + "\"");
    }

    private <T extends Event> T post(T event) {
        try {
            return NeoForge.EVENT_BUS.post(event);
        } catch (RuntimeException e) {
            report(event.getClass().getName(), e);
            return event;
        }
    }

    private void report(String where, Throwable e) {
        Throwable cause = e instanceof java.util.concurrent.CompletionException && e.getCause() != null ? e.getCause() : e;
        out.println("[error] " + where + ": " + cause);
        if (reported.add(where + cause)) cause.printStackTrace();
    }

    // ------------------------------------------------------------------ typed lines

    public void handle(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (!running) {
            out.println("[host] the world is stopped");
            return;
        }
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).strip();
        try {
            if (line.startsWith("/")) {
                command(line);
            } else {
                switch (w[0]) {
                    case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
                    case "login" -> login(arg(w, 1), w.length > 2 && w[2].equals("op"));
                    case "as" -> {
                        Session s = sessions.get(arg(w, 1).toLowerCase(Locale.ROOT));
                        if (s == null) out.println("[host] " + w[1] + " is not logged in");
                        else switchTo(s);
                    }
                    case "assemble" -> assemble(w);
                    case "place" -> place(new BlockPos((int) Math.floor(num(w, 1)), (int) Math.floor(num(w, 2)), (int) Math.floor(num(w, 3))), arg(w, 4));
                    case "move" -> move(arg(w, 1), num(w, 2), num(w, 3), num(w, 4));
                    case "unload" -> unload();
                    case "tick" -> {
                        int n = w.length > 1 ? (int) num(w, 1) : 1;
                        for (int i = 0; i < n && running; i++) tick();
                    }
                    case "save" -> {
                        save();
                        out.println("[host] saved");
                    }
                    case "stop" -> stop();
                    case "key" -> key(arg(w, 1));
                    case "use" -> press(mc.options.keyUse);
                    case "attack" -> press(mc.options.keyAttack);
                    case "sneak" -> {
                        boolean on = arg(w, 1).equals("on");
                        mc.options.keyShift.setDown(on);
                        current.server().setShiftKeyDown(on);
                        mc.player.setShiftKeyDown(on);
                    }
                    case "look" -> look(num(w, 1), num(w, 2), num(w, 3));
                    case "scroll" -> scroll(num(w, 1));
                    case "screen" -> printScreen();
                    case "click" -> click(w);
                    case "type" -> {
                        if (needScreen()) for (char c : rest.toCharArray()) mc.screen.charTyped(c, 0);
                    }
                    case "press" -> pressKey(arg(w, 1));
                    case "drop" -> drop(rest);
                    case "close" -> mc.setScreen(null);
                    default -> out.println("[host] unknown: " + w[0] + " (/command, console /command, login, as, assemble, place, move, "
                            + "unload, tick, save, stop, key, use, attack, sneak, look, scroll, screen, click, type, press, drop, close)");
                }
            }
        } catch (Usage e) {
            out.println("[host] incomplete: " + line);
        } catch (RuntimeException e) {
            report(line, e);
        }
        if (running) screenChanged();
    }

    /** A missing or malformed word of a typed line. */
    private static final class Usage extends RuntimeException {
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new Usage();
        return w[i];
    }

    private static double num(String[] w, int i) {
        if (!NUMBER.matcher(arg(w, i)).matches()) throw new Usage();
        return Double.parseDouble(w[i]);
    }

    /** A chat command: client commands first, the rest go to the server as the player. */
    private void command(String line) {
        String cmd = line.substring(1);
        if (clientCommands.getRoot().getChild(cmd.split(" ", 2)[0]) != null) {
            try {
                clientCommands.execute(cmd, clientSource());
            } catch (CommandSyntaxException e) {
                out.println("[chat] " + e.getMessage());
            }
            return;
        }
        ServerPlayer player = current.server();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    private CommandSourceStack clientSource() {
        CommandSource chat = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                out.println("[chat] " + message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        ServerPlayer sp = current.server();
        return new CommandSourceStack(chat, mc.player.position(), null, server.getProfilePermissions(sp.getGameProfile()),
                sp.getGameProfile().getName(), mc.player.getName(), null, mc.player);
    }

    private void assemble(String[] w) {
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) v[i] = (int) Math.floor(num(w, i + 1));
        ServerLevel level = current.server().serverLevel();
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = Math.min(v[0], v[3]); x <= Math.max(v[0], v[3]); x++) {
            for (int y = Math.min(v[1], v[4]); y <= Math.max(v[1], v[4]); y++) {
                for (int z = Math.min(v[2], v[5]); z <= Math.max(v[2], v[5]); z++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) blocks.add(new BlockPos(x, y, z));
                }
            }
        }
        if (blocks.isEmpty()) {
            out.println("[host] no blocks there to assemble");
            return;
        }
        int minX = blocks.stream().mapToInt(BlockPos::getX).min().getAsInt(), maxX = blocks.stream().mapToInt(BlockPos::getX).max().getAsInt();
        int minY = blocks.stream().mapToInt(BlockPos::getY).min().getAsInt(), maxY = blocks.stream().mapToInt(BlockPos::getY).max().getAsInt();
        int minZ = blocks.stream().mapToInt(BlockPos::getZ).min().getAsInt(), maxZ = blocks.stream().mapToInt(BlockPos::getZ).max().getAsInt();
        BlockPos middle = new BlockPos((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
        BlockPos anchor = blocks.stream().min(java.util.Comparator.comparingInt(b -> Math.abs(b.getX() - middle.getX())
                + Math.abs(b.getY() - middle.getY()) + Math.abs(b.getZ() - middle.getZ()))).get();
        // In the game a player assembles by using a block (the add-on's assembler): the server sees that right click first.
        if (post(new PlayerInteractEvent.RightClickBlock(current.server(), InteractionHand.MAIN_HAND, anchor)).isCanceled()) {
            out.println("[host] the right click was cancelled: nothing assembled");
            return;
        }
        ServerSubLevel s = SubLevelAssemblyHelper.assembleBlocks(level, anchor, blocks, new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ));
        out.println("[host] assembled " + s.getUniqueId() + " from " + blocks.size() + " block(s)");
    }

    /** The current player places a block by hand: the game sets it, then fires the placement; cancelling takes it back. */
    private void place(BlockPos pos, String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        net.minecraft.world.level.block.Block block = location == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(location).orElse(null);
        if (block == null) {
            out.println("[host] no block " + id);
            return;
        }
        ServerPlayer player = current.server();
        ServerLevel level = player.serverLevel();
        if (!level.getBlockState(pos).isAir()) {
            out.println("[host] there is already a block at " + pos.toShortString());
            return;
        }
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        if (post(new BlockEvent.EntityPlaceEvent(level, pos, block.defaultBlockState(), player)).isCanceled()) {
            level.removeBlock(pos, false);
            out.println("[host] placing " + location + " was cancelled");
            return;
        }
        out.println("[host] placed " + location + " at " + pos.toShortString());
    }

    private SubLevel find(String id) {
        for (ServerLevel level : server.getAllLevels()) {
            for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s.getUniqueId().toString().startsWith(id) || id.equals(s.getName())) return s;
            }
        }
        return null;
    }

    private void move(String id, double x, double y, double z) {
        SubLevel s = find(id);
        if (s == null) {
            out.println("[host] no loaded build " + id);
            return;
        }
        SubLevelContainer.<ServerSubLevelContainer>getContainer(s.getLevel()).physicsSystem().getPipeline()
                .teleport((ServerSubLevel) s, new Vector3d(x, y, z), s.logicalPose().orientation());
        out.println("[host] moved " + s.getUniqueId() + " to " + x + " " + y + " " + z);
    }

    /** The game unloads what nobody holds: builds whose chunk no player or ticket keeps are saved to disk. */
    private void unload() {
        int unloaded = 0, held = 0;
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (SubLevel s : container.getAllSubLevels()) {
                if (s.isRemoved()) continue;
                ChunkPos chunk = SubLevelData.holdingChunk(s.logicalPose());
                if (level.hasChunk(chunk.x, chunk.z)) {
                    held++;
                    continue;
                }
                int before = container.getAllSubLevels().size();
                container.unload((ServerSubLevel) s);
                unloaded += before - container.getAllSubLevels().size();
            }
            container.getHoldingChunkMap().saveAll();
            stored.get(level).addAll(storedChunks(level));
        }
        out.println("[host] unloaded " + unloaded + " build(s)" + (held > 0 ? ", " + held + " still held by a player or ticket nearby" : ""));
    }

    // ------------------------------------------------------------------ input

    /** Presses a key for one client tick and the frame after it. */
    private void press(KeyMapping key) {
        key.setDown(true);
        boolean keyboard = key.getKey().getType() == InputConstants.Type.KEYSYM;
        if (keyboard) InputConstants.setKeyDown(key.getKey().getValue(), true);
        releases.add(() -> {
            key.setDown(false);
            if (keyboard) InputConstants.setKeyDown(key.getKey().getValue(), false);
        });
    }

    private void key(String name) {
        for (KeyMapping k : KEYS) {
            if (k.getName().equals(name) || k.getName().endsWith("." + name)) {
                press(k);
                return;
            }
        }
        out.println("[host] no key mapping " + name + "; there are " + KEYS.stream().map(KeyMapping::getName).toList());
    }

    private void look(double x, double y, double z) {
        Vec3 eye = mc.player.getEyePosition();
        double dx = x - eye.x, dy = y - eye.y, dz = z - eye.z;
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mc.player.setXRot((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    private void scroll(double amount) {
        if (mc.screen != null) {
            mc.screen.mouseScrolled(mouseX(), mouseY(), 0, amount);
            return;
        }
        if (post(new InputEvent.MouseScrollingEvent(0, amount, mc.mouseHandler.xpos(), mc.mouseHandler.ypos())).isCanceled()) return;
        int slot = Math.floorMod(current.server().getInventory().selected - (int) Math.signum(amount), 9);
        current.server().getInventory().selected = slot;
        mc.player.getInventory().selected = slot;
    }

    private double mouseX() {
        return mc.mouseHandler.xpos() / mc.getWindow().getGuiScale();
    }

    private double mouseY() {
        return mc.mouseHandler.ypos() / mc.getWindow().getGuiScale();
    }

    private boolean needScreen() {
        if (mc.screen == null) out.println("[host] no screen is open");
        return mc.screen != null;
    }

    private void click(String[] w) {
        if (!needScreen()) return;
        double x, y;
        int button = 0;
        if (w.length >= 3 && NUMBER.matcher(w[1]).matches() && NUMBER.matcher(w[2]).matches()) {
            x = num(w, 1);
            y = num(w, 2);
            if (w.length > 3) button = (int) num(w, 3);
        } else {
            String id = arg(w, 1);
            Object e = layoutElements().stream().filter(el -> id.equals(call(el, "id"))).findFirst().orElse(null);
            if (e == null) {
                out.println("[host] no layout element " + id + " on this screen");
                return;
            }
            x = (int) call(e, "x") + (int) call(e, "w") / 2.0;
            y = (int) call(e, "y") + (int) call(e, "h") / 2.0;
            // The widget placed on the element may be narrower (a checkbox spans its box and label): aim at its middle.
            for (Object c : mc.screen.children()) {
                if (c instanceof net.minecraft.client.gui.components.AbstractWidget wd && wd.visible
                        && wd.getX() == (int) call(e, "x") && wd.getY() == (int) call(e, "y")) {
                    x = wd.getX() + wd.getWidth() / 2.0;
                    y = wd.getY() + wd.getHeight() / 2.0;
                    break;
                }
            }
        }
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.setPos(x * scale, y * scale);
        // As in the game, a frame is drawn with the pointer there before the button goes down (hover).
        renderScreen();
        Screen screen = mc.screen;
        // Press and release reach the screen in the same call, with no tick or frame between them.
        // The game delivers them as separate input events, so a widget that reacts while the
        // button is held sees it held for no time here.
        screen.mouseClicked(x, y, button);
        screen.mouseReleased(x, y, button);
    }

    private static final Map<String, Integer> KEY_NAMES = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("pageup", 266),
            Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269), Map.entry("space", 32));

    /** A keyboard key, e.g. {@code enter}, {@code a}, {@code ctrl+c}: to the open screen, else to the key mappings. */
    private void pressKey(String spec) {
        String[] parts = spec.toLowerCase(Locale.ROOT).split("\\+");
        String name = parts[parts.length - 1];
        Integer code = KEY_NAMES.get(name);
        if (code == null && name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) code = (int) Character.toUpperCase(name.charAt(0));
        if (code == null && name.matches("f\\d{1,2}")) code = 289 + Integer.parseInt(name.substring(1));
        if (code == null) {
            out.println("[host] unknown key " + name);
            return;
        }
        int mods = 0;
        List<Integer> held = new ArrayList<>();
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "ctrl" -> { mods |= GLFW.GLFW_MOD_CONTROL; held.add(GLFW.GLFW_KEY_LEFT_CONTROL); }
                case "shift" -> { mods |= GLFW.GLFW_MOD_SHIFT; held.add(GLFW.GLFW_KEY_LEFT_SHIFT); }
                case "alt" -> { mods |= GLFW.GLFW_MOD_ALT; held.add(GLFW.GLFW_KEY_LEFT_ALT); }
                default -> out.println("[host] unknown modifier " + parts[i]);
            }
        }
        if (mc.screen == null) {
            int c = code;
            KEYS.stream().filter(k -> k.getKey().getType() == InputConstants.Type.KEYSYM && k.getKey().getValue() == c).forEach(this::press);
            return;
        }
        held.forEach(k -> InputConstants.setKeyDown(k, true));
        InputConstants.setKeyDown(code, true);
        Screen screen = mc.screen;
        // Only keyPressed and keyReleased reach the screen. Unlike the game, no character event
        // follows a printable key, so letters reach a text box only through the type command's
        // charTyped calls.
        screen.keyPressed(code, 0, mods);
        screen.keyReleased(code, 0, mods);
        InputConstants.setKeyDown(code, false);
        held.forEach(k -> InputConstants.setKeyDown(k, false));
    }

    /** Drops a file on the window: the callback the screen set is fetched back from GLFW and invoked. */
    private void drop(String file) {
        long window = mc.getWindow().getWindow();
        if (window == 0) {
            out.println("[host] no window (no display), nothing to drop on");
            return;
        }
        GLFWDropCallback callback = GLFW.glfwSetDropCallback(window, null);
        GLFW.glfwSetDropCallback(window, callback);
        if (callback == null) {
            out.println("[host] the window takes no drops now");
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer names = stack.mallocPointer(1);
            names.put(0, stack.UTF8(Path.of(file).toAbsolutePath().toString()));
            // The callback is called directly with one absolute path. In the game, GLFW calls it
            // when a file is actually dragged onto the window.
            callback.invoke(window, 1, names.address());
        }
    }

    // ------------------------------------------------------------------ what the screen shows

    private void printScreen() {
        if (mc.screen == null) {
            out.println("[screen] none");
            return;
        }
        renderScreen();
        out.println("[screen] " + mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\"");
        Map<Integer, Float> rowX = new java.util.TreeMap<>();
        for (GuiGraphics.DrawnText t : GuiGraphics.lastFrame()) rowX.merge(Math.round(t.y()), t.x(), Math::min);
        List<String> lines = GuiGraphics.lastFrameLines();
        int i = 0;
        for (Map.Entry<Integer, Float> row : rowX.entrySet()) {
            out.println("  " + Math.round(row.getValue()) + "," + row.getKey() + ": " + lines.get(i++));
        }
        List<String> ids = new ArrayList<>();
        for (Object e : layoutElements()) {
            String id = (String) call(e, "id");
            if (!id.isEmpty() && !(boolean) call(e, "bool", "hidden")) ids.add(id);
        }
        if (!ids.isEmpty()) out.println("  ids: " + String.join(" ", ids));
    }

    /** The elements of the open screen's layout (a field named layout with elements()), if it has one. */
    private List<?> layoutElements() {
        for (Class<?> c = mc.screen.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("layout");
                f.setAccessible(true);
                Object layout = f.get(mc.screen);
                return layout == null ? List.of() : (List<?>) call(layout, "elements");
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return List.of();
    }

    private static Object call(Object target, String method, Object... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
            java.lang.reflect.Method m = target.getClass().getMethod(method, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
