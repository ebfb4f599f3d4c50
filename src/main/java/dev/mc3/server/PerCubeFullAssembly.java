/*
 * Assembles whole far cubes: terrain from the layered generator (through the pristine terrain
 * cache), then sky light. terrainOnlyColumn builds rows of a column; its sky is exact (each block
 * column lit down to its top over the whole stack) when asked or when no ceiling is given, and
 * otherwise cut at the sky ceiling cube: open above it, dark below. shadeOnlyColumn reads rows for
 * their light alone, surfaceWindowCubes turns a filled surface window into cubes lit by the window
 * and any shade cubes above it, and generate makes one decorated cube. The stand-in world has no
 * features or light sources, so decoration adds nothing and cubes carry no block light.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.SkyCoverProfiles;
import dev.mc3.worldgen.CubeStructureManager;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

final class PerCubeFullAssembly {
	private PerCubeFullAssembly() {}

	/** What a level's far cubes are made from. */
	record Inputs(
			ServerLevel level,
			LayeredChunkGenerator generator,
			RandomState randomState,
			StructureManager structureManager,
			long biomeZoomSeed,
			long worldSeed,
			PalettedContainerFactory containers,
			RegistryAccess registryAccess,
			StructureManagers structures,
			Function<ChunkAccess, Optional<CubeStructureManager>> carverStructures,
			boolean hasSkyLight,
			LongSupplier gameTime,
			PristineTerrainCache terrain,
			DecorationGroupStash decorationGroups,
			DecorationStrategy decorationStrategy,
			SkyCoverProfiles skyCover) {}

	/** The structure manager for a target over a cube Y range. */
	@FunctionalInterface
	interface StructureManagers {
		CubeStructureManager create(ChunkAccess target, int minCubeY, int maxCubeY);
	}

	/** Decoration groups that span several cubes, kept until all their cubes are decorated; the stand-in world has none. */
	static final class DecorationGroupStash {}

	static List<LayeredChunkGenerator.GeneratedFullCube> terrainOnlyColumn(Inputs inputs, int cx, int cz, int[] rows,
			BooleanSupplier cancelled, boolean exactSky, int skyCeiling) {
		List<LayeredChunkGenerator.GeneratedFullCube> cubes = new ArrayList<>(rows.length);
		for (int cubeY : rows) {
			if (cancelled.getAsBoolean()) {
				break;
			}
			LevelChunkSection section = inputs.terrain().section(inputs.generator(), cx, cubeY, cz);
			byte[] sky = !inputs.hasSkyLight() ? null
					: exactSky || skyCeiling == Integer.MIN_VALUE ? sky(columnTops(inputs, cx, cz), cubeY)
					: full(cubeY >= skyCeiling ? 15 : 0);
			cubes.add(new LayeredChunkGenerator.GeneratedFullCube(CubePos.of(cx, cubeY, cz), section, sky, null));
		}
		return cubes;
	}

	static List<LayeredChunkGenerator.GeneratedFullCube> shadeOnlyColumn(Inputs inputs, int cx, int cz, int[] rows,
			BooleanSupplier cancelled) {
		return terrainOnlyColumn(inputs, cx, cz, rows, cancelled, true, Integer.MIN_VALUE);
	}

	/** The window's cubes that hold blocks, lit down to each block column's top in the window or in the shade cubes above it. */
	static List<LayeredChunkGenerator.GeneratedFullCube> surfaceWindowCubes(Inputs inputs, int primaryIndex, int cx, int cz,
			LayeredChunkGenerator.FarWindow filled, List<LayeredChunkGenerator.GeneratedFullCube> shade) {
		int[] tops = filled.surfaceTops().clone();
		int windowTopCube = filled.minCubeY() + filled.sections().length - 1;
		for (LayeredChunkGenerator.GeneratedFullCube cube : shade) {
			if (cube.position().y() > windowTopCube) {
				raiseTops(tops, cube.section(), cube.position().y());
			}
		}
		List<LayeredChunkGenerator.GeneratedFullCube> cubes = new ArrayList<>();
		for (int i = 0; i < filled.sections().length; i++) {
			LevelChunkSection section = filled.sections()[i];
			if (!section.hasOnlyAir()) {
				int cubeY = filled.minCubeY() + i;
				cubes.add(new LayeredChunkGenerator.GeneratedFullCube(CubePos.of(cx, cubeY, cz), section,
						inputs.hasSkyLight() ? sky(tops, cubeY) : null, null));
			}
		}
		return cubes;
	}

	/** One decorated cube with exact sky. */
	static LayeredChunkGenerator.GeneratedFullCube generate(Inputs inputs, CubePos position) {
		return terrainOnlyColumn(inputs, position.x(), position.z(), new int[] {position.y()}, () -> false, true,
				Integer.MIN_VALUE).getFirst();
	}

	/** Each block column's top over the whole layer stack, kept in the sky cover profiles. */
	private static int[] columnTops(Inputs inputs, int cx, int cz) {
		return inputs.skyCover().tops(cx, cz, () -> inputs.generator().surfaceTops(cx, cz, inputs.randomState()));
	}

	private static void raiseTops(int[] tops, LevelChunkSection section, int cubeY) {
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				for (int y = 15; y >= 0; y--) {
					if (!section.getBlockState(x, y, z).isAir()) {
						tops[z * 16 + x] = Math.max(tops[z * 16 + x], cubeY * 16 + y + 1);
						break;
					}
				}
			}
		}
	}

	/** Full sky at and above each block column's top, none below it. */
	private static byte[] sky(int[] tops, int cubeY) {
		byte[] light = new byte[2048];
		for (int index = 0; index < 4096; index++) {
			int x = index & 15;
			int z = (index >> 4) & 15;
			if (cubeY * 16 + (index >> 8) >= tops[z * 16 + x]) {
				light[index >> 1] |= (byte) (15 << ((index & 1) << 2));
			}
		}
		return light;
	}

	private static byte[] full(int level) {
		byte[] light = new byte[2048];
		Arrays.fill(light, (byte) (level | level << 4));
		return light;
	}
}
