/*
 * Rewrites the name shown for each tab-list entry after vanilla builds it. Starting from vanilla's
 * text, it swaps in AntiAlt's spoofed name for the local player, appends a totem counter segment,
 * adds a tier segment on the side TierTaggerModule picks, and puts a badge in front. Each step
 * builds on the previous result.
 */
package dev.weldera.aurora.mixins;

import dev.weldera.aurora.module.modules.AntiAltModule;
import dev.weldera.aurora.module.modules.NameplatesModule;
import dev.weldera.aurora.module.modules.TierTaggerModule;
import dev.weldera.aurora.module.modules.TotemCounterModule;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_355.class)
public abstract class PlayerListHudMixin {

    @Inject(
        method = "method_1918", 
        at = @At("RETURN"), 
        cancellable = true
    )
    private void divine$spoofTabName(
		class_640 entry, 
		CallbackInfoReturnable<class_2561> cir
	) {
        class_310 mc = class_310.method_1551();
        // Matches the entry's profile UUID against the local player's, and is false whenever
        // field_1724 is null.
        boolean self = mc.field_1724 != null
            && entry.method_2966().id().equals(mc.field_1724.method_5667());

		class_2561 name = cir.getReturnValue();

		// Spoof name if we should
        AntiAltModule mod = AntiAltModule.get();
        if (mod != null && self) {
            class_2561 spoofed = mod.spoofedName();
            if (spoofed != null) name = spoofed;
        }

		// Aurora totem counters
		class_2561 pops = TotemCounterModule.tabListSegment(entry.method_2966().id());
		if (pops != null) {
			name = class_2561.method_43473().method_10852(name).method_10852(pops);
			// After this call, the final check compares against the text set here, so later
			// segments are still applied on top of it.
			cir.setReturnValue(name);
		}

		// Aurora tier tagger
		TierTaggerModule tt = TierTaggerModule.get();
		if (tt != null) {
			class_2561 tier = tt.segment(entry.method_2966().id(), entry.method_2966().name());
			// The tier goes after the name, separated by a space, when onRight() is true, and
			// before it otherwise. For example, name "A" and tier "T" give "A T" or "T A".
			if (tier != null) name = tt.onRight()
				? class_2561.method_43473().method_10852(name).method_10852(class_2561.method_43470(" ")).method_10852(tier)
				: class_2561.method_43473().method_10852(tier).method_10852(class_2561.method_43470(" ")).method_10852(name);
		}

		// Aurora badges
		class_2561 badge = NameplatesModule.badgeFor(entry.method_2966().id());
		if (badge != null) name = class_2561.method_43473().method_10852(badge).method_10852(class_2561.method_43470(" ")).method_10852(name);

        // This is an identity comparison, so the return value is replaced only when a step has
        // built new text.
        if (name != cir.getReturnValue()) cir.setReturnValue(name);
    }
}
