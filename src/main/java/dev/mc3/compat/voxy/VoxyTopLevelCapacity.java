/*
 * Keeps the last top-level node capacity allocated for Voxy in one volatile static field and uses
 * it to decide whether Voxy's renderer must be rebuilt. A caller first claims the single pending
 * slot with claimRebuild; rebuildRenderer then clears it and rebuilds only if the configured
 * distance needs more nodes than are allocated.
 */
package dev.mc3.compat.voxy;

import dev.mc3.Mc3;

import java.util.concurrent.atomic.AtomicBoolean;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;

/**
 * Client-wide owner of Voxy's top-level node table capacity: records the capacity
 * allocated for a ring radius and rebuilds Voxy's renderer when the configured
 * render distance needs more.
 */
public final class VoxyTopLevelCapacity {

    /**
     * Holds the fixed capacity until allocate runs; volatile so readers on any thread see the
     * latest value.
     */
    private static volatile int allocated = VoxySectionYBounds.TOP_LEVEL_NODE_CAPACITY;

    /** Set while a renderer rebuild is pending, so requests coalesce into one. */
    private static final AtomicBoolean REBUILD_PENDING = new AtomicBoolean();

    private VoxyTopLevelCapacity() {
    }

    /** @return the allocated capacity, also published through {@link #allocated()} */
    public static int allocate(int requestedRadius) {
        int capacity = VoxySectionYBounds.topLevelNodeCapacityFor(requestedRadius);
        allocated = capacity;
        Mc3.LOGGER.info("MC³ sized Voxy's top-level node capacity to {} for ring radius {}",
                capacity, requestedRadius);
        return capacity;
    }

    /** The last allocated capacity. */
    public static int allocated() {
        return allocated;
    }

    /** The largest ring radius the allocated capacity can hold. */
    public static int allocatedRingRadius() {
        // Example: with the starting capacity this is BASE_SAFE_RING_RADIUS.
        return VoxySectionYBounds.largestRingRadiusFitting(allocated);
    }

    /** Claims the pending renderer rebuild; false if one is already pending. */
    public static boolean claimRebuild() {
        return REBUILD_PENDING.compareAndSet(false, true);
    }

    /**
     * Clears the pending rebuild and rebuilds Voxy's renderer when the configured
     * render distance needs more capacity than was allocated.
     */
    public static void rebuildRenderer() {
        // Cleared first, so an early return below still frees the slot and a request arriving
        // meanwhile can claim a new rebuild.
        REBUILD_PENDING.set(false);

        int needed = VoxySectionYBounds.topLevelNodeCapacityFor(
                VoxySectionYBounds.ringRadiusForDistance(VoxyConfig.CONFIG.sectionRenderDistance));
        // Capacity is only raised here; a need the allocation already covers leaves the renderer
        // alone.
        if (needed <= allocated) {
            return;
        }

        IVoxyRenderSystemHolder holder = IVoxyRenderSystemHolder.getNullableHolder();
        if (holder == null || holder.voxy$getRenderSystem() == null) {
            return;
        }
        Mc3.LOGGER.info(
                "MC³ rebuilds Voxy's renderer: its ring needs {} top-level nodes, {} built",
                needed, allocated);
        // The old renderer is shut down before the new one is created.
        holder.voxy$shutdownRenderer();
        holder.voxy$createRenderer();
    }

    static void resetForTest(int capacity) {
        // Resets both pieces of shared state so a test starts from a known capacity with no
        // rebuild pending.
        allocated = capacity;
        REBUILD_PENDING.set(false);
    }
}
