/*
 * Keeps a "heat" score for each chunk that rises when a chunk is loaded, accessed or near a player
 * and decays over time. It uses these scores to choose loaded chunks to hand to a ChunkProcessor
 * for unloading. The constructor starts two repeating tasks. One runs on the server thread every
 * second: it samples each online player's position, heats the 5x5 chunks around them and the
 * chunks around a predicted destination, and drops data for players who have left. The other runs
 * asynchronously every five seconds and decays all heat. Callers feed onChunkLoad and
 * onChunkAccess, and performSmartUnload submits the coldest eligible chunks that are not near a
 * player.
 */
package cm.chunkManager.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Smart chunk unloader using heat map analysis and movement prediction
 */
public class SmartChunkUnloader {
    
    private final JavaPlugin plugin;
    /**
     * Keyed by world name plus chunk coordinates. Entries are created lazily by computeIfAbsent on
     * any load, access or heat increase, including for loaded chunks that are merely near a
     * player. They are removed only after an unload finishes or by cleanup.
     */
    private final Map<ChunkIdentifier, ChunkHeatData> heatMap;
    private final Map<UUID, PlayerMovementData> playerMovement;
    private final ChunkProcessor chunkProcessor;
    
    // Heat map configuration
    private final long heatDecayInterval = 5000L; // 5 seconds
    /**
     * Each decay pass multiplies heat by this base raised to a factor between 0 and 1, so one pass
     * removes at most 5%.
     */
    private final double heatDecayRate = 0.95;
    private final double visitHeatIncrease = 10.0;
    /**
     * Applied at full strength to the player's surroundings and at half strength (2.5) to
     * predicted chunks.
     */
    private final double proximityHeatBonus = 5.0;
    private final double entityDensityMultiplier = 1.5;
    
    // Unload criteria
    private final double coldThreshold = 1.0;
    /**
     * Measured from when the chunk's heat entry was created, not from the actual chunk load.
     */
    private final long minChunkAge = 30000L; // 30 seconds
    
    public SmartChunkUnloader(JavaPlugin plugin, ChunkProcessor processor) {
        this.plugin = plugin;
        this.chunkProcessor = processor;
        this.heatMap = new ConcurrentHashMap<>();
        this.playerMovement = new ConcurrentHashMap<>();
        
        startHeatDecayTask();
        startMovementTracker();
    }
    
    // ==================== HEAT MAP MANAGEMENT ====================
    
    private void startHeatDecayTask() {
        // 100 ticks is 5 seconds at 20 ticks per second. This task runs off the server thread, so
        // it and the server thread's heat updates take turns on this unloader's lock.
        new BukkitRunnable() {
            @Override
            public void run() {
                decayHeatValues();
            }
        }.runTaskTimerAsynchronously(plugin, 100L, 100L); // Every 5 seconds
    }
    
