// Stand-in for the Bukkit API, which is not served here: only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();

    UUID getUniqueId();

    String getCustomName();
}
