package net.minecraft;

/** Stand-in for a hit result (HitResult): where it hit and whether it hit a block. */
public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    public class_243 method_17784() {
        return pos;
    }

    public abstract class_240 method_17783();

    /** Hit type. */
    public enum class_240 {
        /** miss */
        field_1333,
        /** block */
        field_1332
    }
}
