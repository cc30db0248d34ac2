package com.dorrilor.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2387;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2591;
import net.minecraft.class_2619;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5614;
import net.minecraft.class_5616;
import net.minecraft.class_827;

import org.joml.Quaternionf;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stand-in for the game as the mod's host, and the example that runs the mod end to end. It does
 * the host's part only: opens OpenAL as the game's sound engine does, builds a small world with a
 * jukebox and a player, loads the mod through the client entrypoint of fabric.mod.json, clicks the
 * jukebox through the mixin named in dorrilor.mixins.json as the Mixin transformer would, and runs
 * the client loop at 20 ticks a second (end-tick event, queued client tasks, sound listener,
 * rendering the jukebox through the registered renderer), then stops the client.
 */
public final class ExampleClient {
    public static final class_2338 JUKEBOX = new class_2338(0, 64, 0);
    public static final class_2248 STONE = new class_2248("block.minecraft.stone", false);
    private static final double EYE_HEIGHT = 1.62;

    /** What one frame drew over a jukebox. */
    public record Drawn(List<String> text, int quads) {
    }

    public final class_310 client = new class_310();
    public final class_1937 world = new class_1937(true, "minecraft:overworld");
    public final class_1657 player;
    private final class_327 textRenderer = new class_327();
    private class_827<class_2619> renderer;
    private long device;
    private long context;

    public ExampleClient(UUID playerUuid) {
        player = new class_1657(playerUuid);
        client.field_1687 = world;
        client.field_1724 = player;
        world.setBlockState(JUKEBOX, class_2246.field_10223.getDefaultState());
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                world.setBlockState(new class_2338(x, 63, z), STONE.getDefaultState());
            }
        }
        moveTo(new class_243(0.5, 64.0, 4.5));
    }

    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 20;
        ExampleClient host = new ExampleClient(UUID.randomUUID());
        host.openAudio();
        host.loadMod();
        // The player joins, looks around for a second, then right-clicks the jukebox.
        for (int i = 0; i < 20; i++) {
            host.frame();
        }
        System.out.println("[Example] right-click on the jukebox -> " + host.rightClick(host.world, JUKEBOX));
        for (int i = 1; i <= seconds * 20; i++) {
            Drawn drawn = host.frame();
            if (i % 20 == 0) {
                System.out.println("[Example] " + i / 20 + " s: label=" + drawn.text() + " bars=" + drawn.quads());
            }
        }
        host.stop();
        // The game's process ends with its client.
        System.exit(0);
    }

    /** Opens the default device and makes a context current, as the game's sound engine does. */
    public void openAudio() {
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    /** Stands the player at the given feet position, facing the jukebox. */
    public void moveTo(class_243 feet) {
        player.setPos(feet);
        class_243 eyes = feet.method_1019(new class_243(0.0, EYE_HEIGHT, 0.0));
        client.field_1773.method_19418().setPos(eyes);
        player.setLook(JUKEBOX.method_46558().method_1020(eyes).method_1029());
    }

    /** Instantiates the client entrypoint named in fabric.mod.json and initializes it. */
    public void loadMod() throws Exception {
        JsonObject modJson = readJson("fabric.mod.json");
        // Only the first client entrypoint is run, whereas Fabric Loader runs every one listed.
        String entrypoint = modJson.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        renderer = class_5616.get(class_2591.field_11907).create(new class_5614.class_5615(textRenderer));
    }

    /**
     * A right-click on the block at pos in the given world: the @Inject handler of the jukebox
     * mixin runs first, with a CallbackInfoReturnable; the jukebox's own onUse runs only if the
     * handler did not cancel it.
     */
    public class_1269 rightClick(class_1937 clickedWorld, class_2338 pos) throws Exception {
        JsonObject modJson = readJson("fabric.mod.json");
        // Only the first mixin config and its first client mixin are applied, whereas Fabric
        // Loader applies every one listed.
        JsonObject mixins = readJson(modJson.getAsJsonArray("mixins").get(0).getAsString());
        Class<?> mixin = Class.forName(mixins.get("package").getAsString() + "." + mixins.getAsJsonArray("client").get(0).getAsString());
        class_3965 hit = new class_3965(pos.method_46558(), pos, class_239.class_240.field_1332);
        class_2387 jukebox = new class_2387();
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null || !List.of(inject.method()).contains("onUse")) {
                continue;
            }
            CallbackInfoReturnable<class_1269> cir = new CallbackInfoReturnable<>("onUse", inject.cancellable());
            handler.setAccessible(true);
            // The handler runs on a fresh mixin instance here, whereas under Mixin it is merged
            // into its target class and runs on the target object.
            handler.invoke(mixin.getDeclaredConstructor().newInstance(), clickedWorld.method_8320(pos), clickedWorld, pos, player,
                    class_1268.field_5808, hit, cir);
            if (cir.isCancelled()) {
                return cir.getReturnValue();
            }
        }
        return jukebox.onUse(clickedWorld.method_8320(pos), clickedWorld, pos, player, class_1268.field_5808, hit);
    }

    /** One client tick and the frame after it; returns what was drawn over the jukebox. */
    public Drawn frame() throws InterruptedException {
        long start = System.nanoTime();
        tick();
        Drawn drawn = render(JUKEBOX);
        long sleepMs = 50 - (System.nanoTime() - start) / 1_000_000;
        if (sleepMs > 0) {
            Thread.sleep(sleepMs);
        }
        return drawn;
    }

    /** The end of a client tick: the event, the queued client tasks, and the sound listener. */
    public void tick() {
        world.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
        class_243 eyes = client.field_1773.method_19418().method_19326();
        class_243 look = player.method_5828(1.0f);
        AL10.alListener3f(AL10.AL_POSITION, (float) eyes.field_1352, (float) eyes.field_1351, (float) eyes.field_1350);
        AL10.alListenerfv(AL10.AL_ORIENTATION, new float[]{(float) look.field_1352, (float) look.field_1351, (float) look.field_1350, 0f, 1f, 0f});
        client.method_1561().setRotation(new Quaternionf().rotationY((float) Math.atan2(-look.field_1352, look.field_1350)));
    }

    /** Renders the jukebox block entity at pos through the renderer registered for its type. */
    public Drawn render(class_2338 pos) {
        textRenderer.drawn().clear();
        Map<class_1921, class_4588> buffers = new HashMap<>();
        // The partial tick is always 0 and one frame follows each tick, whereas the game renders
        // at its own frame rate with the fraction of a tick elapsed.
        renderer.method_3569(new class_2619(pos, world), 0.0f, new class_4587(),
                layer -> buffers.computeIfAbsent(layer, class_4588::new), 0xF000F0, 0);
        return new Drawn(List.copyOf(textRenderer.drawn()),
                buffers.values().stream().mapToInt(buffer -> buffer.vertices().size()).sum() / 4);
    }

    /** The client stops: the stopping event, the last queued tasks, then OpenAL closes. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        client.runTasks();
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
    }

    private static JsonObject readJson(String resource) throws Exception {
        try (InputStream in = ExampleClient.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
