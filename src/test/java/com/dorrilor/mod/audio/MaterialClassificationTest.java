/*
 * Builds blocks with chosen keys, fluid flags and tags to fix the order of
 * MaterialClassification.classify's checks. Specific blocks and fluids are checked first, then
 * tags, then parts of the key. In most cases the key would point to one class, while a flag, a tag
 * or an earlier name check must give another.
 */
package com.dorrilor.mod.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_3481;
import net.minecraft.class_6862;

import org.junit.jupiter.api.Test;

/** The order of MaterialClassification's checks. */
class MaterialClassificationTest {
    private static MaterialClassification classify(String key, boolean fluid, class_6862<class_2248> tag) {
        // A block built with the two-argument constructor has no tag.
        class_2248 block = tag == null ? new class_2248(key, fluid) : new class_2248(key, fluid, tag);
        return MaterialClassification.classify(block.getDefaultState());
    }

    @Test
    void blocksAndFluidsComeBeforeTagsAndTagsBeforeNames() {
        assertEquals(MaterialClassification.NEUTRAL, MaterialClassification.classify(class_2246.field_10124.getDefaultState()));
        assertEquals(MaterialClassification.POWDER_SNOW, MaterialClassification.classify(class_2246.field_27879.getDefaultState()));
        assertEquals(MaterialClassification.ICE, MaterialClassification.classify(class_2246.field_10384.getDefaultState()));
        // The stone_wall key would give STONE, so WATER here comes from the fluid flag, and WOOL
        // on the next line comes from the tag.
        assertEquals(MaterialClassification.WATER, classify("block.minecraft.stone_wall", true, class_3481.field_15481));
        assertEquals(MaterialClassification.WOOL, classify("block.minecraft.stone_wall", false, class_3481.field_15481));
        assertEquals(MaterialClassification.WOOD_LIGHT, classify("block.minecraft.glass_log", false, class_3481.field_15471));
    }

    @Test
    void namesMatchInTheirOrder() {
        // Keys that join two names show which name is checked first: deepslate_bricks and
        // mud_bricks are not BRICK, stone_bricks is not STONE, powder_snow_pile is not SNOW, and
        // grass_block is not FOLIAGE.
        assertEquals(MaterialClassification.DEEPSLATE, classify("block.minecraft.deepslate_bricks", false, null));
        assertEquals(MaterialClassification.MUD, classify("block.minecraft.mud_bricks", false, null));
        assertEquals(MaterialClassification.BRICK, classify("block.minecraft.stone_bricks", false, null));
        assertEquals(MaterialClassification.STONE, classify("block.minecraft.stone", false, null));
        assertEquals(MaterialClassification.POWDER_SNOW, classify("block.minecraft.powder_snow_pile", false, null));
        assertEquals(MaterialClassification.SNOW, classify("block.minecraft.snow_block", false, null));
        assertEquals(MaterialClassification.DIRT_SOFT, classify("block.minecraft.grass_block", false, null));
        assertEquals(MaterialClassification.FOLIAGE, classify("block.minecraft.tall_grass", false, null));
        assertEquals(MaterialClassification.NEUTRAL, classify("block.minecraft.jukebox", false, null));
    }
}
