/*
 * Holds MC3's settings as public fields. It loads them from config/mc3.json with Gson and writes
 * them back in grouped order. load() decodes the file and upgrades legacy keys and values through
 * decode(), then swaps the static instance, saving again when the file had an older version.
 * decode() and a missing file both end in applyFarTerrain(), which fills the transient far-LOD
 * fields from farTerrainDistance or from the auto distance read from other mods' config files.
 * toJson() rebuilds the key order on every save and re-adds unknown keys kept at load. load(),
 * save() and set() share the class lock, while get() reads the instance without it.
 */
package dev.mc3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mc3.worldgen.DecorationStrategy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * MC3's on-disk configuration, {@code config/mc3.json}.
 *
 * <p>Keys are written in three groups (player, advanced, developer), each preceded by a
 * {@code _comment_*} entry that is ignored on load. Unknown keys found in the file are kept and
 * written back on save.
 */
public final class Mc3Config {

	/**
	 * Pretty printing affects only the saved layout. Gson skips transient fields, so the
	 * runtime-derived values and the load bookkeeping below never reach the file.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * A file whose configVersion is below this value, or absent and so read as 1, is backed up and
	 * rewritten on load. decode() always stamps this value on the loaded object.
	 */
	public static final int CONFIG_VERSION = 2;
	/** Stored distance -1: far terrain follows the installed LOD mod's configured distance. */
	public static final int FAR_TERRAIN_AUTO = -1;
	/** Stored distance 0: far terrain disabled entirely. */
	public static final int FAR_TERRAIN_OFF = 0;
	/** Smallest far terrain distance on the slider, in chunks. */
	public static final int FAR_TERRAIN_MIN = 16;
	/** The slider's far end, in chunks. */
	public static final int FAR_TERRAIN_MAX = 2048;
	/** Largest far feed distance, in chunks. */
	static final int FAR_FEED_MAX = 128;
	/** Auto distance, in chunks, when no LOD mod config supplies one. */
	static final int FAR_TERRAIN_FALLBACK = 128;
	/** Upper bound of the auto far terrain distance, in chunks. */
	public static final int FAR_TERRAIN_AUTO_MAX = 128;

	/** Range of an explicit vertical view distance; -1 means auto. */
	public static final int VERTICAL_VIEW_MIN = 2;
	public static final int VERTICAL_VIEW_MAX = 16;

	// ---- The documented player surface (written in this order) ----
	public int configVersion = CONFIG_VERSION;
	/**
	 * -1 selects auto. An explicit value belongs in VERTICAL_VIEW_MIN..VERTICAL_VIEW_MAX.
	 */
	public int verticalViewDistance = -1;
	/**
	 * Stored far terrain choice: -1 is auto, 0 is off and a positive value is a chunk count.
	 * applyFarTerrain() clamps positive values to at most FAR_TERRAIN_MAX and treats any negative
	 * value as auto, so 5000 acts as 2048 and -7 acts as auto.
	 */
	public int farTerrainDistance = -1;

	// ---- Derived at runtime by applyFarTerrain; never written. ----
	public transient boolean farLodEnabled = true;
	/**
	 * These hold their initializers until applyFarTerrain() runs. After that, voxyViewDistance
	 * never exceeds FAR_TERRAIN_AUTO_MAX, while farLodRadius can reach FAR_TERRAIN_MAX.
	 */
	public transient int voxyViewDistance = 64;
	public transient int farLodRadius = 0;

	// ---- Advanced tuning ----
	public int farLodWorkers = 0;
	public int farLodSurfaceDepthCubes = 2;
	public int farLodSendsPerTick = 40;
	public boolean farLodExactSky = false;
	public boolean farLodDecorate = false;
	/** System property {@code -Dmc3.voxyEdgeFade=on|off}, overriding {@link #voxyEdgeFade}. */
	public static final String VOXY_EDGE_FADE_PROPERTY = "mc3.voxyEdgeFade";
	/** System property {@code -Dmc3.farTerrainDistance=<integer>}, overriding {@link #farTerrainDistance}
	 *  in {@link #applyFarTerrain()}. The file keeps its own value. */
	public static final String FAR_TERRAIN_PROPERTY = "mc3.farTerrainDistance";
	/**
	 * Read once, when the class initialises, so setting the property later does not change what
	 * applyFarTerrain() sees.
	 */
	private static final String FAR_TERRAIN_OVERRIDE = System.getProperty(FAR_TERRAIN_PROPERTY);

