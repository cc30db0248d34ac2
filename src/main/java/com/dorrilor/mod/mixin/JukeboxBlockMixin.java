/*
 * Intercepts the start of onUse on class_2387. When world.field_9236 is true it passes the
 * position and the player's method_5845 value to DorrilorMod.handleJukeboxClick, and the original
 * handler is skipped.
 */
package com.dorrilor.mod.mixin;

import com.dorrilor.mod.DorrilorMod;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2387;
import net.minecraft.class_2680;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2387.class)
public class JukeboxBlockMixin {
    /** Intercepts right-click on the client before the vanilla handler runs. */
    @Inject(method = "onUse", at = @At("HEAD"), cancellable = true)
    private void dorrilor$onUse(
            class_2680 state,
            class_1937 world,
            class_2338 pos,
            class_1657 player,
            class_1268 hand,
            class_3965 hit,
            CallbackInfoReturnable<class_1269> cir
    ) {
        // When the flag is false the method returns without touching cir, so the original onUse
        // runs unchanged.
        if (!world.field_9236) return;

        DorrilorMod.handleJukeboxClick(pos, player.method_5845());
        // Setting a return value on a cancellable callback also cancels it, so the original body
        // never runs on this path.
        cir.setReturnValue(class_1269.field_5812);
    }
}
