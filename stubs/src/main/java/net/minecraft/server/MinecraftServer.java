// Stand-in for the game's MinecraftServer (not served by any registry): a world folder with its levels, the player
// list, commands, a task queue run between ticks, and a console that prints what it is told.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> console = new ArrayList<>();
    private java.util.function.Consumer<Component> consoleListener = m -> System.out.println("[Server] " + m.getString());
    private volatile Thread serverThread = Thread.currentThread();
    private boolean runningTask;
    private int tickCount;

    /** Opens the world in this folder with the overworld, the nether and the end. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldFolder));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldFolder.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldFolder.resolve("DIM1")));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    /** The console as a command source: every permission. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    // --- tasks -------------------------------------------------------------------

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs now on the server thread (outside another task), otherwise before the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && !runningTask) task.run();
        else tasks.add(task);
    }

    public void tell(TickTask task) {
        // The task's tick is not checked here: it runs with the other queued tasks at the next
        // tickServer call.
        tasks.add(task);
    }

    /** One server tick: the tasks queued so far run, the tick count advances and every level ticks. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        // Only the tasks queued before this tick begins run now; any they queue wait for the next
        // call, whereas the game also runs tasks while it waits between ticks.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            runningTask = true;
            try {
                task.run();
            } finally {
                runningTask = false;
            }
        }
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Saves every level's data and every player's file. */
    public void saveEverything() {
        for (ServerLevel level : levels.values()) level.save();
        playerList.saveAll();
    }

    // --- console -----------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        // Lines are kept in a list and handed to the listener, where the game writes them to its
        // log.
        synchronized (console) {
            console.add(message);
        }
        consoleListener.accept(message);
    }

    /** Where console lines go as they come (printed to standard output unless the host sets another). */
    public void setConsoleListener(java.util.function.Consumer<Component> listener) {
        consoleListener = listener;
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
        return true;
    }
}
