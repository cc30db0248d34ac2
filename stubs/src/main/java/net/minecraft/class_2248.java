package net.minecraft;

import java.util.Set;

/** Stand-in for a block (Block): its translation key, its tags and whether it holds a fluid. */
public class class_2248 {
    private final String translationKey;
    private final boolean fluid;
    private final Set<class_6862<class_2248>> tags;
    private final class_2680 defaultState = new class_2680(this);

    @SafeVarargs
    public class_2248(String translationKey, boolean fluid, class_6862<class_2248>... tags) {
        this.translationKey = translationKey;
        this.fluid = fluid;
        this.tags = Set.of(tags);
    }

    public String method_9539() {
        return translationKey;
    }

    /** Host side: the state to place; this stand-in has one state per block. */
    public class_2680 getDefaultState() {
        return defaultState;
    }

    boolean isIn(class_6862<class_2248> tag) {
        return tags.contains(tag);
    }

    boolean hasFluid() {
        return fluid;
    }
}
