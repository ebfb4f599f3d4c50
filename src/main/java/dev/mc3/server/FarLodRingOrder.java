/*
 * Yields every column of a disc around a centre exactly once, as packed coordinates, ordered by
 * score = distance * (1 - bias * cos(angle from heading)), so columns ahead come first. fillBand
 * gathers one band of fixed-point scores, [b * 1024, (b + 1) * 1024), at a time. It bounds rows
 * and runs by solving the score contour analytically, scans only those candidates, and sorts their
 * keys. next drains the sorted keys and refills band by band; iteration ends when produced reaches
 * total. The key buffer is reused and only ever doubles.
 */
package dev.mc3.server;

import java.util.Arrays;

/**
 * A memory-bounded iterator over the columns of a disc, ordered by a heading-biased distance score.
 *
 * <p>Columns are produced one score band at a time; only the current band's keys are held. Within a band
 * they are sorted by fixed-point score, then by their index in the square around the centre.
 */
final class FarLodRingOrder {
    /** Width of one score band in fixed-point units (256 per column of distance). */
    static final long BAND_FIXED = 1024L;

    /**
     * Caps the square index (dx + radius) * side + (dz + radius) at about 1.07 billion, which
     * still fits in an int.
     */
    static final int MAX_PACKED_RADIUS = 16384;
    /**
     * Widens the analytic bounds so floating-point rounding cannot drop edge columns; scanRun's
     * exact tests decide membership.
     */
    private static final double EDGE_MARGIN = 0.05;

    private final int centreX;
    private final int centreZ;
    private final int radius;
    private final long radiusSquared;
    private final int side;
    private final double ux;
    private final double uz;
    private final double bias;
    private final double rowA;
    private final double eccentricity;
    private final long total;
    private final long lastBand;

    private long band;
    private long produced;
    private long[] keys = new long[256];
    private int keyCount;
    private int keyIndex;

    FarLodRingOrder(int centreX, int centreZ, int radius, double dirX, double dirZ, double forwardBias) {
        if (radius < 0 || radius > MAX_PACKED_RADIUS) {
            throw new IllegalArgumentException("radius out of range: " + radius);
        }

        this.centreX = centreX;
        this.centreZ = centreZ;
        this.radius = radius;
        radiusSquared = (long) radius * radius;
        side = radius * 2 + 1;

        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // A near-zero heading becomes the zero vector, so scores reduce to plain distance.
        ux = length < 1.0e-6 ? 0.0 : dirX / length;
        uz = length < 1.0e-6 ? 0.0 : dirZ / length;
        // Capping at 0.9 keeps 1 - bias * cos at least 0.1, so every score grows with distance.
        bias = Math.clamp(forwardBias, 0.0, 0.9);
        eccentricity = bias * Math.sqrt(ux * ux + uz * uz);
        // The dz² coefficient of the score contour's quadratic in dz, for a fixed row dx.
        rowA = 1.0 - bias * bias * uz * uz;
        total = discColumns(radius);
        // The worst score is radius * (1 + bias), directly behind. Example: radius 128 with bias
        // 0.4 gives ceil(180.2 * 256) = 46132, divided by 1024 is 45, so lastBand is 46.
        lastBand = (long) Math.ceil((radius * (1.0 + bias) + 1.0) * 256.0) / BAND_FIXED + 1;
    }

    static long discColumns(int radius) {
        long radiusSquared = (long) radius * radius;
        long count = 0;
        for (long dx = -radius; dx <= radius; dx++) {
            // Row dx holds 2 * floor(sqrt(r² - dx²)) + 1 columns; radius 1 gives 1 + 3 + 1 = 5.
            count += 2 * isqrt(radiusSquared - dx * dx) + 1;
        }
        return count;
    }