	/** An integer property overrides the configured distance; a missing or malformed one keeps it. */
	static int farTerrainEffective(String property, int configured) {
		if (property == null) return configured;
		try {
			// Surrounding spaces are ignored: " 256 " yields 256, while "far" or "12.5" keeps the
			// configured value.
			return Integer.parseInt(property.trim());
		} catch (NumberFormatException e) {
			return configured;
		}
	}

	public boolean voxyEdgeFade = false;

	/** {@code on} and {@code off} override the configured edge fade; anything else keeps it. */
	public static boolean voxyEdgeFadeEffective(String property, boolean configured) {
		// equalsIgnoreCase is false for null, so an unset property reaches the final line. "ON"
		// and "Off" are both accepted.
		if ("on".equalsIgnoreCase(property)) return true;
		if ("off".equalsIgnoreCase(property)) return false;
		return configured; // auto / unset / unrecognized: defer to the config value
	}
	public boolean dhLodEnabled = true;
	public int dhWindowMinY = -64;

	public boolean debugCubeTraffic = false;
	public boolean debugCubeStateOverlay = false;
	/** Which cube states the debug overlay shows, and their fill colours. */
	public CubeStateOverlaySettings debugCubeStateOverlayStates = new CubeStateOverlaySettings();

	/**
	 * Serialised as its own nested JSON object under the debugCubeStateOverlayStates key. Each
	 * colour is ARGB, and all of them share the alpha byte 0x4D.
	 */
	public static final class CubeStateOverlaySettings {
		// ARGB fill colours, 0x4DRRGGBB.
		public boolean showNotStarted = true;
		public boolean showMirrorPending = true;
		public boolean showRenderWait = true;
		public boolean showMirrored = true;
		public boolean showRelight = true;
		public int fillNotStarted = 0x4D9E9E9E;
		public int fillMirrorPending = 0x4DFFD60A;
		public int fillRenderWait = 0x4DFF8800;
		public int fillMirrored = 0x4D2ECC40;
		public int fillRelight = 0x4D3498DB;
	}
	public int maxCubeUpdatesPerTick = 4096;

	// ---- Worldgen pipeline ----

	public int generationQueueLimit = 32_768;
	public int generationConcurrency = 48;
	public int generationStartsPerTick = 48;
	public boolean suppressHaloColumnGeneration = true;
	public boolean windowedColumnSections = true;
	public boolean haloColumnsPrimaryBandOnly = true;
	public boolean elideCanonicalAirSections = true;
	public boolean stubCoveredColumnSaves = true;
	public boolean skipCubeOwnedColumnSaveLight = true;
	public boolean skipGenerationOnlyColumnSaves = true;
	public int generationOnlySaveMaxInhabitedTicks = 6_000;

	/** Cube-generation pipeline selectors. */
	public static final String MODE_PER_CUBE = "per_cube";
	public static final String MODE_UNIFIED = "unified";
	public static final String MODE_DEFERRED_BAND = "deferred_band";
	/**
	 * Raw stored text, to be read through generationMode(), which maps unknown values to per_cube.
	 * When the file lacks this key, decode() fills it from unifiedGeneration.
	 */
	public String generationMode = MODE_PER_CUBE;

	/** The effective mode: unknown values fall back to {@code per_cube}. */
	public String generationMode() {
		// Matching is exact and case-sensitive, so "Unified" or a typo resolves to per_cube.
		if (MODE_UNIFIED.equals(generationMode))
			return MODE_UNIFIED;
		if (MODE_DEFERRED_BAND.equals(generationMode))
			return MODE_DEFERRED_BAND;
		return MODE_PER_CUBE;
	}

	/** Whether the effective mode is {@code deferred_band}. */
	public boolean usesDeferredBands() {
		return MODE_DEFERRED_BAND.equals(generationMode());
	}

	/** Decoration strategy name, parsed by {@link DecorationStrategy}. */
	public String decorationStrategy = "halo";

	/** The parsed decoration strategy. */
	public DecorationStrategy decorationStrategy() {
		// The name is parsed on every call and the result is not cached.
		return DecorationStrategy.parse(decorationStrategy);
	}

