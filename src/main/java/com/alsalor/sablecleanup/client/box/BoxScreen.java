package com.alsalor.sablecleanup.client.box;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * One screen, one layout file. Elements of the layout are drawn by this
 * screen unless a subclass claims them, usually by turning them into widgets.
 *
 *   init()                          — scale to the screen and place the layout;
 *   this.button / checkbox / …      — widgets placed by element id;
 *   el(id)                          — geometry of a non-widget element;
 *   claim("id", …)                  — this screen draws id itself.
 */
public abstract class BoxScreen extends Screen {

    /** Display-only: never highlighted on hover. */
    private static final Set<String> NO_HOVER = Set.of("tabbar", "panel", "frame", "text", "heading");

    private final String layoutName;
    protected BoxLayout layout;
    private final Set<String> claimed = new HashSet<>();

    protected BoxScreen(String layoutName, Component title) {
        super(title);
        this.layoutName = layoutName;
    }

    // =========================================================================
    // setup
    // =========================================================================

    /**
     * An element flagged {@code hidden} is never shown; a {@code tab} element
     * is shown only while {@link #tabAllowed} allows its id. Hidden elements
     * are neither drawn nor hit-tested.
     */
    private boolean shown(BoxElement e) {
        if (e.bool("hidden")) return false;
        return !e.type().equals("tab") || tabAllowed(e.id());
    }

    /** Whether the tab with this id is available here; default on. */
    protected boolean tabAllowed(String id) { return true; }

