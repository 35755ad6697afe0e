// Stand-in for the game's player Inventory (not served by any registry): 36 slots (0-8 the hotbar) and the off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    public final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    public ItemStack offhand = ItemStack.EMPTY;
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getSelected() {
        return items[selected];
    }

    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /** Merges into matching stacks, then fills empty slots; false (with the rest left in the stack) when full. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack held : items) {
            if (stack.isEmpty()) break;
            if (!held.isEmpty() && held.getItem() == stack.getItem() && held.getCount() < held.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack held : items) if (!held.isEmpty() && held.getItem() == stack.getItem()) return true;
        return !offhand.isEmpty() && offhand.getItem() == stack.getItem();
    }
}
