package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the block entity renderer registry (BlockEntityRendererFactories). */
public final class class_5616 {
    private static final Map<class_2591<?>, class_5614<?>> FACTORIES = new ConcurrentHashMap<>();

    private class_5616() {
    }

    public static <T> void method_32144(class_2591<T> type, class_5614<T> factory) {
        FACTORIES.put(type, factory);
    }

    /** Host side: the factory registered for a type, or null. */
    @SuppressWarnings("unchecked")
    public static <T> class_5614<T> get(class_2591<T> type) {
        return (class_5614<T>) FACTORIES.get(type);
    }
}
