package net.minecraft;

/** Stand-in for an identifier (Identifier), such as {@code minecraft:overworld}. */
public final class class_2960 {
    private final String id;

    /**
     * Kept as given with no default namespace or character check, and equal only by identity,
     * unlike Minecraft's value-equal, parsed identifier.
     */
    public class_2960(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
