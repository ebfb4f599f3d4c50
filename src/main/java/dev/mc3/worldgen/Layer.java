/*
 * Describes one vertical slice of the world: its inclusive Y bounds, the noise settings and biome
 * source it generates with, how its generator's native Y band maps onto those bounds, and optional
 * far-LOD presence. CODEC decodes and checks a single layer, and STACK_CODEC checks a whole list
 * for ascending, non-overlapping order and at most one primary. The accessors convert between
 * world block Y, cube Y, quart Y and generator-local Y through shift, and fold generator Y back
 * into the native band for repeating layers. generationFingerprint hashes a canonical JSON
 * encoding of the layer, minus far-LOD presence, into a stable identifier.
 */
package dev.mc3.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;

import org.jetbrains.annotations.Nullable;

/**
 * One vertical layer: a bounded Y band, the settings it renders with, the biomes it places, and optional
 * local generation semantics.
 */
public record Layer(
		int minY,
		int maxY,
		Holder<NoiseGeneratorSettings> settings,
		BiomeSource biomeSource,
		boolean primary,
		LayerVerticalMode verticalMode,
		LayerVerticalExtension verticalExtension,
		LayerRules rules,
		@org.jetbrains.annotations.Nullable DensityFunction farLodPresence) {
	/**
	 * Optional fields fall back to the same defaults the short constructors use; an absent
	 * far_lod_presence becomes null, and Layer::validate checks each layer the codec produces.
	 */
	public static final Codec<Layer> CODEC = RecordCodecBuilder.<Layer>create(instance ->
			instance.group(
					Codec.intRange(-30_000_000, 29_999_999).fieldOf("min_y").forGetter(Layer::minY),
					Codec.intRange(-30_000_000, 29_999_999).fieldOf("max_y").forGetter(Layer::maxY),
					NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(Layer::settings),
					BiomeSource.CODEC.fieldOf("biome_source").forGetter(Layer::biomeSource),
					Codec.BOOL.optionalFieldOf("primary", false).forGetter(Layer::primary),
					LayerVerticalMode.CODEC.optionalFieldOf("vertical_mode", LayerVerticalMode.LEGACY_CLIPPED)
							.forGetter(Layer::verticalMode),
					LayerVerticalExtension.CODEC.optionalFieldOf("vertical_extension", LayerVerticalExtension.EVALUATE)
							.forGetter(Layer::verticalExtension),
					LayerRules.CODEC.optionalFieldOf("rules", LayerRules.DEFAULT)
							.forGetter(Layer::rules),
					DensityFunction.CODEC.optionalFieldOf("far_lod_presence").forGetter(layer ->
							Optional.ofNullable(layer.farLodPresence())))
					.apply(instance, (minY, maxY, settings, biomeSource, primary, verticalMode, verticalExtension,
							rules, farLodPresence) ->
							new Layer(minY, maxY, settings, biomeSource, primary, verticalMode, verticalExtension,
									rules, farLodPresence.orElse(null))))
			.validate(Layer::validate);

	// Each layer validates only locally; the stack codec checks ordering and the primary count.
	public static final Codec<List<Layer>> STACK_CODEC = CODEC.listOf().validate(Layer::validateStack);

	/**
	 * The shorter constructors fill in LEGACY_CLIPPED, EVALUATE, default rules and no far-LOD
	 * presence, matching the codec defaults.
	 */
	public Layer(int minY, int maxY, Holder<NoiseGeneratorSettings> settings, BiomeSource biomeSource, boolean primary) {
		this(minY, maxY, settings, biomeSource, primary, LayerVerticalMode.LEGACY_CLIPPED,
				LayerVerticalExtension.EVALUATE, LayerRules.DEFAULT);
	}

	public Layer(int minY, int maxY, Holder<NoiseGeneratorSettings> settings, BiomeSource biomeSource, boolean primary,
			LayerRules rules) {
		this(minY, maxY, settings, biomeSource, primary, LayerVerticalMode.LEGACY_CLIPPED,
				LayerVerticalExtension.EVALUATE, rules);
	}

	public Layer(int minY, int maxY, Holder<NoiseGeneratorSettings> settings, BiomeSource biomeSource, boolean primary,
			LayerVerticalMode verticalMode, LayerVerticalExtension verticalExtension, LayerRules rules) {
		this(minY, maxY, settings, biomeSource, primary, verticalMode, verticalExtension, rules, null);
	}

	/**
	 * Takes a vertical mode but not an extension, which defaults to EVALUATE.
	 */
	public Layer(int minY, int maxY, Holder<NoiseGeneratorSettings> settings, BiomeSource biomeSource, boolean primary,
			LayerVerticalMode verticalMode, LayerRules rules) {
		this(minY, maxY, settings, biomeSource, primary, verticalMode, LayerVerticalExtension.EVALUATE, rules);
	}

	private static DataResult<Layer> validate(Layer layer) {
		// Equal bounds are allowed and make a one-block layer.
		if (layer.minY > layer.maxY) {
			return DataResult.error(() -> "Layer min_y must not exceed max_y, got " + layer.minY
					+ ".." + layer.maxY);
		}
		// Repeating needs a mode that moves the band, so LEGACY_CLIPPED with REPEAT is refused.
		if (layer.verticalExtension == LayerVerticalExtension.REPEAT
				&& layer.verticalMode == LayerVerticalMode.LEGACY_CLIPPED) {
			return DataResult.error(() -> "Layer vertical_extension repeat requires vertical_mode translated or absolute");
		}
		return DataResult.success(layer);
	}

	private static DataResult<List<Layer>> validateStack(List<Layer> layers) {
		if (layers.isEmpty()) {
			return DataResult.error(() -> "Layer stack must not be empty");
		}
		int primaries = 0;
		// Kept as a long so minY plus height cannot overflow; the first layer always passes.
		long previousUpper = Long.MIN_VALUE;
		for (Layer layer : layers) {
			// A layer spanning 0..63 sets the next allowed start to 64, so touching layers pass
			// and gaps are allowed.
			if (layer.minY < previousUpper) {
				return DataResult.error(() -> "Layers must be ascending and non-overlapping (layer starting at "
						+ layer.minY + ")");
			}
			if (layer.primary) {
				primaries++;
			}
			previousUpper = layer.minY + (long) layer.height();
		}
		// A stack with no primary layer is accepted.
		if (primaries > 1) {
			return DataResult.error(() -> "At most one layer may be marked primary");
		}
		return DataResult.success(layers);
	}

	public int height() {
		// Bounds are inclusive: -64..319 gives 384; toIntExact throws if the span does not fit an
		// int.
		return Math.toIntExact((long) this.maxY - this.minY + 1L);
	}

	// The arithmetic shift floors block coordinates, negatives included, to their cube.
	public int minCubeY() {
		// Shifting by 4 floors toward negative infinity: -1 gives cube -1, -17 gives cube -2.
		return this.minY >> 4;
	}

	public int maxCubeY() {
		return this.maxY >> 4;
	}

	public int cubeCount() {
		// For -64..319 the cubes run from -4 to 19, which is 24 cubes.
		return Math.toIntExact((long) this.maxCubeY() - this.minCubeY() + 1L);
	}

	// Block bounds padded out to whole cubes.
	public int paddedMinY() {
		// A layer spanning 10..20 pads to 0..31.
		return this.minCubeY() << 4;
	}

	public int paddedMaxY() {
		return (this.maxCubeY() << 4) + 15;
	}

	public boolean containsCubeY(int cubeY) {
		return cubeY >= this.minCubeY() && cubeY <= this.maxCubeY();
	}

	// The blocks of an intersecting cube that lie inside the layer.
	public int minWritableY(int cubeY) {
		this.requireIntersectingCube(cubeY);
		// For a layer spanning 10..100, cube 0 writes blocks 10..15 and cube 6 writes 96..100; a
		// cube outside the layer throws.
		return Math.max(this.minY, cubeY << 4);
	}

	public int maxWritableY(int cubeY) {
		this.requireIntersectingCube(cubeY);
		return Math.min(this.maxY, (cubeY << 4) + 15);
	}

	/**
	 * Unlike minWritableY this never throws; a block outside the given cube simply gives false.
	 */
	public boolean containsWritableBlock(int cubeY, int blockY) {
		return this.containsCubeY(cubeY)
				&& this.contains(blockY)
				&& blockY >= cubeY << 4
				&& blockY <= (cubeY << 4) + 15;
	}

	private void requireIntersectingCube(int cubeY) {
		if (!this.containsCubeY(cubeY)) {
			throw new IllegalArgumentException("Cube y " + cubeY + " does not intersect layer " + stableKey());
		}
	}

	// The noise band native to the layer's settings.
	public int nativeMinY() {
		return this.settings.value().noiseSettings().minY();
	}

	public int nativeHeight() {
		return this.settings.value().noiseSettings().height();
	}

	// Offset from the native band to the layer's world band; zero for absolute layers.
	public int shift() {
		// A layer at 320 whose settings start at -64 shifts by 384, so world Y 400 becomes
		// generator Y 16.
		return this.verticalMode == LayerVerticalMode.ABSOLUTE ? 0 : this.minY - this.nativeMinY();
	}

	public int shiftQuart() {
		// Quarts are four blocks, and the shift floors, so a shift of -6 gives -2.
		return this.shift() >> 2;
	}

	// Maps between world quarts and generator-local quarts.
	public int generatorQuartY(int worldQuartY) {
		// Converts through the quart's lowest block, so a shift not divisible by 4 rounds toward
		// negative infinity.
		return QuartPos.fromBlock(this.generatorY(QuartPos.toBlock(worldQuartY)));
	}

	public int worldQuartY(int generatorQuartY) {
		return QuartPos.fromBlock(QuartPos.toBlock(generatorQuartY) + this.shift());
	}

	// Legacy clipped layers generate at most their native height.
	public int generationHeight() {
		// A clipped layer 1000 blocks tall over a 384-block native band generates only 384.
		return this.verticalMode == LayerVerticalMode.LEGACY_CLIPPED
				? Math.min(this.nativeHeight(), this.height())
				: this.height();
	}

	// Absolute generation starts at the layer's world floor; otherwise at the native floor.
	public int generationMinY() {
		return this.verticalMode == LayerVerticalMode.ABSOLUTE ? this.minY : this.nativeMinY();
	}

	// World Y to generator-local Y.
	public int generatorY(int worldY) {
		return worldY - this.shift();
	}

	public boolean repeatsNativeBand() {
		// True only when a moving mode generates more height than the native band provides, so
		// EVALUATE or an equal height never repeats.
		return this.verticalExtension == LayerVerticalExtension.REPEAT
				&& this.verticalMode != LayerVerticalMode.LEGACY_CLIPPED
				&& this.generationHeight() > this.nativeHeight();
	}

	// Repeating needs a source band whose floor and height are both multiples of 16.
	public void requireRepeatableBand() {
		if (this.verticalExtension != LayerVerticalExtension.REPEAT) {
			return;
		}
		NoiseSettings noise = this.settings.value().noiseSettings();
		// Java's remainder keeps the sign, yet any multiple of 16 still gives 0: -64 passes, -60
		// gives -12 and fails.
		if (this.generationMinY() % 16 != 0 || noise.height() % 16 != 0) {
			throw new IllegalStateException("Layer vertical_extension repeat requires a section-aligned source noise band, got band min_y "
					+ this.generationMinY() + " height " + noise.height() + " for layer " + this.stableKey());
		}
	}

	/**
	 * For a band starting at -64 with height 384, generator Y 400 maps to -64 + (464 mod 384) =
	 * 16; values below the band's top, including those below its floor, come back unchanged.
	 */
	public int repeatBandY(int generatorY) {
		int minY = this.generationMinY();
		int height = this.nativeHeight();
		if (generatorY < minY + height) {
			return generatorY;
		}
		return minY + Math.floorMod(generatorY - minY, height);
	}

	// Section just above the first native band.
	public int repeatBandEndSectionY() {
		// For a band starting at -64 with height 384 this is block 320, section 20.
		return SectionPos.blockToSectionCoord(this.generationMinY() + this.nativeHeight());
	}

	public boolean contains(int blockY) {
		return blockY >= this.minY && blockY <= this.maxY;
	}

	public boolean intersects(int minBlockY, int maxBlockY) {
		if (minBlockY > maxBlockY) {
			throw new IllegalArgumentException("Minimum y must not exceed maximum y");
		}
		// Both ranges are inclusive, so a range ending exactly at minY intersects; an inverted
		// range throws.
		return this.minY <= maxBlockY && this.maxY >= minBlockY;
	}

	public String stableKey() {
		// Depends only on the bounds and is used to name the layer in error messages.
		return "y:" + this.minY + ".." + this.maxY;
	}

	public String generationFingerprint(HolderLookup.Provider registries) {
		// The far-LOD presence function is left out of the fingerprint.
		Layer canonical = this.farLodPresence == null
				? this
				: new Layer(this.minY, this.maxY, this.settings, this.biomeSource, this.primary,
						this.verticalMode, this.verticalExtension, this.rules);
		// Encoding failure becomes an IllegalStateException naming the layer instead of a
		// DataResult.
		JsonElement encoded = CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), canonical)
				.getOrThrow(message -> new IllegalStateException("Could not fingerprint layer " + this.stableKey()
						+ ": " + message));
		StringBuilder canonicalText = new StringBuilder();
		// Two fixed marker lines precede the JSON, so changing either changes every layer's
		// fingerprint.
		canonicalText.append("mc3:cube_carvers/v1").append('\n')
				.append("mc3:feature_content_seed/v2").append('\n');
		appendCanonicalJson(canonicalText, encoded);
		// "v2:" followed by the lowercase hexadecimal SHA-256 of the canonical text.
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return "v2:" + HexFormat.of().formatHex(digest.digest(canonicalText.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is unavailable", e);
		}
	}

	@Override
	public String toString() {
		return "Layer[" + this.stableKey() + (this.primary ? ", primary" : "")
				+ ", " + this.verticalMode + ", " + this.verticalExtension
				+ (this.rules == LayerRules.DEFAULT ? "" : ", custom rules") + "]";
	}

	// Writes JSON without whitespace and with object keys sorted.
	private static void appendCanonicalJson(StringBuilder target, JsonElement element) {
		// Sorting object keys makes the text independent of field order; array elements keep their
		// order.
		if (element.isJsonObject()) {
			target.append('{');
			JsonObject object = element.getAsJsonObject();
			List<Map.Entry<String, JsonElement>> entries = object.entrySet().stream()
					.sorted(Comparator.comparing(Map.Entry::getKey))
					.toList();
			for (int i = 0; i < entries.size(); i++) {
				if (i != 0) {
					target.append(',');
				}
				Map.Entry<String, JsonElement> entry = entries.get(i);
				// Wrapping the key in a primitive writes it as a quoted, escaped JSON string.
				target.append(new JsonPrimitive(entry.getKey()));
				target.append(':');
				appendCanonicalJson(target, entry.getValue());
			}
			target.append('}');
		} else if (element.isJsonArray()) {
			target.append('[');
			JsonArray array = element.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				if (i != 0) {
					target.append(',');
				}
				appendCanonicalJson(target, array.get(i));
			}
			target.append(']');
		} else {
			// Gson renders a primitive or null as its JSON text.
			target.append(element);
		}
	}

	@org.jetbrains.annotations.Nullable
	public DensityFunction farLodPresence() {
		return this.farLodPresence;
	}
}
