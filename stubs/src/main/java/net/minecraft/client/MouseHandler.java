// Stand-in for the game's MouseHandler (not served by any registry): the cursor position in window
// pixels, set by the host.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
