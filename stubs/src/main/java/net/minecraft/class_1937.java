package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a world (World): which side it lives on, its dimension, its time and the block
 * states placed in it (air everywhere else), with a voxel raycast to the first non-air block.
 */
public class class_1937 {
    /** Is-client. */
    public final boolean field_9236;

    private final class_5321<class_1937> dimension;
    private final Map<class_2338, class_2680> blocks = new ConcurrentHashMap<>();
    private volatile long time;

    public class_1937(boolean isClient, String dimension) {
        this.field_9236 = isClient;
        this.dimension = new class_5321<>(new class_2960(dimension));
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.getDefaultState());
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    public long method_8510() {
        return time;
    }

    /**
     * Walks the voxels that the segment from start to end passes through, in order, and returns
     * the first one that is not air, hit where the segment enters it; a miss at the end otherwise.
     */
    public class_3965 method_17742(class_3959 context) {
        class_243 start = context.start();
        class_243 delta = context.end().method_1020(start);
        double[] origin = {start.field_1352, start.field_1351, start.field_1350};
        double[] dir = {delta.field_1352, delta.field_1351, delta.field_1350};
        int[] voxel = new int[3];
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            voxel[axis] = (int) Math.floor(origin[axis]);
            step[axis] = dir[axis] > 0 ? 1 : -1;
            if (dir[axis] == 0) {
                tMax[axis] = Double.POSITIVE_INFINITY;
                tDelta[axis] = Double.POSITIVE_INFINITY;
            } else {
                double boundary = dir[axis] > 0 ? voxel[axis] + 1 - origin[axis] : origin[axis] - voxel[axis];
                tMax[axis] = boundary / Math.abs(dir[axis]);
                tDelta[axis] = 1.0 / Math.abs(dir[axis]);
            }
        }
        double t = 0.0;
        while (t <= 1.0) {
            class_2338 pos = new class_2338(voxel[0], voxel[1], voxel[2]);
            // Any non-air block counts as a full cube here, and shape type, fluid handling and
            // entity are ignored. Minecraft tests each block's shape as the context asks.
            if (!method_8320(pos).method_26215()) {
                return new class_3965(start.method_1019(delta.method_1021(t)), pos, class_239.class_240.field_1332);
            }
            int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            voxel[axis] += step[axis];
            t = tMax[axis];
            tMax[axis] += tDelta[axis];
        }
        return new class_3965(context.end(), class_2338.method_49638(context.end()), class_239.class_240.field_1333);
    }

    /** Host side: places a block state; air removes what was there. */
    public void setBlockState(class_2338 pos, class_2680 state) {
        if (state.method_26215()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
    }

    /** Host side: one game tick passes. */
    public void tick() {
        time++;
    }
}
