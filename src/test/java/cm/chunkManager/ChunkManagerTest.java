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
        return server.world.chunk(x, z).isLoaded();
    }
    
    @Test
    void startJoinsTheCommandAndTheMovementTracker() {
        assertEquals(Map.of("totalChunks", 0.0, "averageHeat", 0.0, "coldChunks", 0.0,
            "hotChunks", 0.0, "totalHeat", 0.0), stats());
        console("join alex 8 8", "tick 19");
        assertEquals(0.0, stats().get("totalChunks"));
        console("tick 1");
        assertEquals(25.0, stats().get("totalChunks"));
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
        assertEquals(10.0, stats().get("totalHeat"));
        console("move alex 8 8");
        assertEquals(10.0 + 10.0 * 1.1, stats().get("totalHeat"), 1e-9);
    }
    
    @Test
    void trackerHeatsNearbyChunksAndPreWarmsPredictedOnesFromThreeSamples() {
        console("join alex 8 8", "tick 20");
        double nearbyHeat = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                nearbyHeat += 5.0 / (1.0 + Math.hypot(dx, dz));
            }
        }
        assertEquals(25 * 5.0 + nearbyHeat, stats().get("totalHeat"), 1e-9);
        
        console("move alex 168 8", "tick 20");
        assertEquals(50.0, stats().get("totalChunks"));
        // 160 blocks a sample: ten samples past block 328 is block 1928, in chunk 120.
        console("move alex 328 8", "tick 20");
        assertEquals(100.0, stats().get("totalChunks"));
        assertTrue(loaded(122, -2) && loaded(118, 2));
        assertFalse(loaded(123, 0));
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
        // Chunk (0, 0) has 10 + 4 * 11 = 54 and chunk (1, 0) has 5 + 4 * 10 = 45.
        Map<String, Double> stats = stats();
        Map.of("totalChunks", 2.0, "averageHeat", 49.5, "coldChunks", 0.0, "hotChunks", 1.0,
            "totalHeat", 99.0).forEach((name, value) -> assertEquals(value, stats.get(name), 1e-9, name));
    }
    
    @Test
    void smartUnloadTakesTheColdestOldChunksAwayFromPlayers() throws InterruptedException {
        console("spawn villager 808 808", "join alex 8 8", "tick 20", "move alex 1608 8", "tick 1020");
        Thread.sleep(31000);
        console("tick 20000");
        
        // The corners of alex's first 5x5 are the coldest.
        assertEquals("Unloaded 5 chunks\n", console("chunkmanager unload 5"));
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
        assertFalse(loaded(120, 0));
        // The villager's chunk stayed above the cold threshold.
        assertEquals(keptCold, stats().get("coldChunks"));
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
