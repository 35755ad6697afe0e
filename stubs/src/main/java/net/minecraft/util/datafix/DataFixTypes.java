// Stand-in for the game's DataFixTypes (not served by any registry): which kind of saved data a file holds (no fixing done).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
