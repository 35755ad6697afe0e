// Stand-in for the physics add-on's entry class (not served by any registry).
package dev.ryanhcode.sable;

public class Sable {
    public static final SableHelper HELPER = new SableHelper();
}
