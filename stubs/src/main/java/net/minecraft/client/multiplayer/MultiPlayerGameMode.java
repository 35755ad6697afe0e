// Stand-in for the game's MultiPlayerGameMode (not served by any registry): whether the local player
// can be hurt (survival/adventure) or not (creative/spectator).
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private boolean canHurtPlayer = true;

    public boolean canHurtPlayer() {
        return canHurtPlayer;
    }

    public void setCanHurtPlayer(boolean canHurtPlayer) {
        this.canHurtPlayer = canHurtPlayer;
    }
}
