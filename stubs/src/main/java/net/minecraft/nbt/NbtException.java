// Stand-in for the game's NbtException (not served by any registry): thrown when NBT data is malformed or too big.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
