/* Stand-in for Distant Horizons' wrapper of a server player (not the real mod). */
package com.seibel.distanthorizons.common.wrappers.misc;

import net.minecraft.server.level.ServerPlayer;

public record ServerPlayerWrapper(ServerPlayer player) {
	public static ServerPlayerWrapper getWrapper(ServerPlayer player) {
		return new ServerPlayerWrapper(player);
	}
}
