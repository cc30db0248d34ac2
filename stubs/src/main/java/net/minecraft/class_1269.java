package net.minecraft;

/** Stand-in for an action result (ActionResult). */
public enum class_1269 {
    /** success */
    field_5812,
    /** pass */
    field_5811
}
