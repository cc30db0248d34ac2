package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for a vertex consumer (VertexConsumer) of one render layer that records the vertices it
 * is given; like the host's buffer it refuses a vertex that lacks an element of the layer's format.
 */
public class class_4588 {
    /** A finished vertex: its position after the model matrix, and its colour. */
    public record Vertex(Vector3f pos, int r, int g, int b, int a) {
    }

    private final class_1921 layer;
    private final Set<String> filled = new HashSet<>();
    private final List<Vertex> vertices = new ArrayList<>();
    private Vector3f pos;
    private int[] color = {255, 255, 255, 255};

    public class_4588(class_1921 layer) {
        this.layer = layer;
    }

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        pos = matrix.transformPosition(new Vector3f(x, y, z));
        filled.add("position");
        return this;
    }

    public class_4588 method_1336(int r, int g, int b, int a) {
        color = new int[]{r, g, b, a};
        filled.add("color");
        return this;
    }

    public class_4588 method_22916(int light) {
        filled.add("light");
        return this;
    }

    public void method_1344() {
        if (!filled.equals(layer.elements)) {
            throw new IllegalStateException("Not filled all elements of the vertex: " + filled + " of " + layer.elements);
        }
        filled.clear();
        vertices.add(new Vertex(pos, color[0], color[1], color[2], color[3]));
    }

    /** Host side: what was drawn. */
    public List<Vertex> vertices() {
        return vertices;
    }
}