    @Override
    protected void init() {
        // The layout is reloaded on every init, so a resize also picks up the file afresh.
        layout = BoxLayout.load(layoutName);
        Window win = minecraft.getWindow();
        boolean unicode = minecraft.isEnforceUnicode();
        // Physical pixels per layout unit on each axis; the smaller one keeps the whole layout on
        // screen.
        final double sx = (double) win.getWidth() / layout.w;
        final double sy = (double) win.getHeight() / layout.h;
        double want = Math.min(sx, sy);
        // Scale that fits the layout, pulled down toward half of it by how far
        // the user's own GUI scale sits below the largest one; never below 0.5.
        int fine = win.calculateScale(0, unicode);
        int coarse = win.calculateScale(minecraft.options.guiScale().get(), unicode);
        // Example: a fitting scale of 3 with coarse 2 and fine 4 gives 3 × (1 + 0.5) / 2 = 2.25.
        // When the user's scale is already the largest, the factor is 1 and the fitting scale
        // stands.
        want = Math.max(0.5, want * (1d + (double) coarse / fine) / 2d);
        // Only touch the window when the scale changes, since setting it rescales the whole GUI.
        if (win.getGuiScale() != want) win.setGuiScale(want);
        // Width and height must be read after the scale is set, or the layout is placed against
        // the old GUI size.
        width = win.getGuiScaledWidth();
        height = win.getGuiScaledHeight();
        layout.place(width, height);
        // Widgets are rebuilt on every init, so claims from the previous layout are dropped here
        // and re-made as subclasses add widgets.
        claimed.clear();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void removed() {
        // Put the user's own scale back the moment the screen is gone.
        Window win = minecraft.getWindow();
        // Recomputed from the options rather than saved in init, so a scale change made while this
        // screen was open is honoured.
        int normal = win.calculateScale(minecraft.options.guiScale().get(), minecraft.isEnforceUnicode());
        if (win.getGuiScale() != normal) win.setGuiScale(normal);
        super.removed();
    }

    /** An element declared for this screen; fail loud on a typo'd id. */
    protected BoxElement el(String id) {
        BoxElement e = layout.get(id);
        // Fails at the call site, which is init for widgets, rather than later at draw time.
        if (e == null) throw new IllegalArgumentException("Layout " + layoutName + " has no element " + id);
        return e;
    }

    /** This screen draws these elements itself (or never shows them). */
    protected void claim(String... ids) { claimed.addAll(Set.of(ids)); }

    /** Whether the element with this id has been claimed by the screen. */
    protected boolean isClaimed(String id) { return claimed.contains(id); }

    // =========================================================================
    // auto-wired widgets
    // =========================================================================

    protected BoxButton button(String id, Button.OnPress onPress) {
        // Claimed before the widget is added so the screen never draws the element under its
        // widget.
        claim(id);
        return addRenderableWidget(new BoxButton(el(id), onPress));
    }

    protected BoxCheckbox checkbox(String id, boolean value, Consumer<Boolean> onToggle) {
        claim(id);
        return addRenderableWidget(new BoxCheckbox(el(id), value, onToggle));
    }

    protected BoxDropdown dropdown(String id, IntConsumer onPick) {
        claim(id);
        return addRenderableWidget(new BoxDropdown(el(id), onPick));
    }

    /** A labelled slider; {@code label} renders the value for the slot face. */
    protected BoxSlider slider(String id, double value,
                               DoubleFunction<String> label,
                               DoubleConsumer onChange) {
        claim(id);
        return addRenderableWidget(new BoxSlider(el(id), value, label, onChange));
    }

    /** Single-line search box placed on the element. */
    protected EditBox search(String id) {
        claim(id);
        return addRenderableWidget(BoxDraw.editBox(font, el(id)));
    }

    // =========================================================================
    // dropdowns (open dropdowns are plain Screen children)
    // =========================================================================

    private BoxDropdown openDropdown() {
        for (GuiEventListener child : children())
            if (child instanceof BoxDropdown d && d.isOpen()) return d;
        return null;
    }

    // =========================================================================
    // rendering: layout elements first, then the widgets
    // =========================================================================

    private boolean drawn(BoxElement e) {
        return shown(e) && !claimed.contains(e.id());
    }

    private BoxElement hotAt(int mx, int my) {
        // Walks from last to first so the element drawn on top wins the hover.
        for (int i = layout.elements().size() - 1; i >= 0; i--) {
            BoxElement e = layout.elements().get(i);
            // Claimed elements still count here, so a widget's slot can be highlighted even though
            // the screen does not draw it.
            if (shown(e) && !NO_HOVER.contains(e.type()) && e.contains(mx, my)) return e;
        }
        return null;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        BoxElement hot = hotAt(mouseX, mouseY);
        // Layout elements are drawn in list order as part of the background, so every widget is
        // drawn over them.
        for (BoxElement e : layout.elements())
            if (drawn(e)) BoxDraw.element(g, e, e == hot, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        BoxDropdown open = openDropdown();
        // With the cursor over an open menu, no widget beneath it gets the hover.
        boolean stacked = open != null && open.menuContains(mouseX, mouseY);
        // Passing -1 puts the cursor off every widget for this pass only; the menu below still
        // gets the real position.
        super.render(g, stacked ? -1 : mouseX, stacked ? -1 : mouseY, partialTick);
        // Layout dropdowns marked open draw their list raised above the widgets.
        for (BoxElement e : layout.elements())
            if (drawn(e) && e.type().equals("dropdown") && e.bool("open")) {
                g.pose().pushPose();
                // The raise of 300 in depth lifts the list over widgets drawn at the default
                // depth.
                g.pose().translate(0, 0, 300);
                BoxDraw.dropList(g, e, e.x(), e.y(), e.w(), e.h(), e.rows(),
                    (int) e.num("sel", 0), mouseX, mouseY);
                g.pose().popPose();
            }
        // The menu floats above every widget.
        if (open != null) {
            open.renderMenu(g, mouseX, mouseY);
            // No tooltip while a menu is open, so it cannot cover the list.
            return;
        }
        // Tooltip for the topmost hovered element that has a tip.
        for (int i = layout.elements().size() - 1; i >= 0; i--) {
            BoxElement e = layout.elements().get(i);
            if (drawn(e) && !e.tip().isEmpty() && !e.type().equals("frame")
                    && !e.type().equals("tabbar") && e.contains(mouseX, mouseY)) {
                // Tip text is wrapped at 200 GUI pixels.
                setTooltipForNextRenderPass(font.split(Component.literal(e.tip()), 200));
                break;
            }
        }
    }

    // =========================================================================
    // tab bar hit-testing (generic: subclasses wire their own targets)
    // =========================================================================

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        BoxDropdown open = openDropdown();
        // An open menu takes every click, so widgets beneath it never see one.
        if (open != null) return open.mouseClicked(mx, my, button);
        if (button == 0)
            for (BoxElement e : layout.elements())
                if (e.type().equals("tab") && drawn(e) && e.contains(mx, my)) {
                    // Clicking the selected tab is still consumed but plays no sound and does not
                    // re-open it.
                    if (!e.bool("selected")) {
                        minecraft.getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                        openTab(e.id());
                    }
                    return true;
                }
        return super.mouseClicked(mx, my, button);
    }

    /** Called after the click sound when an unselected tab is picked. */
    protected void openTab(String id) {}

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        BoxDropdown open = openDropdown();
        // The first Escape closes the menu, and the screen closes only on a
        // press with no menu open.
        if (open != null && keyCode == InputConstants.KEY_ESCAPE) { open.close(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
