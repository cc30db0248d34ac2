/*
 * Assigns a game state to one of a fixed set of acoustic material classes and exposes, for each
 * class, an absorption value, high-frequency damping and two transmission values in decibels. Each
 * constant carries built-in defaults. Every accessor first asks MaterialsTuning for an override
 * keyed by the constant's lowercase name, so values follow the params file as it is reloaded.
 * classify picks a class through an ordered chain of checks, and the first match wins.
 */
package com.dorrilor.mod.audio;

import java.util.Locale;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3481;

enum MaterialClassification {
    /**
     * Arguments are default absorption, high-frequency damping, transmission dB and high-frequency
     * transmission dB, in that order.
     */
    STONE(0.05f, 0.1f, 28.0f, 32.0f),
    DEEPSLATE(0.03f, 0.05f, 34.0f, 38.0f),
    METAL(0.02f, 0.04f, 38.0f, 40.0f),
    CONCRETE(0.04f, 0.08f, 30.0f, 34.0f),
    BRICK(0.05f, 0.1f, 28.0f, 32.0f),
    GLASS(0.08f, 0.4f, 8.0f, 16.0f),
    WOOD_DENSE(0.12f, 0.25f, 16.0f, 22.0f),
    WOOD_LIGHT(0.18f, 0.35f, 10.0f, 18.0f),
    LEAVES(0.35f, 0.65f, 4.0f, 10.0f),
    WOOL(0.65f, 0.85f, 12.0f, 30.0f),
    SNOW(0.85f, 0.95f, 6.0f, 18.0f),
    POWDER_SNOW(0.95f, 0.98f, 14.0f, 32.0f),
    FOLIAGE(0.55f, 0.75f, 3.0f, 8.0f),
    DIRT_SOFT(0.4f, 0.5f, 14.0f, 18.0f),
    MUD(0.6f, 0.8f, 16.0f, 24.0f),
    SAND(0.45f, 0.55f, 12.0f, 18.0f),
    WATER(0.5f, 0.8f, 6.0f, 22.0f),
    ICE(0.05f, 0.15f, 10.0f, 14.0f),
    SLIME_HONEY(0.7f, 0.5f, 18.0f, 22.0f),
    NEUTRAL(0.2f, 0.3f, 20.0f, 24.0f);

    private static final MaterialsTuning TUNING = MaterialsTuning.getInstance();
    private final float defaultAbsorption;
    private final float defaultHfDamp;
    private final float defaultTransmissionDb;
    private final float defaultTransmissionHfDb;

    MaterialClassification(float absorption, float hfDamp, float transmissionDb, float transmissionHfDb) {
        this.defaultAbsorption = absorption;
        this.defaultHfDamp = hfDamp;
        this.defaultTransmissionDb = transmissionDb;
        this.defaultTransmissionHfDb = transmissionHfDb;
    }

    float absorption() {
        return TUNING.absorption(this, this.defaultAbsorption);
    }

    float hfDamp() {
        return TUNING.hfDamp(this, this.defaultHfDamp);
    }

    float transmissionDb() {
        return TUNING.transmissionDb(this, this.defaultTransmissionDb);
    }

    float transmissionHfDb() {
        return TUNING.transmissionHfDb(this, this.defaultTransmissionHfDb);
    }

    /**
     * Uses the possibly overridden absorption, so tuning can move a class between groups. With the
     * defaults, STONE (0.05) and WOOD_LIGHT (0.18) are hard, while NEUTRAL (0.2) and LEAVES (0.35)
     * are neither hard nor absorbent.
     */
    boolean isHard() {
        return this.absorption() < 0.20f;
    }

    /**
     * With the defaults, DIRT_SOFT at 0.4 is the lowest absorption that counts as absorbent.
     */
    boolean isAbsorbent() {
        return this.absorption() >= 0.40f;
    }

