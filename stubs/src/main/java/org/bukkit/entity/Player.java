// Stand-in for the Bukkit API, which is not served here: only the members this project calls.
package org.bukkit.entity;

public interface Player extends Entity {
}
