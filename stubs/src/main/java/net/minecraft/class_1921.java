package net.minecraft;

import java.util.Set;

/** Stand-in for a render layer (RenderLayer): the one the mod asks for, with its vertex format's elements. */
public final class class_1921 {
    /** The text background layer: quads whose vertices hold position, colour and light. */
    private static final class_1921 TEXT_BACKGROUND = new class_1921(Set.of("position", "color", "light"));

    final Set<String> elements;

    private class_1921(Set<String> elements) {
        this.elements = elements;
    }

    public static class_1921 method_49042() {
        return TEXT_BACKGROUND;
    }
}
