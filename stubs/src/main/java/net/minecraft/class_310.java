package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Minecraft client (MinecraftClient): the running instance, its player, world,
 * game renderer and entity render dispatcher, and the task queue of the client thread.
 */
public class class_310 {
    private static volatile class_310 instance;

    public volatile class_1657 field_1724;
    public volatile class_1937 field_1687;
    public final class_757 field_1773 = new class_757();

    private final class_898 entityRenderDispatcher = new class_898();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    /** The host creates the client on the thread that then runs the client loop. */
    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /** On the client thread the task runs at once; from any other thread it waits for the next frame. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host side: runs the tasks queued since the last frame, as the client loop does each frame. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
