package net.minecraft;

/** Stand-in for the math helper (MathHelper). */
public final class class_3532 {
    private class_3532() {
    }

    /**
     * Exact sine, unlike the game's table lookup.
     */
    public static float method_15374(float radians) {
        return (float) Math.sin(radians);
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
