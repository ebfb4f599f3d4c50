/* Stand-in for Minecraft's game renderer (not the real game): only the camera, which the host places. */
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

public class GameRenderer {
	private final Camera camera = new Camera();

	public Camera mainCamera() {
		return this.camera;
	}

	public static class Camera {
		private volatile Vec3 position = new Vec3(0, 0, 0);

		public Vec3 position() {
			return this.position;
		}

		/** Host side: moves the camera. */
		public void setPosition(Vec3 position) {
			this.position = position;
		}
	}
}
