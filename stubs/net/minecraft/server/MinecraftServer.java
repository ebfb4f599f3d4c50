/* Stand-in for Minecraft's server (not the real game): counts the ticks the host runs and holds its levels and players. */
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class MinecraftServer {
	private int tickCount;
	private final Map<ResourceKey, ServerLevel> levels = new ConcurrentHashMap<>();
	private final PlayerList playerList = new PlayerList();
	private final StructureTemplateManager structureManager = new StructureTemplateManager();
	private final WorldGenSettings worldGenSettings = new WorldGenSettings(new WorldOptions(0x6d63L));

	public Iterable<ServerLevel> getAllLevels() {
		return levels.values();
	}

	/** The mean tick time; the stand-in's ticks take no time. */
	public long getAverageTickTimeNanos() {
		return 0L;
	}

	public ServerLevel getLevel(ResourceKey dimension) {
		return levels.get(dimension);
	}

	/** Host side: the level is loaded. */
	public void addLevel(ServerLevel level) {
		levels.put(level.dimension(), level);
		level.setServer(this);
	}

	public StructureTemplateManager getStructureManager() {
		return structureManager;
	}

	public WorldGenSettings getWorldGenSettings() {
		return worldGenSettings;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public int getTickCount() {
		return tickCount;
	}

	/** Host side: one server tick has passed. */
	public void tickServer() {
		tickCount++;
	}
}
