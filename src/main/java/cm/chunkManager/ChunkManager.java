/*
 * Plug-in entry point: onEnable builds a SmartChunkUnloader around a ChunkProcessor and registers
 * this class for events. Each chunk load, and each player move that ends in another chunk or
 * world, goes to that unloader. The command either prints the unloader's heat-map statistics or
 * runs a smart unload in every world, and onDisable calls cleanup on it.
 */
package cm.chunkManager;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.SmartChunkUnloader;

/**
 * The plug-in's main class: starts the smart chunk unloader and hands it chunk loads, chunk
 * visits and the chunkmanager command
 */
public class ChunkManager extends JavaPlugin implements Listener {
    
    private SmartChunkUnloader unloader;
    
    @Override
    public void onEnable() {
        unloader = new SmartChunkUnloader(this, new ChunkProcessor());
        getServer().getPluginManager().registerEvents(this, this);
    }
    
    @Override
    public void onDisable() {
        unloader.cleanup();
    }
    
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        unloader.onChunkLoad(event.getChunk());
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Shifting right by 4 floors a block coordinate to its chunk coordinate, also for
        // negatives: blocks 15 and 16 give chunks 0 and 1, and block -1 gives -1. A move from x 15
        // to x 16 counts as an access, but a move from 8 to 12 does not.
        if (from.getWorld() != to.getWorld() || from.getBlockX() >> 4 != to.getBlockX() >> 4
                || from.getBlockZ() >> 4 != to.getBlockZ() >> 4) {
            unloader.onChunkAccess(to.getChunk());
        }
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equals("stats")) {
            unloader.getHeatMapStats().forEach((name, value) -> sender.sendMessage(name + ": " + value));
            return true;
        }
        // Returning false makes the server reply with the usage line from plugin.yml.
        if (args.length != 2 || !args[0].equals("unload")) {
            return false;
        }
        int count;
        try {
            count = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (count < 1) {
            return false;
        }
        
        int unloaded = 0;
        for (World world : getServer().getWorlds()) {
            // The count applies to each world separately, so the reported total is the sum over
            // all worlds.
            unloaded += unloader.performSmartUnload(world, count);
        }
        sender.sendMessage("Unloaded " + unloaded + " chunks");
        return true;
    }
}