	/** Overridden by the system property {@code -Dmc3.fastSaves}. */
	public boolean fastSaves = false;
	/**
	 * Worker CPU affinity for the worldgen pools; empty means none. The environment variable
	 * {@code MC3_WORKER_AFFINITY} overrides it.
	 */
	public String worldgenWorkerAffinity = "";
	/**
	 * Background worldgen pool size: 0 keeps the default, N>0 is clamped to [1, default].
	 * {@code -Dmc3.worldgen.backgroundWorkers=N} takes precedence over this value.
	 */
	public int worldgenBackgroundWorkers = 0;

	/** Unknown keys from the loaded file, written back on save. */
	private transient JsonObject extraKeys = new JsonObject();
	/**
	 * Filled by decode() and logged by load(). needsRewrite marks a file older than CONFIG_VERSION
	 * and is cleared before the rewrite.
	 */
	private transient List<String> migrationNotes = new ArrayList<>();
	private transient boolean needsRewrite;

	/**
	 * Lets tests in the same package read needsRewrite without being able to clear it.
	 */
	boolean needsRewriteForTest() {
		return needsRewrite;
	}
	// Legacy keys read by migration; they are not kept as unknown keys.
	private static final Set<String> LEGACY_KEYS = Set.of("voxyViewDistance", "farLodEnabled", "farLodRadius",
			"unifiedGeneration", "maxQueuedLayerGenerations", "maxActiveLayerGenerations",
			"maxLayerGenerationStartsPerTick");

	/** Keys written in the player group. */
	private static final List<String> PLAYER_KEYS =
			List.of("configVersion", "verticalViewDistance", "farTerrainDistance", "fastSaves", "debugCubeStateOverlay");
	/** Keys written in the advanced group; the remaining fields form the developer group. */
	private static final List<String> ADVANCED_KEYS = List.of("decorationStrategy", "farLodDecorate", "farLodExactSky", "voxyEdgeFade", "worldgenWorkerAffinity", "worldgenBackgroundWorkers", "maxCubeUpdatesPerTick", "farLodSendsPerTick", "generationConcurrency", "generationStartsPerTick", "debugCubeStateOverlayStates");

	/**
	 * Starts as an all-default object, so get() never returns null before load() has run.
	 */
	private static Mc3Config instance = new Mc3Config();

	public static Mc3Config get() {
		return instance;
	}

