package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Each job of the plug-in, loaded from plugin.yml into the stand-in server and driven through its
 * console
 */
class ChunkManagerTest {
    
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    
    @BeforeEach
    void start() throws ReflectiveOperationException {
        server = new StandInServer(new PrintStream(output, true));
    }
    
    private String console(String... lines) {
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString();
    }
    
    private Map<String, Double> stats() {
        Map<String, Double> stats = new HashMap<>();
        for (String line : console("chunkmanager stats").split("\n")) {
            String[] entry = line.split(": ");
            stats.put(entry[0], Double.parseDouble(entry[1]));
        }
        return stats;
    }
    
    private boolean loaded(int x, int z) {
        return server.world.isChunkLoaded(x, z);
    }
    
    @Test
    void startJoinsTheCommandAndTheMovementTracker() {
        assertEquals(Map.of("totalChunks", 0.0, "averageHeat", 0.0, "coldChunks", 0.0,
            "hotChunks", 0.0, "totalHeat", 0.0), stats());
        console("join alex 8 8", "tick 19");
        assertEquals(25 * 5.0, stats().get("totalHeat"));
        console("tick 1");
        assertTrue(stats().get("totalHeat") > 25 * 5.0);
    }
    
    @Test
    void chunkLoadStartsAtFiveAndImportantEntitiesDoubleIt() {
        console("spawn villager 8 8", "spawn golem -1 8");
        assertEquals(2.0, stats().get("totalChunks"));
        assertEquals(20.0, stats().get("totalHeat"));
    }
    
    @Test
    void enteringAnotherChunkIsAVisitWeightedByItsEntities() {
        console("spawn villager 8 8", "join alex 24 8", "move alex 20 8");
        assertEquals(10.0 + 24 * 5.0, stats().get("totalHeat"));
        // Chunk (0, 0) is entered, then the five chunks at x = -2 load around alex.
        console("move alex 8 8");
        assertEquals(10.0 + 24 * 5.0 + 10.0 * 1.1 + 5 * 5.0, stats().get("totalHeat"), 1e-9);
    }
    
    @Test
    void trackerHeatsNearbyChunksAndPreWarmsPredictedOnesFromThreeSamples() {
        console("join alex 8 8", "tick 40");
        double nearbyHeat = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                nearbyHeat += 5.0 / (1.0 + Math.hypot(dx, dz));
            }
        }
        assertEquals(25 * 5.0 + 2 * nearbyHeat, stats().get("totalHeat"), 1e-9);
        // The third sample predicts that alex stays, and pre-warms the 25 chunks around.
        console("tick 20");
        assertEquals(25 * 5.0 + 3 * nearbyHeat + 25 * 2.5, stats().get("totalHeat"), 1e-9);
        
        // 1600 blocks over three samples predicts block 6941, in chunk 433, which is not loaded;
        // nor is chunk (102, 2) once the server unloads it. Neither is loaded again.
        console("move alex 1608 8");
        server.world.chunk(102, 2).unload(true);
        console("tick 20");
        assertEquals(50.0, stats().get("totalChunks"));
        assertFalse(loaded(433, 0) || loaded(102, 2));
    }
    
    @Test
    void decayRunsEveryHundredTicksAndBarelyCoolsAChunkTouchedJustNow() throws InterruptedException {
        console("spawn golem 8 8", "tick 99");
        assertEquals(10.0, stats().get("totalHeat"));
        Thread.sleep(300);
        console("tick 1");
        double heat = stats().get("totalHeat");
        assertTrue(heat < 10.0 && heat > 9.99, "heat " + heat);
    }
    
    @Test
    void statsCountHotChunks() {
        console("spawn villager 8 8", "join alex 24 8");
        for (int i = 0; i < 4; i++) {
            console("move alex 8 8", "move alex 24 8");
        }
        // Chunk (0, 0) has 10 + 4 * 11 = 54, chunk (1, 0) 5 + 4 * 10 = 45, and the 28 chunks
        // around them 5.0 each.
        Map<String, Double> stats = stats();
        Map.of("totalChunks", 30.0, "averageHeat", 239 / 30.0, "coldChunks", 0.0, "hotChunks", 1.0,
            "totalHeat", 239.0).forEach((name, value) -> assertEquals(value, stats.get(name), 1e-9, name));
    }
    
    @Test
    void smartUnloadTakesTheColdestOldChunksAwayFromPlayers() throws InterruptedException {
        console("spawn villager 808 808", "join alex 8 8", "tick 20", "move alex 1608 8", "tick 1020");
        Thread.sleep(31000);
        console("tick 20000");
        
        // The corners of alex's first 5x5 are the coldest. Two that the server unloaded stay
        // unloaded, and the next coldest chunks of that area go in their place.
        server.world.chunk(-2, -2).unload(true);
        server.world.chunk(2, 2).unload(true);
        assertEquals("Unloaded 5 chunks\n", console("chunkmanager unload 5"));
        int stillLoaded = 0;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                stillLoaded += loaded(x, z) ? 1 : 0;
            }
        }
        assertEquals(25 - 2 - 5, stillLoaded);
        assertFalse(loaded(-2, -2) || loaded(-2, 2) || loaded(2, -2) || loaded(2, 2));
        
        // Bob keeps row z = 2 of that area loaded, alex and the villager their own chunks.
        console("join bob 8 88");
        boolean[] rowBefore = new boolean[5];
        for (int x = -2; x <= 2; x++) {
            rowBefore[x + 2] = loaded(x, 2);
        }
        console("chunkmanager unload 100000");
        int keptCold = 0;
        for (int x = -2; x <= 2; x++) {
            assertEquals(rowBefore[x + 2], loaded(x, 2));
            keptCold += rowBefore[x + 2] ? 1 : 0;
            assertFalse(loaded(x, 1) || loaded(x, -2));
        }
        assertTrue(keptCold > 0 && loaded(100, 0) && loaded(50, 50));
        // The villager's chunk stayed above the cold threshold; the entries of the two chunks the
        // server unloaded stay in the heat map.
        assertEquals(keptCold + 2, stats().get("coldChunks"));
    }
    
    @Test
    void stopEmptiesTheHeatMap() {
        console("spawn villager 8 8", "stop");
        assertEquals(0.0, stats().get("totalChunks"));
    }
    
    @Test
    void aMissingOrBadCountOrAnUnknownSubCommandAnswersWithTheUsageLine() {
        for (String line : List.of("chunkmanager unload", "chunkmanager unload 0",
                "chunkmanager unload five", "chunkmanager purge")) {
            assertEquals("/chunkmanager stats | unload <count>\n", console(line), line);
        }
    }
}
