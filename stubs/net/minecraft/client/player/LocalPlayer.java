/* Stand-in for Minecraft's client player (not the real game): the id it shares with its server player. */
package net.minecraft.client.player;

import java.util.UUID;

public record LocalPlayer(UUID getUUID) {}