	/** Replaces the active config. */
	static synchronized void set(Mc3Config replacement) {
		// Only the reference is swapped; the runtime far-terrain fields of the replacement are not
		// recomputed here.
		instance = replacement;
	}

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve("mc3.json");
	}

	public static synchronized void load() {
		Path path = configPath();
		// A missing file takes the else branch, which writes the defaults.
		if (Files.isRegularFile(path)) {
			try (Reader reader = Files.newBufferedReader(path)) {
				// A file whose top level is not an object throws here. That failure, and any
				// failure inside decode(), lands in the catch below and leaves the previous
				// instance active.
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				Mc3Config loaded = decode(json);
				if (loaded != null) {
					// Logged whenever the key is absent, including when unifiedGeneration is also
					// absent and per_cube was picked as the default.
					if (!json.has("generationMode"))
						Mc3.LOGGER.info("Config {} predates generationMode: derived {} from the legacy unifiedGeneration flag " + "(select the mode explicitly to override)", path, loaded.generationMode);
					// Every migration is announced in the log.
					for (String note : loaded.migrationNotes)
						Mc3.LOGGER.info("Config migration: {}", note);
					// Installed before save() runs, because save() serialises the static instance
					// rather than a parameter.
					instance = loaded;
					if (loaded.needsRewrite) {
						// The backup comes before save() so the older file is copied before it is
						// overwritten. The flag is cleared first, so the object in memory no
						// longer reports a pending migration.
						backUpLegacyFile(path);
						loaded.needsRewrite = false;
						save();
					}
					// Lists the overrides in effect but does not apply them; each override is
					// applied by the code that reads its property or variable.
					logEffectiveOverrides(System::getProperty, System::getenv, loaded)
							.forEach(line -> Mc3.LOGGER.info("{}", line));
				}
			} catch (IOException | RuntimeException e) {
				Mc3.LOGGER.warn("Failed to read {}, using defaults", path, e);
				// The kept instance still gets its runtime far-terrain values.
				instance.applyFarTerrain();
			}
		} else {
			// No file yet: derive the runtime values and write the defaults.
			instance.applyFarTerrain();
			save();
		}
	}

	/** Keeps a one-time copy of the pre-migration file next to it. */
	private static void backUpLegacyFile(Path path) {
		// The backup sits beside the original, named mc3.json.v1.bak.
		Path backup = path.resolveSibling(path.getFileName() + ".v1.bak");
		try {
			// An existing backup is never replaced, so a later migration keeps the first copy.
			if (!Files.exists(backup)) {
				Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
				Mc3.LOGGER.info("Config migration: kept the original file as {}", backup);
			}
		} catch (IOException e) {
			// A failed backup is only logged; load() still goes on to rewrite the file.
			Mc3.LOGGER.warn("Could not back up {} to {}", path, backup, e);
		}
	}

	/** Active JVM-property and environment overrides of the current config. */
	public static List<String> activeOverrides() {
		// Uses the same lookups as load time, checked against whatever config get() currently
		// returns.
		return logEffectiveOverrides(System::getProperty, System::getenv, get());
	}

	/** Describes each setting whose config value is overridden by a JVM property or environment variable. */
	static List<String> logEffectiveOverrides(
		java.util.function.UnaryOperator<String> property,
		java.util.function.UnaryOperator<String> environment,
		Mc3Config config
	) {
		// The lookups are passed in as parameters, so callers can supply fixed maps in place of
		// the real JVM properties and environment.
		List<String> lines = new ArrayList<>();
		String fastSaves = property.apply("mc3.fastSaves");
		// Any present value counts. Boolean.parseBoolean turns everything except a
		// case-insensitive "true" into false, so -Dmc3.fastSaves=yes is reported as false.
		if (fastSaves != null) {
			lines.add(
				"Effective fastSaves=" +
					Boolean.parseBoolean(fastSaves) +
					" from JVM property -Dmc3.fastSaves (config value " +
					config.fastSaves +
					" is ignored)"
			);
		}
		String workers = property.apply("mc3.worldgen.backgroundWorkers");
		if (workers != null) {
			// The trimmed text is echoed as given. The pool size itself is clamped where
			// WorldgenExecutors.backgroundPoolSize reads the same property.
			lines.add(
				"Effective worldgenBackgroundWorkers=" +
					workers.trim() +
					" from JVM property -Dmc3.worldgen.backgroundWorkers" +
					" (config value " +
					config.worldgenBackgroundWorkers +
					" is ignored)"
			);
		}
		String edgeFade = property.apply(VOXY_EDGE_FADE_PROPERTY);
		// Mirrors voxyEdgeFadeEffective: values other than on and off do not override, so they are
		// not reported.
		if ("on".equalsIgnoreCase(edgeFade) || "off".equalsIgnoreCase(edgeFade)) {
			lines.add(
				"Effective voxyEdgeFade=" +
					voxyEdgeFadeEffective(edgeFade, config.voxyEdgeFade) +
					" from JVM property -D" +
					VOXY_EDGE_FADE_PROPERTY +
					" (config value " +
					config.voxyEdgeFade +
					" is ignored)"
			);
		}
		String far = property.apply(FAR_TERRAIN_PROPERTY);
		// Integer.MIN_VALUE is passed as the configured value, so an unparseable property comes
		// back unchanged and is skipped. "abc" is therefore not listed, while " 300 " is.
		if (
			far != null &&
			farTerrainEffective(far, Integer.MIN_VALUE) != Integer.MIN_VALUE
		) {
			lines.add(
				"Effective farTerrainDistance=" +
					far.trim() +
					" from JVM property -D" +
					FAR_TERRAIN_PROPERTY +
					" (config value " +
					config.farTerrainDistance +
					" is ignored)"
			);
		}
		String affinity = environment.apply(
			"MC3_WORKER_AFFINITY"
		);
		// A blank variable is not treated as an override.
		if (affinity != null && !affinity.isBlank()) {
			lines.add(
				"Effective worldgenWorkerAffinity=" +
					affinity.trim() +
					" from environment variable " +
					"MC3_WORKER_AFFINITY" +
					" (config value '" +
					config.worldgenWorkerAffinity +
					"' is ignored)"
			);
		}
		return lines;
	}

	/**
	 * Decodes a config object and migrates legacy keys; returns null when Gson yields no object.
	 */
	static Mc3Config decode(JsonObject json) {
		// Gson fills the fields present in the JSON and leaves the rest at their initializers.
		// Legacy keys and comment keys have no matching field, so they are ignored at this step.
		Mc3Config loaded = GSON.fromJson(json, Mc3Config.class);
		if (loaded == null) return null;
		// A file without a numeric configVersion counts as version 1.
		int version = json.has("configVersion") && json.get("configVersion").isJsonPrimitive()
				? json.get("configVersion").getAsInt() : 1;
		loaded.needsRewrite = version < CONFIG_VERSION;
		// Stamped after the comparison above, so a file reading 1 is written back as 2.
		loaded.configVersion = CONFIG_VERSION;
		loaded.migrationNotes = new ArrayList<>();
		if (!json.has("generationMode")) {
			// A missing, non-primitive or true unifiedGeneration gives per_cube; only an explicit
			// false gives deferred_band.
			boolean unified = !json.has("unifiedGeneration")
					|| !json.get("unifiedGeneration").isJsonPrimitive()
					|| json.get("unifiedGeneration").getAsBoolean();
			loaded.generationMode = unified ? MODE_PER_CUBE : MODE_DEFERRED_BAND;
		}
		// Each legacy count is copied only when its new key is absent. A file holding both keeps
		// the new value and logs no note.
		renameInt(json, loaded, "maxActiveLayerGenerations", "generationConcurrency",
				value -> loaded.generationConcurrency = value);
		renameInt(json, loaded, "maxLayerGenerationStartsPerTick", "generationStartsPerTick",
				value -> loaded.generationStartsPerTick = value);
		renameInt(json, loaded, "maxQueuedLayerGenerations", "generationQueueLimit",
				value -> loaded.generationQueueLimit = value);
		// Legacy far-LOD keys are consulted only while farTerrainDistance is missing. Once it
		// exists they are ignored, but they are still dropped from the extras.
		if (!json.has("farTerrainDistance")) {
			boolean anyLegacy = json.has("farLodEnabled") || json.has("voxyViewDistance")
					|| json.has("farLodRadius");
			if (anyLegacy) {
				// Missing legacy keys default to enabled, a 64-chunk feed and radius 0. For
				// example, a file with only farLodRadius=300 yields 300 chunks, and
				// farLodEnabled=false yields off.
				boolean enabled = !json.has("farLodEnabled") || json.get("farLodEnabled").getAsBoolean();
				int feed = json.has("voxyViewDistance") ? json.get("voxyViewDistance").getAsInt() : 64;
				int radius = json.has("farLodRadius") ? json.get("farLodRadius").getAsInt() : 0;
				loaded.farTerrainDistance = legacyFarTerrain(enabled, feed, radius);
				loaded.migrationNotes.add("farLodEnabled=" + enabled + ", voxyViewDistance=" + feed
						+ ", farLodRadius=" + radius + " -> farTerrainDistance="
						+ describeFarTerrain(loaded.farTerrainDistance));
			}
		}
		JsonObject extras = new JsonObject();
		Set<String> known = knownKeys();
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			String key = entry.getKey();
			// A key is kept as an extra only if it is not a serialised field, not a legacy key
			// consumed by migration, and not a group comment, since toJson() writes the comments
			// anew.
			if (!known.contains(key) && !LEGACY_KEYS.contains(key) && !key.startsWith("_comment")) {
				extras.add(key, entry.getValue());
			}
		}
		loaded.extraKeys = extras;
		// Derives the loaded object's transient far-terrain fields, taking in the system property
		// override and the auto lookup.
		loaded.applyFarTerrain();
		return loaded;
	}

	private static void renameInt(
		JsonObject json,
		Mc3Config loaded,
		String legacyKey,
		String newKey,
		java.util.function.IntConsumer setter
	) {
		// getAsInt throws on a non-numeric legacy value, and that failure aborts the whole load.
		if (json.has(legacyKey) && !json.has(newKey)) {
			int value = json.get(legacyKey).getAsInt();
			setter.accept(value);
			loaded.migrationNotes.add(legacyKey + "=" + value + " -> " + newKey);
		}
	}

	/** Maps the legacy farLodEnabled / voxyViewDistance / farLodRadius triple to a far terrain distance:
	 *  disabled or a non-positive feed is off, a positive radius is kept, otherwise auto. */
	static int legacyFarTerrain(boolean enabled, int voxy, int radius) {
		// Checked before the radius, so farLodEnabled=false with radius 200 is still off.
		if (!enabled || voxy <= 0) return FAR_TERRAIN_OFF;
		// A radius above FAR_TERRAIN_MAX is cut to 2048. A radius of 0 or below maps to auto (-1).
		return radius > 0 ? Math.clamp(radius, 1, FAR_TERRAIN_MAX) : FAR_TERRAIN_AUTO;
	}

	// ---- Far-terrain slider steps (chunks); granularity coarsens towards the far end. ----
	public static final int FAR_TERRAIN_STEPS = 40;
	/** Far terrain distances above this many chunks fill slowly. */
	public static final int FAR_TERRAIN_SLOW_FILL_ABOVE = 256;

	public static int farTerrainStepChunks(int step) {
		// Out-of-range steps are clamped to 0..39 first. Worked values: step 0 gives 16, 15 gives
		// 256, 16 gives 288, 23 gives 512, 24 gives 576, 31 gives 1024, 32 gives 1152 and 39 gives
		// 2048, so the bands join without gaps or repeats.
		int s = Math.clamp(step, 0, FAR_TERRAIN_STEPS - 1);
		if (s < 16) return (s + 1) * 16;           //  16-256 chunks
		if (s < 24) return 256 + (s - 15) * 32;    //  288-512
		if (s < 32) return 512 + (s - 23) * 64;    //  576-1024
		return 1024 + (s - 31) * 128;              // 1152-2048
	}
	public static int farTerrainStepOf(int chunks) {
		// Linear search over all 40 steps for the nearest chunk value. bestDiff starts at
		// Integer.MAX_VALUE, so step 0 always qualifies.
		int best = 0, bestDiff = Integer.MAX_VALUE;
		for (int s = 0; s < FAR_TERRAIN_STEPS; s++) {
			int diff = Math.abs(farTerrainStepChunks(s) - chunks);
			// Using <= lets the later step win a tie: 272 chunks is 16 away from both 256 (step
			// 15) and 288 (step 16), and maps to step 16. Values outside the range map to the end
			// steps, so -1 maps to step 0.
			if (diff <= bestDiff) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}

	/** The slider label, in chunks and blocks. */
	public static String farTerrainLabel(int chunks) {
		return String.format(java.util.Locale.ROOT, "%,d chunks (%,d blocks)",
				chunks, chunks * 16L);
	}

	/** Stored distance as text: auto, off or a chunk count. */
	static String describeFarTerrain(int mrd) {
		// Negative values other than -1 print as a chunk count, for example "-5 chunks".
		return mrd == FAR_TERRAIN_AUTO ? "auto" : mrd == FAR_TERRAIN_OFF ? "off" : mrd + " chunks";
	}

	private static Set<String> knownKeys() {
		Set<String> keys = new java.util.LinkedHashSet<>();
		// Every instance field that Gson writes becomes a known key, so a newly added
		// non-transient field is kept out of the extras without further changes.
		for (Field field : Mc3Config.class.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
			keys.add(field.getName());
		}
		return keys;
	}

	/**
	 * Derives the runtime far-terrain values from {@link #farTerrainDistance} or its system property
	 * override: off disables far LOD; otherwise {@link #farLodRadius} is the distance (the auto distance
	 * when negative) and {@link #voxyViewDistance} is that distance capped at 128 chunks.
	 */
	public void applyFarTerrain() {
		// When the property override is an integer, it replaces the stored value here without
		// changing farTerrainDistance itself.
		int mrd = farTerrainEffective(FAR_TERRAIN_OVERRIDE, farTerrainDistance);
		if (mrd == FAR_TERRAIN_OFF) {
			farLodEnabled = false;
			voxyViewDistance = 0;
			farLodRadius = 0;
		} else {
			// Worked examples: 300 gives radius 300 and feed 128; 64 gives 64 and 64; 5000 is
			// clamped to radius 2048 with feed 128. -1 uses the auto distance, which lies in
			// 16..128, so the feed equals the radius.
			int magnitude = mrd > 0 ? Math.clamp(mrd, 1, FAR_TERRAIN_MAX) : autoFarTerrainDistance();
			farLodEnabled = true;
			farLodRadius = magnitude;
			voxyViewDistance = Math.min(magnitude, FAR_TERRAIN_AUTO_MAX);
		}
	}

	/** The auto far terrain distance, read from the installed mods' configs; the fallback when the loader
	 *  is not available. */
	public static int autoFarTerrainDistance() {
		Path dir;
		try {
			dir = FabricLoader.getInstance().getConfigDir();
		} catch (RuntimeException | LinkageError e) { // loader not initialised
			// Returns FAR_TERRAIN_AUTO_MAX, which has the same value as the fallback, when the
			// loader cannot be reached.
			return FAR_TERRAIN_AUTO_MAX;
		}
		return autoFarTerrainDistance(dir, voxyInstalled());
	}

	/**
	 * The auto far terrain distance from the first source that gives a positive value: Voxy's config
	 * (when Voxy is installed), then Distant Horizons' config, then voxyworldgenv2's generation radius.
	 * The result is clamped by {@link #capAuto(int)}.
	 */
	static int autoFarTerrainDistance(Path dir, boolean voxyInstalled) {
		// Voxy's file is read only when Voxy is loaded. The other two files are tried whenever
		// they exist, whether or not their mods are loaded.
		if (voxyInstalled) {
			int chunks = parseVoxyRenderDistanceChunks(readConfigFile(dir, VOXY_CONFIG_FILE));
			// section_render_distance 2.5 gives 80 chunks. A value of 8 gives 256, which capAuto
			// cuts to 128.
			if (chunks > 0) return capAuto(chunks);
		}
		int chunks = parseDistantHorizonsRadius(readConfigFile(dir, "DistantHorizons.toml"));
		// A Distant Horizons radius of 10 is raised to FAR_TERRAIN_MIN, which is 16.
		if (chunks > 0) return capAuto(chunks);
		int radius = parseGenerationRadius(readConfigFile(dir, "voxyworldgenv2.json"));
		if (radius > 0) return capAuto(radius);
		// Reached when no source yields a positive value, including when every source holds zero
		// or a negative setting.
		return FAR_TERRAIN_FALLBACK;
	}

	static int capAuto(int chunks) {
		return Math.clamp(chunks, FAR_TERRAIN_MIN, FAR_TERRAIN_AUTO_MAX);
	}

	/**
	 * Raw {@code lodChunkRenderDistanceRadius} from Distant Horizons' {@code DistantHorizons.toml},
	 * in chunks; 0 when the key is absent or unparseable. A line scan — not a TOML parse — so this
	 * stays dependency-free.
	 */
	static int parseDistantHorizonsRadius(String toml) {
		try {
			// \R matches any line-break sequence, so CRLF files split the same way. The first line
			// whose key before '=' is exactly lodChunkRenderDistanceRadius decides the result; a
			// longer key with the same prefix fails the check below and is skipped.
			for (String line : toml.split("\\R")) {
				String trimmed = line.strip();
				if (!trimmed.startsWith("lodChunkRenderDistanceRadius")) continue;
				int eq = trimmed.indexOf('=');
				if (eq <= 0 || !trimmed.substring(0, eq).strip().equals("lodChunkRenderDistanceRadius")) continue;
				String value = trimmed.substring(eq + 1);
				int hash = value.indexOf('#');
				// Strips a trailing TOML comment, so "lodChunkRenderDistanceRadius = 256 # chunks"
				// parses as 256. A malformed value throws, and the catch returns 0 without trying
				// later lines.
				if (hash >= 0) value = value.substring(0, hash);
				return Integer.parseInt(value.strip());
			}
		} catch (RuntimeException e) {
			return 0;
		}
		return 0;
	}

	/**
	 * Voxy's {@code section_render_distance}, counted in 32-chunk regions, converted to chunks;
	 * 0 when absent, not a number, or unparseable.
	 */
	static int parseVoxyRenderDistanceChunks(String json) {
		try {
			JsonObject object = JsonParser.parseString(json).getAsJsonObject();
			JsonElement value = object.get("section_render_distance");
			if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return 0;
			// The value counts 32-chunk regions and may be fractional; it is rounded after
			// scaling, so 1.5 becomes 48.
			return Math.round(value.getAsFloat() * 32f);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * {@code voxyworldgenv2.json}'s {@code generationRadius}; 0 when absent or unparseable.
	 */
	static int parseGenerationRadius(String json) {
		try {
			JsonElement value = JsonParser.parseString(json).getAsJsonObject().get("generationRadius");
			// getAsInt on a non-numeric value throws and is caught. A negative radius is returned
			// as is and rejected by the caller's positive check.
			return value == null ? 0 : value.getAsInt();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String readConfigFile(Path dir, String name) {
		try {
			Path file = dir.resolve(name);
			// A missing file and a read failure both return no text, which each parser above
			// treats as giving no value, that is 0.
			return Files.isRegularFile(file) ? Files.readString(file) : "";
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	public static boolean distantHorizonsInstalled() {
		try {
			return FabricLoader.getInstance().isModLoaded("distanthorizons");
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * True if either supported LOD mod is loaded. Each check returns false when the loader is
	 * unavailable.
	 */
	public static boolean lodModInstalled() {
		return voxyInstalled() || distantHorizonsInstalled();
	}

	/** Whether the Voxy mod is loaded; false when the loader is not available. */
	public static boolean voxyInstalled() {
		try {
			return FabricLoader.getInstance().isModLoaded("voxy");
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/** Voxy's config file name (under the config directory). */
	static final String VOXY_CONFIG_FILE = "voxy-config.json";

	// ---- Serialisation ----

	/** Builds the emitted tree: config version, then the player, advanced and developer groups, each
	 *  with its comment, then any unknown keys kept from the loaded file. */
	JsonObject toJson() {
		// Gson's tree holds every non-transient field. The loops below re-emit those fields in
		// group order, which is the order the file keeps, because JsonObject preserves insertion
		// order.
		JsonObject tree = GSON.toJsonTree(this).getAsJsonObject();
		JsonObject out = new JsonObject();
		copy(out, tree, PLAYER_KEYS, "_comment_player", "Player-facing settings: edit these in-game under Options > MC3 Settings. "
				+ "farTerrainDistance: -1 = auto (follow Voxy), 0 = off, otherwise chunks. "
				+ "verticalViewDistance: -1 = auto (follow render distance), otherwise 2..16.");
		copy(out, tree, ADVANCED_KEYS, "_comment_advanced", "Advanced settings (Options > MC3 Settings > Advanced). The performance preset and " + "generation speed shown in-game are derived from these values; a mix that matches no preset " + "shows as Custom.");
		// Every remaining key is a developer key, in declaration order.
		List<String> developer = new ArrayList<>();
		// configVersion is listed in PLAYER_KEYS, so it never reappears in the developer group.
		for (String key : tree.keySet()) {
			if (!PLAYER_KEYS.contains(key) && !ADVANCED_KEYS.contains(key)) developer.add(key);
		}
		copy(out, tree, developer, "_comment_developer", "DEVELOPER keys: kill-switches (including dhLodEnabled, dhWindowMinY for Distant " + "Horizons), pipeline selection and tuning constants for comparative debugging. " + "Not shown in-game; leave at the defaults unless asked. generationQueueLimit, " + "generationConcurrency and generationStartsPerTick apply to generationMode deferred_band only.");
		// Unknown keys from the loaded file are written back unchanged.
		for (Map.Entry<String, JsonElement> entry : extraKeys.entrySet()) {
			// A kept unknown key never overwrites a real field or a comment that has the same
			// name.
			if (!out.has(entry.getKey())) out.add(entry.getKey(), entry.getValue());
		}
		return out;
	}

	/** Copies {@code keys} (absent keys skipped) into {@code out}, emitting the group comment first. */
	private static void copy(JsonObject out, JsonObject tree, List<String> keys, String commentKey, String comment) {
		// configVersion leads the file, ahead of the player group's comment.
		if (!commentKey.equals("_comment_player")) {
			out.addProperty(commentKey, comment);
		} else {
			// Written from the constant rather than the field. The key loop below skips
			// configVersion, so it appears only once, at the top of the file.
			out.addProperty("configVersion", CONFIG_VERSION);
			out.addProperty(commentKey, comment);
		}
		for (String key : keys) {
			if (tree.has(key) && !key.equals("configVersion")) out.add(key, tree.get(key));
		}
	}

	public static synchronized void save() {
		Path path = configPath();
		try {
			// Creates the config directory when it is absent. I/O failures are logged rather than
			// thrown, so callers such as load() carry on.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path)) {
				GSON.toJson(instance.toJson(), writer);
			}
		} catch (IOException e) {
			Mc3.LOGGER.warn("Failed to write {}", path, e);
		}
	}
}
