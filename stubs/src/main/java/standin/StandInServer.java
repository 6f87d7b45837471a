// A plain stand-in for a Minecraft server running Bukkit, which can't run here: one world, players,
// villagers and iron golems, a tick scheduler, event delivery and a console. Players load the chunks
// around them. No game logic.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, CommandSender {
    public final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Timer> timers = new ArrayList<>();
    private final Map<String, Object> description;
    private final JavaPlugin plugin;
    private final PrintStream out;
    private long currentTick;

    /** Loads the plug-in that plugin.yml on the classpath names, and enables it. */
    public StandInServer(PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.setServer(this);
        description = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.console("stop");
    }

    /** join|move NAME X Z, spawn villager|golem X Z, tick N, stop, or a command of plugin.yml. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> {
                // Unlike Bukkit, joining fires no PlayerJoinEvent; only the chunk loads around the
                // player reach the plug-in.
                StandInPlayer player = new StandInPlayer(at(words[2], words[3]));
                players.put(words[1], player);
                loadAround(player.location);
            }
            case "move" -> {
                StandInPlayer player = players.get(words[1]);
                Location from = player.location;
                player.location = at(words[2], words[3]);
                callEvent(new PlayerMoveEvent(from, player.location));
                loadAround(player.location);
            }
            case "spawn" -> {
                StandInEntity entity = words[1].equals("villager") ? new StandInVillager() : new StandInGolem();
                entity.location = at(words[2], words[3]);
                world.chunk(entity.location.getBlockX() >> 4, entity.location.getBlockZ() >> 4).entities.add(entity);
                entity.location.getChunk();
            }
            case "tick" -> tick(Long.parseLong(words[1]));
            case "stop" -> plugin.onDisable();
            case "" -> { }
            default -> command(words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private Location at(String x, String z) {
        return new Location(world, Integer.parseInt(x), 64, Integer.parseInt(z));
    }

    /** Loads the 5x5 chunks around a player, as a server with a view distance of 2 does. */
    private void loadAround(Location location) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.getChunkAt((location.getBlockX() >> 4) + dx, (location.getBlockZ() >> 4) + dz);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void command(String label, String[] args) {
        Map<String, Object> command = ((Map<String, Map<String, Object>>) description.get("commands")).get(label);
        if (command == null) {
            out.println("Unknown command: " + label);
        } else if (!plugin.onCommand(this, new Command() { }, label, args)) {
            out.println(((String) command.get("usage")).replace("<command>", label));
        }
    }

    private void tick(long ticks) {
        for (long end = currentTick + ticks; currentTick < end; ) {
            currentTick++;
            for (Timer timer : timers) {
                if (timer.next == currentTick) {
                    timer.next += timer.period;
                    timer.task.run();
                }
            }
        }
    }

    private void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values(); }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }
    @Override public void sendMessage(String message) { out.println(message); }

    /** Asynchronous tasks run on the console's thread too, like all others, at their ticks. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Timer timer = new Timer(task, currentTick + delay, period);
        timers.add(timer);
        return timer;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period);
    }

    private static class Timer implements BukkitTask {
        private final Runnable task;
        private final long period;
        private long next;

        Timer(Runnable task, long next, long period) {
            this.task = task;
            this.next = next;
            this.period = period;
        }
    }

    public class StandInWorld implements World {
        private final Map<List<Integer>, StandInChunk> chunks = new HashMap<>();

        /** The chunk at these chunk coordinates, created unloaded on first use. */
        public StandInChunk chunk(int x, int z) {
            return chunks.computeIfAbsent(List.of(x, z), k -> new StandInChunk(x, z));
        }

        @Override
        public Chunk getChunkAt(int x, int z) {
            StandInChunk chunk = chunk(x, z);
            if (!chunk.loaded) {
                chunk.loaded = true;
                callEvent(new ChunkLoadEvent(chunk));
            }
            return chunk;
        }

        @Override public boolean isChunkLoaded(int x, int z) { return chunk(x, z).loaded; }
        /**
         * A fixed name, where Bukkit gives the world's configured name.
         */
        @Override public String getName() { return "world"; }
        @Override public List<Player> getPlayers() { return new ArrayList<>(players.values()); }
    }

    public class StandInChunk implements Chunk {
        private final int x, z;
        private final List<Entity> entities = new ArrayList<>();
        private boolean loaded;

        StandInChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
        @Override public Entity[] getEntities() { return entities.toArray(new Entity[0]); }
        /**
         * Always empty, where Bukkit returns the chunk's actual tile entities.
         */
        @Override public BlockState[] getTileEntities() { return new BlockState[0]; }

        /**
         * Unlike Bukkit, where an unload can be refused and then returns false, this stub always
         * unloads and returns true. It also ignores the save flag and fires no ChunkUnloadEvent.
         */
        @Override
        public boolean unload(boolean save) {
            loaded = false;
            return true;
        }
    }

    private static class StandInEntity implements Entity {
        private final UUID id = UUID.randomUUID();
        Location location;

        @Override public Location getLocation() { return location; }
        @Override public UUID getUniqueId() { return id; }
        @Override public String getCustomName() { return null; }
    }

    private static class StandInPlayer extends StandInEntity implements Player {
        StandInPlayer(Location location) {
            this.location = location;
        }
    }

    private static class StandInVillager extends StandInEntity implements Villager { }

    private static class StandInGolem extends StandInEntity implements IronGolem { }
}
