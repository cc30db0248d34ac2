package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/** Stand-in for the text renderer (TextRenderer) that records the text it draws, in a fixed-width font. */
public class class_327 {
    private static final int GLYPH_WIDTH = 6;

    private final List<String> drawn = new ArrayList<>();

    public int method_1727(String text) {
        // A fixed 6 per character, while Minecraft's font widths vary by glyph.
        return text.length() * GLYPH_WIDTH;
    }

    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        drawn.add(text);
        return (int) x + method_1727(text);
    }

    /** Host side: the text drawn so far. */
    public List<String> drawn() {
        return drawn;
    }

    /** Text layer type. */
    public enum class_6415 {
        /** see-through */
        field_33994
    }
}
