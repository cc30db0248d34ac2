package net.minecraft;

/** Stand-in for the block tags (BlockTags) the mod checks. */
public final class class_3481 {
    /**
     * Only the ice tag is given to any block here, so the others match nothing.
     */
    public static final class_6862<class_2248> field_15481 = new class_6862<>("minecraft:wool");
    public static final class_6862<class_2248> field_15479 = new class_6862<>("minecraft:wool_carpets");
    public static final class_6862<class_2248> field_15503 = new class_6862<>("minecraft:leaves");
    public static final class_6862<class_2248> field_29823 = new class_6862<>("minecraft:snow");
    public static final class_6862<class_2248> field_15467 = new class_6862<>("minecraft:ice");
    public static final class_6862<class_2248> field_29822 = new class_6862<>("minecraft:dirt");
    public static final class_6862<class_2248> field_15466 = new class_6862<>("minecraft:sand");
    public static final class_6862<class_2248> field_15475 = new class_6862<>("minecraft:logs");
    public static final class_6862<class_2248> field_15471 = new class_6862<>("minecraft:planks");

    private class_3481() {
    }
}
