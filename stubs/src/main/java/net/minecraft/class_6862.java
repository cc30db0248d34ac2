package net.minecraft;

/** Stand-in for a tag key (TagKey), compared by identity. */
public final class class_6862<T> {
    private final String id;

    /**
     * Minecraft's tag keys are a record, equal by registry and id.
     */
    public class_6862(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "#" + id;
    }
}
