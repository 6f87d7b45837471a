package cm.chunkManager.components;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;

/**
 * Carries out chunk unloads for the smart chunk unloader
 */
public class ChunkProcessor {
    
    public CompletableFuture<Void> submitUnloadTask(Chunk chunk) {
        // Called on the server thread, so the chunk is unloaded and saved before this returns. A
        // refused unload completes exceptionally: the caller neither counts it nor drops its heat.
        if (chunk.unload(true)) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.failedFuture(new IllegalStateException(
            "The server refused to unload chunk " + chunk.getX() + ", " + chunk.getZ()));
    }
}