    static long isqrt(long value) {
        // A double sqrt can be off by one for large values; the loops correct it to the exact
        // floor.
        long root = (long) Math.sqrt(value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    long total() {
        return total;
    }

    long produced() {
        return produced;
    }

    int bufferCapacity() {
        return keys.length;
    }

    boolean hasNext() {
        return produced < total;
    }

    long next() {
        // Loops because a band may contain no columns.
        while (keyIndex >= keyCount) {
            if (band > lastBand) {
                throw new IllegalStateException("ring order ran out of bands at " + produced + "/" + total);
            }
            fillBand(band++);
        }
        long key = keys[keyIndex++];
        // The low 32 bits hold the square index and the high bits hold the score, so sorting keys
        // orders by score, then by index.
        int index = (int) (key & 0xffff_ffffL);
        // Example: radius 2 (side 5) and index 7 give dx -1 and dz 0.
        int dx = index / side - radius;
        int dz = index % side - radius;
        produced++;
        return FarLodPlanner.pack(centreX + dx, centreZ + dz);
    }

    int fill(long[] out, int offset, int max) {
        int count = 0;
        while (count < max && hasNext()) {
            out[offset + count++] = next();
        }
        return count;
    }

    long fixedScore(int dx, int dz) {
        long d2 = (long) dx * dx + (long) dz * dz;
        double distance = Math.sqrt(d2);
        // The centre column gets cos 0 and therefore score 0.
        double cos = distance == 0.0 ? 0.0 : (dx * ux + dz * uz) / distance;
        double score = distance * (1.0 - bias * cos);
        return (long) (score * 256.0);
    }

    private void fillBand(long bandIndex) {
        long lowFixed = bandIndex * BAND_FIXED;
        long highFixed = lowFixed + BAND_FIXED;
        double outer = highFixed / 256.0 + EDGE_MARGIN;
        double inner = lowFixed / 256.0 - EDGE_MARGIN;
        keyCount = 0;
        keyIndex = 0;

        // The score is at least distance * (1 - eccentricity), so rows beyond outer / (1 -
        // eccentricity) cannot reach this band.
        long rowReach = Math.min(radius, (long) Math.floor(outer / (1.0 - eccentricity)) + 1);
        for (long dx = -rowReach; dx <= rowReach; dx++) {
            long rowHalf = isqrtCapped(radiusSquared - dx * dx);
            double outerDisc = rowDiscriminant(outer, dx);
            if (outerDisc < 0.0) {
                continue;
            }
            double outerRoot = Math.sqrt(outerDisc);
            double centre = rowCentre(outer, dx);
            // Candidates lie between the two roots of the outer contour's quadratic in dz, limited
            // to the disc row.
            long start = Math.max(-rowHalf, (long) Math.floor((centre - outerRoot) / rowA));
            long end = Math.min(rowHalf, (long) Math.ceil((centre + outerRoot) / rowA));
            if (start > end) {
                continue;
            }

            // Skip the run already covered by lower bands.
            long skipStart = 1;
            long skipEnd = 0;
            // The inner contour is shrunk by the margin, so every skipped column scores below
            // lowFixed. skipStart 1 and skipEnd 0 mean nothing is skipped.
            if (inner > 0.0) {
                double innerDisc = rowDiscriminant(inner, dx);
                if (innerDisc > 0.0) {
                    double innerRoot = Math.sqrt(innerDisc);
                    double innerCentre = rowCentre(inner, dx);
                    skipStart = (long) Math.ceil((innerCentre - innerRoot) / rowA);
                    skipEnd = (long) Math.floor((innerCentre + innerRoot) / rowA);
                }
            }
            if (skipStart <= skipEnd) {
                scanRun((int) dx, start, Math.min(end, skipStart - 1), lowFixed, highFixed);
                scanRun((int) dx, Math.max(start, skipEnd + 1), end, lowFixed, highFixed);
            } else {
                scanRun((int) dx, start, end, lowFixed, highFixed);
            }
        }
        Arrays.sort(keys, 0, keyCount);
    }

    private double rowDiscriminant(double score, long dx) {
        double c = score + bias * ux * dx;
        return c * c - rowA * dx * dx;
    }

    private double rowCentre(double score, long dx) {
        double c = score + bias * ux * dx;
        return c * bias * uz;
    }

    private void scanRun(int dx, long from, long to, long lowFixed, long highFixed) {
        for (long dz = from; dz <= to; dz++) {
            int z = (int) dz;
            // Exact disc test, because the analytic run bounds are approximate.
            if ((long) dx * dx + dz * dz > radiusSquared) {
                continue;
            }
            long fixed = fixedScore(dx, z);
            // The exact band test assigns each column to just one band by its fixed score.
            if (fixed < lowFixed || fixed >= highFixed) {
                continue;
            }
            if (keyCount == keys.length) {
                // The buffer only doubles and is never shrunk.
                keys = Arrays.copyOf(keys, keys.length * 2);
            }
            int index = (dx + radius) * side + (z + radius);
            // The score is non-negative and the index is a non-negative int, so the OR cannot
            // sign-extend into the score bits.
            keys[keyCount++] = (fixed << 32) | index;
        }
    }

    private static long isqrtCapped(long value) {
        return value < 0 ? -1 : isqrt(value);
    }
}
