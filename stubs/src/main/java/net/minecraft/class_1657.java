package net.minecraft;

import java.util.UUID;

/** Stand-in for a player entity (PlayerEntity): UUID, life, position, look direction. */
public class class_1657 {
    /** In powder snow. */
    public volatile boolean field_27857;

    private final UUID uuid;
    private volatile boolean alive = true;
    private volatile class_243 pos = class_243.field_1353;
    private volatile class_243 look = new class_243(0.0, 0.0, 1.0);

    public class_1657(UUID uuid) {
        this.uuid = uuid;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public boolean method_5805() {
        return alive;
    }

    public class_243 method_19538() {
        return pos;
    }

    /** The look vector; the tick delta does not matter to a stand-in that does not move by itself. */
    public class_243 method_5828(float tickDelta) {
        return look;
    }

    /** Host side. */
    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    /** Host side. */
    public void setPos(class_243 pos) {
        this.pos = pos;
    }

    /** Host side. */
    public void setLook(class_243 look) {
        this.look = look;
    }
}
