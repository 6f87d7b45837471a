// Stand-in for the Bukkit API, which is not served here: only the members this project calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return Bukkit.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
    }
}
