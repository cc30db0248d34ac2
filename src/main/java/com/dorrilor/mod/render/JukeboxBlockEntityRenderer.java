/*
 * Draws a floating label and a row of animated bars above each jukebox whose shared render state
 * is active. The render method fetches that state by block position from DorrilorMod, builds the
 * label text, and sets up a camera-facing transform with a small vertical bob. It then draws the
 * text and passes the same transform to drawSpectrumBars, which emits one quad per bar through
 * emitQuad. Bar count and height offset are read from the VisualizerTuning instance on every frame
 * rather than stored here.
 */
package com.dorrilor.mod.render;

import com.dorrilor.mod.DorrilorMod;
import com.dorrilor.mod.audio.VisualizerTuning;

import net.minecraft.class_1921;
import net.minecraft.class_2619;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_827;

import org.joml.Matrix4f;

public final class JukeboxBlockEntityRenderer implements class_827<class_2619> {
	private static final float TEXT_SCALE = 0.025f;
	private static final VisualizerTuning VISUALIZER_TUNING = VisualizerTuning.getInstance();
	private static final float BAR_WIDTH = 3.0f;
	private static final float BAR_GAP = 2.0f;
	private static final float BAR_MAX_HEIGHT = 14.0f;

	private final class_327 textRenderer;

	public JukeboxBlockEntityRenderer(class_5614.class_5615 context) {
		this.textRenderer = context.method_32143();
	}

	@Override
	public void method_3569(class_2619 entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
		DorrilorMod.JukeboxRenderState state = DorrilorMod.getRenderState(entity.method_11016());
		if (state == null || !state.active()) {
			return;
		}
		class_310 client = class_310.method_1551();
		if (client == null || client.method_1561() == null) {
			return;
		}

		String label = buildLabel(state);
		if (label.isBlank()) {
			return;
		}
		// Without a world the time falls back to zero, so only tickDelta drives the bob.
		long worldTicks = entity.method_10997() == null ? 0L : entity.method_10997().method_8510();
		// The sine keeps the offset within 0.04 block either way of the tuned height.
		float bob = class_3532.method_15374((worldTicks + tickDelta) * 0.14f) * 0.04f;
		float yOffsetBlocks = VISUALIZER_TUNING.yOffsetBlocks();
		int blockCount = VISUALIZER_TUNING.blockCount();

		// Billboard above the jukebox, facing the camera, with text-space scaling
		matrices.method_22903();
		matrices.method_22904(0.5, yOffsetBlocks + bob, 0.5);
		matrices.method_22907(client.method_1561().method_24197());
		matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
		// The negative x and y scale flips text space so y grows downward. At 0.025 one block
		// spans 40 text units.
		matrices.method_22905(-TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);

		float textWidth = this.textRenderer.method_1727(label);
		// Starting half the measured width left of the origin centres the label over the jukebox.
		this.textRenderer.method_27521(
			label,
			-textWidth * 0.5f,
			0.0f,
			0xFFFFFFFF,
			false,
			matrices.method_23760().method_23761(),
			vertexConsumers,
			class_327.class_6415.field_33994,
			0x55000000,
			light
		);

		drawSpectrumBars(
			state.visualizerLevel(),
			worldTicks + tickDelta,
			matrices,
			vertexConsumers,
			blockCount,
			light
		);

		matrices.method_22909();
	}

	private void drawSpectrumBars(float level, float time, class_4587 matrices, class_4597 vertexConsumers, int blockCount, int light) {
		// A block count of zero or less still draws one bar.
		int clampedBlockCount = Math.max(1, blockCount);
		float amp = class_3532.method_15363(level, 0.0f, 1.0f);

		// For example, 5 bars give 5*3 + 4*2 = 23 units, so startX is -11.5.
		float totalWidth = clampedBlockCount * BAR_WIDTH + (clampedBlockCount - 1) * BAR_GAP;
		float startX = -totalWidth * 0.5f;
		// Because y grows downward here, the bars sit below the text and grow upward. The tallest
		// bar is 2 + 14 = 16 high, so its top reaches y 0.
		float baseline = 16.0f;

		// Each bar is four vertices in order (x1,y1), (x1,y2), (x2,y2), (x2,y1), one quad, with
		// position, colour and light, the elements the text background layer takes per vertex.
		class_4588 consumer = vertexConsumers.getBuffer(class_1921.method_49042());
		Matrix4f model = matrices.method_23760().method_23761();

		// With a single bar this stays 1, so t is 0 and no division by zero occurs.
		int colorDenominator = Math.max(1, clampedBlockCount - 1);
		for (int i = 0; i < clampedBlockCount; i++) {
			float anim = 0.55f + 0.45f * class_3532.method_15374(time * 0.30f + i * 0.85f);
			// The 0.08 floor keeps every bar at least 2 + 14*0.08 = 3.12 units high, even at level
			// 0.
			float normalized = class_3532.method_15363(amp * anim, 0.08f, 1.0f);
			float height = 2.0f + BAR_MAX_HEIGHT * normalized;

			float x1 = startX + i * (BAR_WIDTH + BAR_GAP);
			float x2 = x1 + BAR_WIDTH;
			float y1 = baseline;
			float y2 = baseline - height;

			// Colour gradient from green-ish to blue across the bars
			float t = i / (float)colorDenominator;
			int r = 32;
			int g = (int)class_3532.method_16439(t, 220f, 120f);
			int b = (int)class_3532.method_16439(t, 120f, 250f);
			emitQuad(consumer, model, x1, y1, x2, y2, r, g, b, 235, light);
		}
	}

	/**
	 * Each call adds one quad with a single colour and light value for all four corners.
	 */
	private static void emitQuad(class_4588 consumer, Matrix4f model, float x1, float y1, float x2, float y2, int r, int g, int b, int a, int light) {
		consumer.method_22918(model, x1, y1, 0.0f).method_1336(r, g, b, a).method_22916(light).method_1344();
		consumer.method_22918(model, x1, y2, 0.0f).method_1336(r, g, b, a).method_22916(light).method_1344();
		consumer.method_22918(model, x2, y2, 0.0f).method_1336(r, g, b, a).method_22916(light).method_1344();
		consumer.method_22918(model, x2, y1, 0.0f).method_1336(r, g, b, a).method_22916(light).method_1344();
	}

	/**
	 * Null and whitespace-only fields count as absent. When both are present the result is
	 * "[artist] - title"; otherwise it is whichever one is present, or a fixed fallback name when
	 * neither is.
	 */
	private static String buildLabel(DorrilorMod.JukeboxRenderState state) {
		String artist = state.artist() == null ? "" : state.artist().trim();
		String title = state.title() == null ? "" : state.title().trim();
		if (!artist.isBlank() && !title.isBlank()) {
			return "[" + artist + "] - " + title;
		}
		if (!title.isBlank()) {
			return title;
		}
		if (!artist.isBlank()) {
			return artist;
		}
		return "Spotify";
	}
}
