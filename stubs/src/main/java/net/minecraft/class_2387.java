package net.minecraft;

/** Stand-in for the jukebox block (JukeboxBlock), the mixin's target. */
public class class_2387 {
    /** Without a disc in hand or in the jukebox there is nothing to insert or eject. */
    public class_1269 onUse(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }
}
