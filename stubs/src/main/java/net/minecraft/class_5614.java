package net.minecraft;

/** Stand-in for a block entity renderer factory (BlockEntityRendererFactory) and its context. */
@FunctionalInterface
public interface class_5614<T> {
    class_827<T> create(class_5615 context);

    /** The factory's context: the text renderer. */
    final class class_5615 {
        private final class_327 textRenderer;

        public class_5615(class_327 textRenderer) {
            this.textRenderer = textRenderer;
        }

        public class_327 method_32143() {
            return textRenderer;
        }
    }
}
