// Stand-in for the Bukkit API, which is not served here: only the members this project calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    BlockState[] getTileEntities();

    boolean unload(boolean save);
}
