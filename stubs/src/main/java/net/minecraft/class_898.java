package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for the entity render dispatcher (EntityRenderDispatcher): the camera rotation. */
public class class_898 {
    private volatile Quaternionf rotation = new Quaternionf();

    public Quaternionf method_24197() {
        return rotation;
    }

    /** Host side: the game copies the camera rotation here each frame. */
    public void setRotation(Quaternionf rotation) {
        this.rotation = rotation;
    }
}
