/*
 * Declares the remote item (single stack, uncommon rarity) and a creative tab that lists it, both
 * in the "sablecleanup" namespace. Neither entry exists until register() attaches the two deferred
 * registers to the mod event bus.
 */
package com.alsalor.sablecleanup.remote;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The remote's registry entries: one item, one creative tab. */
public final class RemoteContent {

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("sablecleanup");

    public static final DeferredItem<RemoteItem> REMOTE = ITEMS.registerItem("remote",
            RemoteItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "sablecleanup");

    /**
     * Title, icon and contents are suppliers, so REMOTE.get() runs only when the tab is built or
     * shown, after registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("sablecleanup", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.sablecleanup"))
                    .icon(() -> new ItemStack(REMOTE.get()))
                    .displayItems((params, output) -> {
                        // getId returns -1 for an item missing from the registry, so the tab adds
                        // the remote only when it is actually registered.
                        if (BuiltInRegistries.ITEM.getId(REMOTE.get()) >= 0) {
                            output.accept(REMOTE.get());
                        }
                    }).build());

    private RemoteContent() {}

    /** Registers the item and the tab on the mod bus. */
    public static void register(IEventBus modBus) {
        // Both registers must be attached before registration runs, or REMOTE and TAB never
        // resolve.
        ITEMS.register(modBus);
        TABS.register(modBus);
    }
}
