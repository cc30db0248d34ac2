package net.minecraft;

/** Stand-in for the jukebox block entity (JukeboxBlockEntity): its position and world. */
public class class_2619 {
    private final class_2338 pos;
    private final class_1937 world;

    /**
     * Minecraft builds it from position and state and sets the world later.
     */
    public class_2619(class_2338 pos, class_1937 world) {
        this.pos = pos;
        this.world = world;
    }

    public class_2338 method_11016() {
        return pos;
    }

    public class_1937 method_10997() {
        return world;
    }
}
