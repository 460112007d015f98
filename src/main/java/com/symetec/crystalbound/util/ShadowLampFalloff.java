package com.symetec.crystalbound.util;

/** Soft, occlusion-aware falloff of a shadow lamp's light over its 32³ neighbourhood (lamp at the centre cell). */
public final class ShadowLampFalloff {
    /**
     * With side 32 the lamp sits in cell 16, and light reaches 0 at 15.5 cells. A cell 7.75 away
     * gets t = 0.5.
     */
    private static final double RADIUS = 15.5;
    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Returns a multiplier in [0, 1] per cell (index x + z * side + y * side * side): a radial smoothstep
     * from the lamp, softened next to cells the lamp lights but cannot see, and 0 where it cannot see.
     */
    public static float[] build(int side, int[] brightness, boolean[] visible) {
        // brightness and visible must hold at least side³ entries, using the same indexing.
        float[] falloff = new float[side * side * side];
        int center = side / 2;
        for (int y = 0; y < side; y++) for (int z = 0; z < side; z++) for (int x = 0; x < side; x++) {
            int cell = x + z * side + y * side * side;
            // Cells the lamp cannot see, or that are unlit, keep 0.
            if (!visible[cell] || brightness[cell] <= 0) continue;
            double dx = x - center, dy = y - center, dz = z - center;
            double t = Math.clamp(1.0 - Math.sqrt(dx * dx + dy * dy + dz * dz) / RADIUS, 0.0, 1.0);
            // Penumbra: each lit neighbour hidden from the lamp darkens the cell a little.
            int shadowed = 0;
            for (int[] step : STEPS) {
                int nx = x + step[0], ny = y + step[1], nz = z + step[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= side || ny >= side || nz >= side) continue;
                int neighbour = nx + nz * side + ny * side * side;
                if (!visible[neighbour] && brightness[neighbour] > 0) shadowed++;
            }
            // Smoothstep 3t² − 2t³ times a penumbra factor: each hidden lit neighbour removes
            // 1/12, so all six halve it. For t = 0.5 and 2 hidden neighbours: 0.5 × (1 − 1/6) ≈
            // 0.417.
            falloff[cell] = (float) (t * t * (3.0 - 2.0 * t) * (1.0 - 0.5 * shadowed / 6.0));
        }
        return falloff;
    }

    private ShadowLampFalloff() {}
}
