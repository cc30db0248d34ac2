package net.minecraft;

/** Stand-in for a block entity type (BlockEntityType). */
public final class class_2591<T> {
    /** jukebox */
    public static final class_2591<class_2619> field_11907 = new class_2591<>();

    private class_2591() {
    }
}