    /**
     * Runs on the server thread because it reads player locations and chunk state.
     */
    private void startMovementTracker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<UUID> online = new HashSet<>();
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    online.add(player.getUniqueId());
                    trackPlayerMovement(player);
                }
                // Discards movement history for anyone not seen in this pass, so the map only
                // holds players who are currently online.
                playerMovement.keySet().retainAll(online);
            }
        }.runTaskTimer(plugin, 20L, 20L); // Every second
    }
    
    /**
     * The new sample is added before predicting, so the prediction includes the latest position. A
     * prediction exists only once three samples have been taken, which is the third pass after a
     * player is first seen.
     */
    private void trackPlayerMovement(Player player) {
        PlayerMovementData data = playerMovement.computeIfAbsent(
            player.getUniqueId(), k -> new PlayerMovementData());
        
        data.addLocation(player.getLocation());
        
        // Update heat for chunks around the player
        updateNearbyChunkHeat(player.getLocation(), proximityHeatBonus);
        
        // Predict next chunks and pre-warm them
        Set<Chunk> predictedChunks = data.getPredictedChunks(2);
        for (Chunk chunk : predictedChunks) {
            increaseChunkHeat(chunk, proximityHeatBonus * 0.5);
        }
    }
    
    // ==================== CHUNK HEAT CALCULATION ====================
    
    public void onChunkLoad(Chunk chunk) {
        // Adds no direct heat. A fresh entry starts at 5.0, and if an important entity is found
        // the heat is doubled, so a new chunk holding a villager goes from 5.0 to 10.0. Each later
        // load of that chunk doubles it again.
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        
        data.recordVisit();
        updateChunkEntityData(chunk, data);
    }
    
    /**
     * Adds 10 scaled by the stored entity count. For example, with 5 entities the chunk gains 10 ×
     * 1.5 = 15.
     */
    public void onChunkAccess(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        
        data.recordVisit();
        increaseChunkHeat(chunk, visitHeatIncrease);
    }
    
    /**
     * This is the only place entityCount is set, so increaseChunkHeat scales by the count from the
     * chunk's last load. The count is zero for chunks never passed to onChunkLoad.
     */
    private synchronized void updateChunkEntityData(Chunk chunk, ChunkHeatData data) {
        // Count entities and tile entities, and check for important ones
        data.entityCount = chunk.getEntities().length + chunk.getTileEntities().length;
        data.hasImportantEntities = hasImportantEntities(chunk);
        
        // Boost heat for chunks with important entities
        if (data.hasImportantEntities) {
            data.updateHeat(data.getHeatValue() * 2.0);
        }
    }
    
    /**
     * A chunk counts as important if it has a villager, an iron golem, any custom-named entity, or
     * more than five tile entities. Important chunks get doubled heat on load, a floor of 5.0
     * during decay, and are excluded from cold-chunk selection.
     */
    private boolean hasImportantEntities(Chunk chunk) {
        return Arrays.stream(chunk.getEntities())
            .anyMatch(entity -> entity instanceof Villager ||
                               entity instanceof IronGolem ||
                               entity.getCustomName() != null) ||
               chunk.getTileEntities().length > 5;
    }
    
    private synchronized void increaseChunkHeat(Chunk chunk, double amount) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        
        // Adds 10% per counted entity with no upper bound; 20 entities triple the amount.
        double entityMultiplier = 1.0 + (data.entityCount * 0.1);
        double adjustedAmount = amount * entityMultiplier;
        
        data.updateHeat(data.getHeatValue() + adjustedAmount);
    }
    
    private void updateNearbyChunkHeat(Location playerLoc, double baseHeat) {
        World world = playerLoc.getWorld();
        if (world == null) return;
        
        // Shifting right by 4 turns block coordinates into chunk coordinates (16 blocks each). The
        // arithmetic shift floors negative values, so block -1 maps to chunk -1.
        int centerX = playerLoc.getBlockX() >> 4;
        int centerZ = playerLoc.getBlockZ() >> 4;
        
        // Update heat in 5x5 chunk area around player
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                // With a base of 5.0, the player's own chunk gets 5.0, edge neighbours get 2.5,
                // diagonal neighbours get about 2.07, and the (2,2) corners get about 1.31.
                double heat = baseHeat / (1.0 + distance); // Distance falloff
                
                // Only chunks that are already loaded are touched, so getChunkAt never loads new
                // ones and unloaded neighbours get no entry.
                if (world.isChunkLoaded(centerX + dx, centerZ + dz)) {
                    increaseChunkHeat(world.getChunkAt(centerX + dx, centerZ + dz), heat);
                }
            }
        }
    }
    
    /**
     * The time factor scales decay by how long a chunk has been idle. A chunk idle for 30 seconds
     * gets factor 0.5 and loses about 2.5% per pass. A chunk idle for 60 seconds or more loses the
     * full 5%. Heat 10.0 on a long-idle chunk drops below 1.0 after about 45 passes, roughly 225
     * seconds.
     */
    private synchronized void decayHeatValues() {
        heatMap.entrySet().forEach(entry -> {
            ChunkHeatData data = entry.getValue();
            
            // Apply time-based decay
            double timeFactor = Math.min(1.0, data.getTimeSinceLastAccess() / 60000.0);
            double decayMultiplier = Math.pow(heatDecayRate, timeFactor);
            
            double newHeat = data.getHeatValue() * decayMultiplier;
            
            // Bonus retention for chunks with important entities
            if (data.hasImportantEntities) {
                // Keeping important chunks at 5.0 or above holds them well above the cold
                // threshold.
                newHeat = Math.max(newHeat, coldThreshold * 5);
            }
            
            data.updateHeat(newHeat);
        });
    }
    
    // ==================== UNLOAD DECISION LOGIC ====================
    
    public List<Chunk> identifyColdChunks(World world, int maxChunks) {
        // Keeps entries in this world whose chunk is still loaded, whose heat is below 1.0, whose
        // entry is older than 30 seconds, and that have no important entities. Results are sorted
        // coldest first and cut to maxChunks.
        return heatMap.entrySet().stream()
            .filter(entry -> entry.getKey().worldName.equals(world.getName()))
            .filter(entry -> world.isChunkLoaded(entry.getKey().x, entry.getKey().z))
            .filter(entry -> {
                ChunkHeatData data = entry.getValue();
                return data.getHeatValue() < coldThreshold &&
                       data.getAge() > minChunkAge &&
                       !data.hasImportantEntities;
            })
            .sorted(Comparator.comparingDouble(e -> e.getValue().getHeatValue()))
            .limit(maxChunks)
            .map(entry -> {
                ChunkIdentifier id = entry.getKey();
                return world.getChunkAt(id.x, id.z);
            })
            .collect(Collectors.toList());
    }
    
    /**
     * Candidates are limited to targetUnloadCount before the proximity check. A chunk skipped for
     * being near a player therefore shrinks the batch rather than being replaced by the
     * next-coldest chunk.
     */
    public int performSmartUnload(World world, int targetUnloadCount) {
        List<Chunk> coldChunks = identifyColdChunks(world, targetUnloadCount);
        AtomicInteger unloadedCount = new AtomicInteger(0);
        
        for (Chunk chunk : coldChunks) {
            if (!isChunkSafeToUnload(chunk)) {
                continue;
            }
            
            // Unload through the chunk processor
            chunkProcessor.submitUnloadTask(chunk)
                .thenRun(() -> {
                    // Dropping the entry means a reloaded chunk starts fresh at 5.0 instead of
                    // keeping its cold score.
                    heatMap.remove(new ChunkIdentifier(chunk));
                    unloadedCount.incrementAndGet();
                });
        }
        
        return unloadedCount.get();
    }
    
    private boolean isChunkSafeToUnload(Chunk chunk) {
        // Check if any players are nearby
        for (Player player : chunk.getWorld().getPlayers()) {
            Location playerLoc = player.getLocation();
            int playerChunkX = playerLoc.getBlockX() >> 4;
            int playerChunkZ = playerLoc.getBlockZ() >> 4;
            
            // Uses Chebyshev distance in chunks, so a 7x7 square around each player's chunk is
            // protected. With a player in chunk (0,0), chunk (3,-2) has distance 3 and is kept,
            // while (4,0) has distance 4 and may be unloaded.
            int distance = Math.max(
                Math.abs(chunk.getX() - playerChunkX),
                Math.abs(chunk.getZ() - playerChunkZ)
            );
            
            if (distance <= 3) { // Too close to player
                return false;
            }
        }
        
        return true;
    }
    
    // ==================== STATISTICS AND MONITORING ====================
    
    public Map<String, Object> getHeatMapStats() {
        // Covers every world in the heat map. Hot means heat above 50 and cold means below the 1.0
        // threshold; the average is 0.0 when the map is empty.
        Map<String, Object> stats = new HashMap<>();
        
        double totalHeat = heatMap.values().stream()
            .mapToDouble(ChunkHeatData::getHeatValue)
            .sum();
        
        double averageHeat = heatMap.isEmpty() ? 0.0 : totalHeat / heatMap.size();
        
        long coldChunks = heatMap.values().stream()
            .filter(data -> data.getHeatValue() < coldThreshold)
            .count();
        
        long hotChunks = heatMap.values().stream()
            .filter(data -> data.getHeatValue() > 50.0)
            .count();
        
        stats.put("totalChunks", heatMap.size());
        stats.put("averageHeat", averageHeat);
        stats.put("coldChunks", coldChunks);
        stats.put("hotChunks", hotChunks);
        stats.put("totalHeat", totalHeat);
        
        return stats;
    }
    
    /**
     * Clears both maps. Entries are recreated lazily the next time a chunk is loaded, accessed or
     * found near a player.
     */
    public void cleanup() {
        heatMap.clear();
        playerMovement.clear();
    }
    
    // ==================== DATA CLASSES ====================
    
    public static class ChunkIdentifier {
        /**
         * Equality and hashing use the world name and both coordinates, so two Chunk objects for
         * the same spot share one heat entry.
         */
        public final String worldName;
        public final int x, z;
        
        public ChunkIdentifier(Chunk chunk) {
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkIdentifier)) return false;
            ChunkIdentifier that = (ChunkIdentifier) o;
            return x == that.x && z == that.z && worldName.equals(that.worldName);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(worldName, x, z);
        }
    }
    
    /**
     * Timestamps are in milliseconds. Heat starts at 5.0, so a new chunk is not cold until it has
     * decayed. peakHeat holds the highest value ever passed to updateHeat.
     */
    public static class ChunkHeatData {
        private final AtomicLong lastAccess = new AtomicLong(System.currentTimeMillis());
        private final AtomicLong loadTime = new AtomicLong(System.currentTimeMillis());
        private final AtomicInteger visitCount = new AtomicInteger(0);
        private volatile double heatValue = 5.0; // Start with some heat
        private volatile double peakHeat = 5.0;
        private volatile boolean hasImportantEntities = false;
        private volatile int entityCount = 0;
        
        public void recordVisit() {
            lastAccess.set(System.currentTimeMillis());
            visitCount.incrementAndGet();
        }
        
        /**
         * Sets the value without clamping, so heat can grow without limit through repeated
         * increases or doublings.
         */
        public void updateHeat(double newHeat) {
            heatValue = newHeat;
            if (newHeat > peakHeat) {
                peakHeat = newHeat;
            }
        }
        
        public double getHeatValue() { return heatValue; }
        public long getAge() { return System.currentTimeMillis() - loadTime.get(); }
        public long getTimeSinceLastAccess() { return System.currentTimeMillis() - lastAccess.get(); }
        public int getVisitCount() { return visitCount.get(); }
    }
    
    /**
     * One instance per player, sampled once per second, so the 50-entry history covers about the
     * last 50 seconds.
     */
    public static class PlayerMovementData {
        private final Queue<Location> recentLocations;
        private final int maxHistory = 50;
        private Location predictedDestination;
        private double averageSpeed;
        private double directionX, directionZ;
        
        public PlayerMovementData() {
            this.recentLocations = new LinkedList<>();
        }
        
        public void addLocation(Location loc) {
            recentLocations.offer(loc);
            if (recentLocations.size() > maxHistory) {
                recentLocations.poll();
            }
            
            calculateMovementPattern();
        }
        
        /**
         * Averages the step between consecutive samples over the whole history, and needs at least
         * three samples. averageSpeed is stored, but the prediction uses only direction.
         */
        private void calculateMovementPattern() {
            if (recentLocations.size() < 3) return;
            
            List<Location> locs = new ArrayList<>(recentLocations);
            int size = locs.size();
            
            double totalSpeed = 0;
            double avgDirX = 0, avgDirZ = 0;
            
            for (int i = 1; i < size; i++) {
                Location prev = locs.get(i - 1);
                Location curr = locs.get(i);
                
                double dx = curr.getX() - prev.getX();
                double dz = curr.getZ() - prev.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                
                totalSpeed += dist;
                avgDirX += dx;
                avgDirZ += dz;
            }
            
            // The summed steps telescope, so the direction equals the net displacement from first
            // to last sample divided by the number of steps, and back-and-forth movement cancels
            // out. A player moving steadily 4 blocks per second in x gets a prediction 40 blocks
            // ahead, about 2.5 chunks.
            averageSpeed = totalSpeed / (size - 1);
            directionX = avgDirX / (size - 1);
            directionZ = avgDirZ / (size - 1);
            
            // Predict next position
            Location last = locs.get(size - 1);
            double predictX = last.getX() + directionX * 10; // 10 samples ahead
            double predictZ = last.getZ() + directionZ * 10;
            
            // The predicted point keeps the world and height of the latest sample.
            predictedDestination = new Location(last.getWorld(), predictX, last.getY(), predictZ);
        }
        
        public Set<Chunk> getPredictedChunks(int radius) {
            Set<Chunk> chunks = new HashSet<>();
            // Returns an empty set until a prediction exists.
            if (predictedDestination == null) return chunks;
            
            World world = predictedDestination.getWorld();
            int centerX = predictedDestination.getBlockX() >> 4;
            int centerZ = predictedDestination.getBlockZ() >> 4;
            
            // A radius of 2 yields the loaded chunks of a 5x5 square.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (world.isChunkLoaded(centerX + x, centerZ + z)) {
                        chunks.add(world.getChunkAt(centerX + x, centerZ + z));
                    }
                }
            }
            
            return chunks;
        }
    }
}
