// Stand-in for the game's SoundEvents (not served by any registry): the stock sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK =
            SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("ui.button.click"));
}
