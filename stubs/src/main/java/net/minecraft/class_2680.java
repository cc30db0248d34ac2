package net.minecraft;

/** Stand-in for a block state (BlockState). */
public class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return block.isIn(tag);
    }

    /**
     * Every fluid-holding block shares one non-empty fluid state here.
     */
    public class_3610 method_26227() {
        return block.hasFluid() ? class_3610.FULL : class_3610.EMPTY;
    }

    public class_2248 method_26204() {
        return block;
    }
}
