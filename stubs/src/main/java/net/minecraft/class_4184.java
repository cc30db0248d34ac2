package net.minecraft;

/** Stand-in for the camera (Camera): its position and what it is submerged in. */
public class class_4184 {
    private volatile class_243 pos = class_243.field_1353;
    private volatile class_5636 submersion = class_5636.field_27888;

    public class_243 method_19326() {
        return pos;
    }

    public class_5636 method_19334() {
        return submersion;
    }

    /** Host side: the game moves the camera with the player's eyes. */
    public void setPos(class_243 pos) {
        this.pos = pos;
    }

    /** Host side: the game sets this from the fluid at the camera. */
    public void setSubmersion(class_5636 submersion) {
        this.submersion = submersion;
    }
}
