/*
 * Plays the Fabric loader and a small server for MC3: reads fabric.mod.json, creates the main
 * entry point and calls onInitialize, starts a stand-in server with one cubic level and a player,
 * lets Distant Horizons (stand-in) load the level and ask for a few chunks, ticks, streams far-LOD
 * cubes to the player, then starts the
 * client entry point and moves a camera through the height slabs, and prints what ran.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import dev.mc3.Mc3;
import dev.mc3.client.DhDebugLines;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.compat.dh.DhSlabRegistry;
import dev.mc3.api.Cubic;
import com.mojang.serialization.JsonOps;

import dev.mc3.worldgen.LayeredChunkGenerator;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;

public class Example {
	/**
	 * A server level carrying the Cubic marker, so Cubic.isCubic reports true for it; the
	 * one-argument constructor names it minecraft:overworld, and the two-argument one lets the
	 * deep level take another name.
	 */
	static class CubicLevel extends ServerLevel implements Cubic {
		CubicLevel(ChunkGenerator generator) {
			this("minecraft:overworld", generator);
		}

		CubicLevel(String name, ChunkGenerator generator) {
			super(name, generator);
		}
	}

	/**
	 * The client-side counterpart, built from a server level's dimension with a minimum height of
	 * -64 and also marked Cubic.
	 */
	static class CubicClientLevel extends ClientLevel implements Cubic {
		CubicClientLevel(ServerLevel level) {
			super(level.dimension(), -64);
		}
	}

	public static void main(String[] args) throws Exception {
		// The config is written before any entry point runs, so initializers that read mc3.json
		// find configVersion 2 with DH LOD turned on.
		Path config = Files.createDirectories(Path.of("target/example-config"));
		Files.writeString(config.resolve("mc3.json"), "{\"configVersion\": 2, \"dhLodEnabled\": true}");
		FabricLoader.getInstance().setConfigDir(config);
		// Declares distanthorizons at version 3.3.3 to the loader, so code that looks the mod up
		// finds it present.
		FabricLoader.getInstance().setMod("distanthorizons", "3.3.3");

		// getResourceAsStream gives null when fabric.mod.json is not on the classpath, and the
		// reader then fails with a NullPointerException.
		JsonObject mod = JsonParser.parseReader(new InputStreamReader(
				Example.class.getClassLoader().getResourceAsStream("fabric.mod.json"))).getAsJsonObject();
		// Each main entry point is created through its no-argument constructor and initialized in
		// the order the JSON array lists them.
		for (var entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
			System.out.println("entry point " + entry.getAsString());
			((ModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitialize();
		}
		System.out.println("config " + config.resolve("mc3.json") + ":\n" + Files.readString(config.resolve("mc3.json")));

		MinecraftServer server = new MinecraftServer();
		// Firing SERVER_STARTED lets the mod's listener record the server; the next line checks
		// that Mc3.getCurrentServer now returns it.
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
		System.out.println("current server set: " + (Mc3.getCurrentServer() == server));

		// The level's generator comes from examples/layers.json through the codec the mod registered.
		var codec = BuiltInRegistries.CHUNK_GENERATOR.getValue(Identifier.fromNamespaceAndPath("mc3", "layered"));
		// getOrThrow turns a codec error in layers.json into an exception, so a bad file stops the
		// run here.
		ChunkGenerator generatorOfLevel = codec.codec().parse(JsonOps.INSTANCE,
				JsonParser.parseString(Files.readString(Path.of("examples/layers.json")))).getOrThrow();
		// The cast holds only while the mc3:layered codec decodes to a LayeredChunkGenerator.
		LayeredChunkGenerator layered = (LayeredChunkGenerator) generatorOfLevel;
		System.out.println("layered generator " + layered.layers() + ", primary " + layered.primaryLayerIndex()
				+ ", base height at 0,0: " + layered.getBaseHeight(0, 0)
				+ ", fingerprint " + layered.layers().getFirst().generationFingerprint(new HolderLookup.Provider() {}));
		CubicLevel level = new CubicLevel(generatorOfLevel);
		server.addLevel(level);
		ServerPlayer player = new ServerPlayer();
		player.setPos(0, 70, 0);
		level.players().add(player);
		// DhLodGenerator takes getMinHeight as its band's bottom, so this slab starts at Y -64.
		IDhApiLevelWrapper wrapper = new IDhApiLevelWrapper() {
			public Object getWrappedMcObject() { return level; }
			public int getMinHeight() { return -64; }
		};
		var param = new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(wrapper));
		// A load listener puts a generator into worldGenOverrides under this wrapper, which the
		// next line reads back; if none does, generator is null and the requests below throw.
		DhApiEventRegister.listeners(DhApiLevelLoadEvent.class).forEach(l -> l.onLevelLoad(param));
		var generator = DhApi.worldGenOverrides.get(wrapper);
		System.out.println("DH generator registered: " + generator);
		AtomicInteger columns = new AtomicInteger();
		CompletableFuture<?>[] chunks = new CompletableFuture<?>[9];
		// i % 3 - 1 and i / 3 - 1 lay the nine requests on a 3x3 grid round chunk 0,0: i = 0 gives
		// -1,-1, i = 4 gives 0,0 and i = 8 gives 1,1. Each chunk adds the span count of every
		// column.
		for (int i = 0; i < 9; i++)
			chunks[i] = generator.generateChunks(i % 3 - 1, i / 3 - 1, chunk -> chunk.columns().forEach(c -> columns.addAndGet(c.size())));
		// generateChunks only queues requests; they are started from server ticks, so ticks must
		// run before the join below or it could wait for ever.
		for (int tick = 0; tick < 20; tick++) {
			server.tickServer();
			ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
			Thread.sleep(10);
		}
		// Waits for all nine chunks; a chunk that failed rethrows its failure here.
		CompletableFuture.allOf(chunks).join();
		System.out.println("ticks " + server.getTickCount() + ", DH chunks generated 9, terrain spans " + columns.get());

		// The player's client takes Voxy ingest packets: the far-LOD feed plans, generates and sends to it.
		ServerPlayNetworking.clientReceives(player, Mc3Networking.VOXY_INGEST);
		// Stops after 100 ticks or once 50 payloads have gone to the player, whichever comes
		// first.
		for (int tick = 0; tick < 100 && ServerPlayNetworking.sent(player).size() < 50; tick++) {
			server.tickServer();
			ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
			Thread.sleep(50);
		}
		// Each sent payload is cast to VoxyIngestPayload so the first three cube positions can be
		// printed.
		System.out.println("far-LOD cubes sent to the player after " + server.getTickCount() + " ticks: "
				+ ServerPlayNetworking.sent(player).size() + ", first " + ServerPlayNetworking.sent(player).stream().limit(3)
						.map(payload -> ((VoxyIngestPayload) payload).cubePos().toString()).toList());
		var unload = new DhApiEventParam<>(new DhApiLevelUnloadEvent.EventParam(wrapper));
		// The unload event lets listeners close the level's generator; a closed DhLodGenerator
		// cancels its queued requests and any new ones.
		DhApiEventRegister.listeners(DhApiLevelUnloadEvent.class).forEach(l -> l.onLevelUnload(unload));

		// The client: its entry point, then a camera at a few heights in a deep cubic level of the same
		// layers, whose highest layer lies in DH slab 1 (Y 4016..8096).
		for (var entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
			// Client entry points run the same way as the main ones, through onInitializeClient.
			System.out.println("client entry point " + entry.getAsString());
			((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
		}
		CubicLevel deep = new CubicLevel("mc3:deep", generatorOfLevel);
		// Sections are 16 blocks, so a camera at Y 4200 sits in section 262 (4200 / 16, rounded
		// down), inside this range.
		deep.setSectionRange(-4, 279);
		server.addLevel(deep);
		// Adding the player to the server's player list lets server-side code that walks the
		// players find it.
		server.getPlayerList().players.add(player);
		DhClientServerWorld dhWorld = new DhClientServerWorld();
		// The DH world is installed before any level loads, so the load below goes through it.
		SharedApi.setDhWorld(dhWorld);
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.level = new CubicClientLevel(deep);
		minecraft.player = new LocalPlayer(player.getUUID());
		minecraft.setSingleplayerServer(server);
		IClientLevelWrapper baseClient = ClientLevelWrapper.getWrapper(minecraft.level);
		// The server wrapper hands back the client wrapper, tying the deep server level to the
		// client level set on minecraft.
		dhWorld.getOrLoadLevel(new IServerLevelWrapper() {
			public IClientLevelWrapper tryGetClientLevelWrapper() { return baseClient; }
			public Object getWrappedMcObject() { return deep; }
			public int getMinHeight() { return -64; }
		});
		// Y 100 lies in slab 0 and Y 4200 in slab 1; 30 client ticks at each height give the
		// client tick listeners time to settle the active slabs and the debug lines.
		for (int y : new int[] {100, 4200}) {
			minecraft.gameRenderer.mainCamera().setPosition(new Vec3(0, y, 0));
			for (int tick = 0; tick < 30; tick++) {
				ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
				Thread.sleep(10);
			}
			System.out.println("camera Y " + y + ": active DH slabs " + DhSlabRegistry.active().stream()
					.map(slab -> slab.slab() + " from Y " + slab.minY()).toList() + "\n  " + String.join("\n  ", DhDebugLines.lines()));
		}
		// DH asks the slab's generator, which DH's level load gave it, for chunks; the server ticks run them.
		var slabGenerator = DhApi.worldGenOverrides.get(DhSlabRegistry.active().getFirst().server());
		// Starting at Integer.MIN_VALUE lets any span top replace it; it stays there if the chunk
		// holds no spans.
		AtomicInteger top = new AtomicInteger(Integer.MIN_VALUE);
		CompletableFuture<Void> slabChunk = slabGenerator.generateChunks(0, 0, chunk -> chunk.columns()
				.forEach(column -> column.forEach(span -> top.accumulateAndGet(span.topY(), Math::max))));
		// The slab's chunk is queued like the others and only runs from server ticks, for up to
		// 100 ticks.
		for (int tick = 0; tick < 100 && !slabChunk.isDone(); tick++) {
			server.tickServer();
			ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
			Thread.sleep(10);
		}
		// Rethrows the generation failure if the chunk failed.
		slabChunk.join();
		System.out.println("DH slab 1 generator " + slabGenerator + ": chunk 0,0 generated, highest span top Y " + top.get());
		// The client stops before the server, and the last line checks that SERVER_STOPPED cleared
		// the current server.
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
		System.out.println("server stopped, current server cleared: " + (Mc3.getCurrentServer() == null));
	}
}
