/*
 * Checks mod start-up: onInitialize reads mc3.json from the loader's config directory into the
 * shared Mc3Config, and the server lifecycle listeners it registers record the server on
 * SERVER_STARTED and clear it on SERVER_STOPPED. The config directory is pointed at the temp
 * folder before onInitialize, so the file written there is the one that gets read.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3Test {
	@Test
	void startLoadsTheConfigAndRegistersTheServerEvents(@TempDir Path config) throws Exception {
		Files.writeString(config.resolve("mc3.json"), "{\"configVersion\": 2, \"verticalViewDistance\": 7}");
		FabricLoader.getInstance().setConfigDir(config);
		new Mc3().onInitialize();
		assertEquals(7, Mc3Config.get().verticalViewDistance);

		MinecraftServer server = new MinecraftServer();
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
		assertSame(server, Mc3.getCurrentServer());
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
		assertNull(Mc3.getCurrentServer());
	}
}
