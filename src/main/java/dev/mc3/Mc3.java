/*
 * Fabric common entry point. onInitialize runs the mod's initializers in a fixed order:
 * LinuxThreadNice first, then C2MECompat, and then the config ahead of worldgen, server and the
 * other compat modules. It also keeps the running server in a volatile static field that other
 * threads read.
 */
package dev.mc3;

import dev.mc3.compat.C2MECompat;
import dev.mc3.compat.bluemap.BlueMapCompat;
import dev.mc3.compat.dh.DistantHorizonsCompat;
import dev.mc3.compat.immersiveportals.ImmersivePortalsCompat;
import dev.mc3.server.Mc3Server;
import dev.mc3.worldgen.Mc3Worldgen;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Common entry point for MC³ (Minecraft Cubed). */
public class Mc3 implements ModInitializer {
	public static final String MOD_ID = "mc3";
	/** Human-readable name, also the logger's name. */
	public static final String MOD_NAME = "Minecraft Cubed";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

	@Override
	public void onInitialize() {
		LinuxThreadNice.init();
		C2MECompat.init();
		Mc3Config.load();
		Mc3Worldgen.init();
		Mc3Server.init();
		ImmersivePortalsCompat.init();
		BlueMapCompat.init();
		DistantHorizonsCompat.init();
		LOGGER.info("MC³ (Minecraft Cubed) initializing");
		Mc3GcHeadroom.relaxed();
	}

	/**
	 * Null until setCurrentServer runs. The volatile field lets threads other than the setter see
	 * the latest server.
	 */
	private static volatile MinecraftServer currentServer;

	public static void setCurrentServer(MinecraftServer server) {
		currentServer = server;
	}

	public static MinecraftServer getCurrentServer() {
		return currentServer;
	}
}
