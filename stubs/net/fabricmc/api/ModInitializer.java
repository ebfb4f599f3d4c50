/* Stand-in for Fabric's common entry point interface (not the real Fabric API). */
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
