package net.minecraft;

/** Stand-in for the block registry (Blocks): the blocks the mod names, and air. */
public final class class_2246 {
    /** air */
    public static final class_2248 field_10124 = new class_2248("block.minecraft.air", false);
    /** slime block */
    public static final class_2248 field_10030 = new class_2248("block.minecraft.slime_block", false);
    /** honey block */
    public static final class_2248 field_21211 = new class_2248("block.minecraft.honey_block", false);
    /** ice */
    public static final class_2248 field_10295 = new class_2248("block.minecraft.ice", false, class_3481.field_15467);
    /** packed ice */
    public static final class_2248 field_10225 = new class_2248("block.minecraft.packed_ice", false, class_3481.field_15467);
    /** blue ice */
    public static final class_2248 field_10384 = new class_2248("block.minecraft.blue_ice", false, class_3481.field_15467);
    /** frosted ice */
    public static final class_2248 field_10110 = new class_2248("block.minecraft.frosted_ice", false, class_3481.field_15467);
    /** jukebox */
    public static final class_2248 field_10223 = new class_2248("block.minecraft.jukebox", false);
    /** powder snow */
    public static final class_2248 field_27879 = new class_2248("block.minecraft.powder_snow", false);

    /**
     * Untagged here, though Minecraft lists powder snow in the snow tag.
     */
    private class_2246() {
    }
}
