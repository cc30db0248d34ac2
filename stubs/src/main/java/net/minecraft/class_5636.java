package net.minecraft;

/** Stand-in for the camera submersion type (CameraSubmersionType). */
public enum class_5636 {
    /** lava */
    field_27885,
    /** water */
    field_27886,
    /** powder snow */
    field_27887,
    /** none */
    field_27888
}
