package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for a rotation axis (RotationAxis). */
@FunctionalInterface
public interface class_7833 {
    /** positive Y */
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
