/* Stand-in for Fabric's client entry point interface (not the real Fabric API). */
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
