package net.minecraft;

/** Stand-in for a render layer (RenderLayer): the one the mod asks for. */
public final class class_1921 {
    private static final class_1921 POSITION_COLOR_QUADS = new class_1921();

    private class_1921() {
    }

    public static class_1921 method_49042() {
        return POSITION_COLOR_QUADS;
    }
}
