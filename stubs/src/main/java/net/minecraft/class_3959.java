package net.minecraft;

/** Stand-in for a raycast context (RaycastContext): the segment to cast along. */
public class class_3959 {
    private final class_243 start;
    private final class_243 end;

    /**
     * Shape type, fluid handling and entity are dropped, though Minecraft's raycast uses them.
     */
    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1657 entity) {
        this.start = start;
        this.end = end;
    }

    class_243 start() {
        return start;
    }

    class_243 end() {
        return end;
    }

    /** Shape type: collider. */
    public enum class_3960 {
        field_17558
    }

    /** Fluid handling: none. */
    public enum class_242 {
        field_1348
    }
}