    /**
     * Checks run from specific constants, through the nested-state test and tag tests, to
     * substring tests on the lowercased key, so order settles overlaps. A key containing
     * 'sandstone' hits the stone list before the sand list. One containing 'grass_block' becomes
     * DIRT_SOFT before the foliage list sees 'grass'. Anything unmatched is NEUTRAL.
     */
    static MaterialClassification classify(class_2680 state) {
        if (state.method_26215()) {
            return NEUTRAL;
        }
        if (state.method_27852(class_2246.field_27879)) {
            return POWDER_SNOW;
        }
        if (state.method_27852(class_2246.field_10030) || state.method_27852(class_2246.field_21211)) {
            return SLIME_HONEY;
        }
        if (state.method_27852(class_2246.field_10295) || state.method_27852(class_2246.field_10225)
            || state.method_27852(class_2246.field_10384) || state.method_27852(class_2246.field_10110)) {
            return ICE;
        }

        if (!state.method_26227().method_15769()) {
            return WATER;
        }

        if (state.method_26164(class_3481.field_15481)) {
            return WOOL;
        }
        if (state.method_26164(class_3481.field_15479)) {
            return WOOL;
        }
        if (state.method_26164(class_3481.field_15503)) {
            return LEAVES;
        }
        if (state.method_26164(class_3481.field_29823)) {
            return SNOW;
        }
        if (state.method_26164(class_3481.field_15467)) {
            return ICE;
        }
        if (state.method_26164(class_3481.field_29822)) {
            return DIRT_SOFT;
        }
        if (state.method_26164(class_3481.field_15466)) {
            return SAND;
        }
        if (state.method_26164(class_3481.field_15475)) {
            return WOOD_DENSE;
        }
        if (state.method_26164(class_3481.field_15471)) {
            return WOOD_LIGHT;
        }

        String key = state.method_26204().method_9539();
        // A null key ends classification as NEUTRAL instead of failing on the lowercase call.
        if (key == null) {
            return NEUTRAL;
        }
        String k = key.toLowerCase(Locale.ROOT);

        if (containsAny(k, "deepslate")) {
            return DEEPSLATE;
        }
        if (containsAny(k, "glass", "pane")) {
            return GLASS;
        }
        if (containsAny(k, "iron", "copper", "gold", "diamond", "netherite", "anvil", "chain", "lantern", "hopper", "cauldron")) {
            return METAL;
        }
        // Must stay ahead of the plain 'snow' test, which would also match these keys.
        if (containsAny(k, "powder_snow")) {
            return POWDER_SNOW;
        }
        if (containsAny(k, "snow")) {
            return SNOW;
        }
        if (containsAny(k, "mud")) {
            return MUD;
        }
        if (containsAny(k, "concrete")) {
            return CONCRETE;
        }
        if (containsAny(k, "brick", "nether_brick", "blackstone")) {
            return BRICK;
        }
        if (containsAny(k, "stone", "cobblestone", "basalt", "granite", "andesite", "diorite", "calcite", "tuff", "obsidian", "bedrock", "netherrack")) {
            return STONE;
        }
        if (containsAny(k, "slime", "honey")) {
            return SLIME_HONEY;
        }
        if (containsAny(k, "ice", "packed_ice", "blue_ice")) {
            return ICE;
        }
        if (containsAny(k, "sand", "gravel")) {
            return SAND;
        }
        if (containsAny(k, "dirt", "farmland", "podzol", "grass_block", "rooted", "coarse")) {
            return DIRT_SOFT;
        }
        if (containsAny(k, "grass", "fern", "seagrass", "vine", "azalea", "flower", "mushroom", "bamboo", "kelp", "coral", "bush", "sprout")) {
            return FOLIAGE;
        }
        if (containsAny(k, "wool", "carpet")) {
            return WOOL;
        }
        if (containsAny(k, "log", "stem", "stripped")) {
            return WOOD_DENSE;
        }
        if (containsAny(k, "plank", "wood", "door", "trapdoor", "barrel", "chest", "bookshelf", "crafting", "loom", "cartography", "fletching", "composter")) {
            return WOOD_LIGHT;
        }
        return NEUTRAL;
    }

    /**
     * Case-sensitive substring test, which is why classify lowercases the key first; with no terms
     * it returns false.
     */
    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }
}
