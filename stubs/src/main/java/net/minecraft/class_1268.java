package net.minecraft;

/** Stand-in for a hand (Hand). */
public enum class_1268 {
    /** main hand */
    field_5808
}
