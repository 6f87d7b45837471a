// Stand-in for the Bukkit API, which is not served here: only the members this project calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {
    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    String getName();

    List<Player> getPlayers();
}
