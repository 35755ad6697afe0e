package com.alsalor.sablecleanup.client.box;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Paints BOX elements.
 *
 * <p>Everything leans on vanilla. Widget states come from vanilla GUI sprites, or from the
 * {@code sablecleanup:box/*} sprites when a skin variant exists. Text goes through Minecraft's font.
 * The only bespoke geometry is a rectangle or two, a focus underline and the baked frame tiles.
 */
public final class BoxDraw {
    private BoxDraw() {}

    // ===== palette ===============================================================================

    public static final int BONE = 0xE6E1D6;   // light display copy
    public static final int MUTED = 0x8F8A80;  // secondary / heading text
    public static final int WHITE = 0xFFFFFF;  // primary / button label
    public static final int GRAY = 0xA0A0A0;   // disabled text

    // ===== vanilla textures =====================================================================

    private static final ResourceLocation TAB_HEADER =
            ResourceLocation.withDefaultNamespace("textures/gui/tab_header_background.png");
    private static final ResourceLocation HEADER_SEP =
            ResourceLocation.withDefaultNamespace("textures/gui/header_separator.png");
    private static final ResourceLocation MENU_LIST =
            ResourceLocation.withDefaultNamespace("textures/gui/menu_list_background.png");

    // ===== our own sprites ======================================================================

    /** The inset bezel drawn over wells, viewports and images. */
    private static final ResourceLocation INSET = box("inset");
    private static final String PANEL = "sablecleanup:box/panel";

    /** Matches a {@code #RRGGBB} (or bare {@code RRGGBB}) color token. */
    private static final Pattern HEX = Pattern.compile("^#?([0-9a-fA-F]{6})$");

    /** A {@code #RRGGBB} token from the editor's color field → 24-bit rgb, or {@code def} if not one. */
    public static int hex(String s, int def) {
        Matcher m = HEX.matcher(s == null ? "" : s.trim());
        return m.matches() ? Integer.parseInt(m.group(1), 16) : def;
    }

    // ===== color tags ============================================================================
    //
    // A {@code ~x} tag inside a string switches the color of the text that follows it.
    // y yellow, r red, g green, o orange, b BONE, m MUTED. Values are stored as 0xRRGGBB.
    private static int tag(char c) {
        return switch (c) {
            case 'y' -> 0xFFFF55;   // yellow
            case 'r' -> 0xFF7A66;   // red
            case 'g' -> 0x7FCF6F;   // green
            case 'o' -> 0xF0B040;   // orange
            case 'b' -> BONE;
            case 'm' -> MUTED;
            default -> -1;
        };
    }

    /** Whether a color tag starts at {@code i} — a tilde followed by a known tag char. */
    private static boolean isTag(String s, int i) {
        return s.charAt(i) == '~' && i + 1 < s.length() && tag(s.charAt(i + 1)) >= 0;
    }

    /** The text with every color tag dropped — what to MEASURE and truncate on, so a tag never
     *  counts as visible columns and {@link #fit} can't cut the string mid-tag. */
    public static String plain(String s) {
        if (s.indexOf('~') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Skipping i here together with the loop's own i++ drops both the tilde and its tag
            // letter. A lone or unknown "~x" is kept as text.
            if (isTag(s, i)) i++;
            else b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** The first {@code n} VISIBLE characters of {@code s}, its tags riding along intact so whatever it
     *  cuts stays correctly colored. */
    private static String prefix(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0, seen = 0; i < s.length() && seen < n; i++) {
            // A tag is copied with its letter but not counted toward n, so a tag just after the
            // cut point is dropped while one before it is kept.
            if (isTag(s, i)) { b.append(s, i, i + 2); i++; }
            else { b.append(s.charAt(i)); seen++; }
        }
        return b.toString();
    }

    static Font font() { return Minecraft.getInstance().font; }

    /** Pixel width at scale {@code k}. Minecraft's {@code width()} over-reports by a pixel per
     *  string (hence the {@code -1}). */
    public static float textW(String s, float k) { return Math.max(0, font().width(plain(s)) - 1) * k; }

    /** Truncate {@code s} to fit {@code w} px at scale {@code k}, ending in "...". Measures the VISIBLE
     *  text and cuts only at a character boundary, so a {@code ~x} tag survives intact. */
    public static String fit(String s, float w, float k) {
        if (textW(s, k) <= w) return s;
        int n = plain(s).length();
        while (n > 0 && textW(prefix(s, n) + "...", k) > w) n--;
        return prefix(s, n) + "...";
    }

    /** Words wrapped to {@code w} at scale {@code k}. Only {@code \n} and spaces break; nothing is
     *  character-split (a word longer than the box runs over). */
    public static List<String> wrap(String s, float w, float k) {
        List<String> out = new ArrayList<>();
        // The limit of -1 keeps trailing empty strings, so blank lines and trailing newlines still
        // produce empty output lines.
        for (String para : s.split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String t = line.isEmpty() ? word : line + " " + word;
                // A word is moved to a new line only when the current line isn't empty. So a
                // single word wider than w stays on its own line and overruns.
                if (textW(t, k) > w && !line.isEmpty()) {
                    out.add(line); line = word;
                } else {
                    line = t;
                }
            }
            out.add(line);
        }
        return out;
    }

    /**
     * Draw a string at scale {@code k}, split into segments at its {@code ~x} color tags. Each tag sets
     * the color of the text that follows it. The alpha byte is forced full.
     */
    public static void string(GuiGraphics g, String s, float x, float y, int rgb, boolean shadow, float k) {
        if (s.isEmpty()) return;
        Font f = font();
        g.pose().pushPose();
        // The anchor is rounded to a whole pixel before scaling, so scaled text starts on the
        // pixel grid.
        g.pose().translate(Math.round(x), Math.round(y), 0);
        if (k != 1f) g.pose().scale(k, k, 1f);
        int color = rgb, cx = 0;
        StringBuilder seg = new StringBuilder();
        // The loop runs one index past the end so the last segment is flushed with no special case
        // after it.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || isTag(s, i)) {
                if (!seg.isEmpty()) {
                    g.drawString(f, seg.toString(), cx, 0, 0xFF000000 | color, shadow);
                    // The raw font width is used for advancing here, without the -1 textW applies,
                    // so a segment keeps its trailing pixel of spacing before the next.
                    cx += f.width(seg.toString());
                    seg.setLength(0);
                }
                // ++i skips the tag letter. isTag already checked that it exists and is a known
                // tag, so tag() cannot return -1 here.
                if (i < s.length()) color = tag(s.charAt(++i));
            } else {
                seg.append(s.charAt(i));
            }
        }
        g.pose().popPose();
    }

    // ===== elements ==============================================================================

    private static boolean shadowOn(BoxElement e) {
        // Shadow defaults to on. Only an explicit JSON boolean false turns it off; a missing key
        // or a non-boolean value leaves it on.
        return !e.json.has("shadow") || !e.json.get("shadow").isJsonPrimitive()
                || !e.json.get("shadow").getAsJsonPrimitive().isBoolean() || e.json.get("shadow").getAsBoolean();
    }

    /**
     * Text. With {@code wrap} it word-wraps to the element width, otherwise only a hard {@code \n}
     * starts a new line. {@code align} picks left/center/right; {@code shadow} toggles the drop-shadow;
     * {@code ts} scales the size.
     */
    public static void text(GuiGraphics g, BoxElement e, String s, int color) {
        float k = e.ts();
        List<String> lines = e.bool("wrap")
                ? wrap(s, e.w(), k) : List.of(s.split("\n", -1));
        String align = e.str("align");
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            float w = textW(l, k);
            float x = align.equals("center") ? e.x() + (e.w() - w) / 2f
                    : align.equals("right") ? e.x() + e.w() - w : e.x();
            string(g, l, x, e.y() + i * e.lh(10) + 1, color, shadowOn(e), k);
        }
    }

    /** Section heading: muted text, optionally over the vanilla header separator. */
    public static void heading(GuiGraphics g, BoxElement e, String s) {
        string(g, s, e.x(), e.y() + 1, e.color(MUTED), true, e.ts());
        if (e.bool("line")) {
            RenderSystem.enableBlend();
            g.blit(HEADER_SEP, e.x(), e.y() + e.h() - 2, 0, 0, e.w(), 2, 32, 2);
        }
    }

    /** Key/value row: muted key, value right-aligned and truncated with "...". */
    public static void row(GuiGraphics g, BoxElement e, String label, String value) {
        float k = e.ts();
        string(g, label, e.x(), e.y() + 1, MUTED, true, k);
        // The value gets the width left after the label, minus an 8px gap.
        String v = fit(value, e.w() - textW(label, k) - 8, k);
        string(g, v, e.x() + e.w() - textW(v, k), e.y() + 1, e.color(BONE), true, k);
    }

    // sprite name → whether its png exists; cached so each name is looked up once.
    private static final Map<String, Boolean> EXISTS = new HashMap<>();

    /** A sprite id in the {@code sablecleanup:box/} folder. */
    static ResourceLocation box(String name) {
        return ResourceLocation.fromNamespaceAndPath("sablecleanup", "box/" + name);
    }

    /** Whether the resource packs provide {@code textures/gui/sprites/box/<name>.png}. */
    private static boolean hasBox(String name) {
        // Results are cached per name, including misses, so a png added after the first lookup
        // isn't seen until the map is rebuilt.
        return EXISTS.computeIfAbsent(name, n -> {
            ResourceLocation png = ResourceLocation.tryBuild("sablecleanup", "textures/gui/sprites/box/" + n + ".png");
            return png != null && Minecraft.getInstance().getResourceManager().getResource(png).isPresent();
        });
    }

    /**
     * The skin-variant sprite for a widget, or null to use vanilla.
     *
     * <p>A widget picks up a variant only when {@code <skin><state>} exists; otherwise vanilla draws.
     */
    public static ResourceLocation skinSprite(String skin, String state) {
        if (skin == null || skin.isEmpty()) return null;
        // Prefer the state variant, then the state without "_highlighted", then the base sprite.
        for (String v : new String[]{state, state.replace("_highlighted", ""), ""})
            if (hasBox(skin + v)) return box(skin + v);
        return null;
    }

    /** A widget's 9-slice: the skin variant for this state, else the {@code vanilla} sprite. */
    public static void skin(GuiGraphics g, String skin, String state,
                            int x, int y, int w, int h, String vanilla) {
        ResourceLocation s = skinSprite(skin, state);
        sprite(g, s != null ? s : vanilla.contains(":")
                ? ResourceLocation.parse(vanilla) : ResourceLocation.withDefaultNamespace(vanilla), x, y, w, h);
    }

    /** Blit a named GUI sprite into a w/h box (it scales, 9-slicing per its .mcmeta). */
    public static void sprite(GuiGraphics g, ResourceLocation loc, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        RenderSystem.enableBlend();
        g.blitSprite(loc, x, y, w, h);
    }

    /** {@link #sprite} at a fractional position: drawn at the truncated anchor with the fractional part
     *  as a pose translate. */
    private static void spriteF(GuiGraphics g, ResourceLocation loc, float x, float y, int w, int h) {
        g.pose().pushPose();
        // Only the fractional part is translated. Drawing at the truncated int plus this offset
        // lands on the exact float position.
        g.pose().translate(x - (int) x, y - (int) y, 0);
        sprite(g, loc, (int) x, (int) y, w, h);
        g.pose().popPose();
    }

    /** {@code GuiGraphics.fill} at a fractional position (see {@code spriteF}). */
    private static void fillF(GuiGraphics g, float x, float y, float w, int h, int argb) {
        g.pose().pushPose();
        g.pose().translate(x - (int) x, y - (int) y, 0);
        g.fill((int) x, (int) y, (int) x + Math.round(w), (int) y + h, argb);
        g.pose().popPose();
    }

    /** The sprite's own pixel width. */
    public static int nativeW(ResourceLocation loc) {
        return Minecraft.getInstance().getGuiSprites().getSprite(loc).contents().width();
    }

    /** The sprite's own pixel height. */
    public static int nativeH(ResourceLocation loc) {
        return Minecraft.getInstance().getGuiSprites().getSprite(loc).contents().height();
    }

    // ===== icons — a png in the box sprite folder, referenced as "sprites/NAME.png" ===============

    /** The sprite for an icon path of the form {@code "sprites/NAME.png"}, or null when the path has
     *  another form or the png doesn't exist. */
    public static ResourceLocation iconLoc(String path) {
        if (path == null || !path.startsWith("sprites/") || !path.endsWith(".png")) return null;
        // This strips the 8-character "sprites/" prefix and the 4-character ".png" suffix:
        // "sprites/star.png" gives "star".
        String name = path.substring(8, path.length() - 4);
        return hasBox(name) ? box(name) : null;
    }

    /** An icon at its native size, if its sprite resolves — else nothing. */
    public static void icon(GuiGraphics g, String path, int x, int y) {
        ResourceLocation i = iconLoc(path);
        if (i != null) sprite(g, i, x, y, nativeW(i), nativeH(i));
    }

    /** An rgb color with alpha {@code a} (0..1) as ARGB. */
    private static int rgba(int rgb, double a) { return ((int) Math.floor(a * 255 + 0.5)) << 24 | (rgb & 0xFFFFFF); }

    /** A selected row: a grey outline around a black band. Used by list/table rows. */
    private static void selRow(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF808080);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
    }

    /** An element background by style: panel, inset, menu or dark. A skin variant wins. */
    public static void background(GuiGraphics g, BoxElement e, String style) {
        ResourceLocation s = skinSprite(e.skin(), "");
        int x = e.x(), y = e.y(), w = e.w(), h = e.h();
        if (s != null) sprite(g, s, x, y, w, h);
        else if (style.equals("panel")) sprite(g, box("panel"), x, y, w, h);
        else if (style.equals("inset")) {
            g.fill(x, y, x + w, y + h, rgba(0, 0.35));
            sprite(g, INSET, x, y, w, h);
        } else if (style.equals("menu")) {
            RenderSystem.enableBlend();
            g.blit(MENU_LIST, x, y, 0, 0, w, h, 16, 16);
        } else if (style.equals("dark")) g.fill(x, y, x + w, y + h, rgba(0, 0.55));
        // any other style (e.g. "none") draws nothing
    }

    /** Vanilla Button at its three states. An {@code icon} draws at its native size just left of the
     *  label; an unresolved icon is skipped and the label centres alone. */
    public static void button(GuiGraphics g, BoxElement e,
                              int x, int y, int w, int h, String label, boolean disabled, boolean hot) {
        float k = e.ts();
        String st = disabled ? "_disabled" : hot ? "_highlighted" : "";
        skin(g, e.skin(), st, x, y, w, h, "widget/button" + st);
        ResourceLocation icon = iconLoc(e.str("icon"));
        // The icon's width plus a 3px gap, but no gap when there is no label, so an icon on its
        // own centres exactly.
        int iw = icon != null ? nativeW(icon) + (label.isEmpty() ? 0 : 3) : 0;
        String s = fit(label, w - 6 - iw, k);
        // The label and icon are centred together as one block; the icon sits at x0 and the text
        // after it.
        float x0 = x + (w - textW(s, k) - iw) / 2f;
        if (icon != null) sprite(g, icon, Math.round(x0), Math.round(y + (h - nativeH(icon)) / 2f),
                nativeW(icon), nativeH(icon));
        string(g, s, x0 + iw, y + (h - 8 * k) / 2f, disabled ? GRAY : e.color(WHITE), true, k);
    }

    /** Vanilla Checkbox: the checkbox sprites, with the label beside the box. */
    public static void checkbox(GuiGraphics g, BoxElement e,
                                int x, int y, int w, int h, String label, boolean checked, boolean hot) {
        float k = e.ts();
        // The box is square; on rows shorter than 17px it shrinks to the row height.
        int b = Math.min(h, 17);     // the vanilla box size (17px), or the row height if smaller
        String st = (checked ? "_selected" : "") + (hot ? "_highlighted" : "");
        // spriteF: the box is vertically centred, which can land on a fractional y.
        ResourceLocation s = skinSprite(e.skin(), st);
        spriteF(g, s != null ? s : ResourceLocation.withDefaultNamespace("widget/checkbox" + st),
                x, y + (h - b) / 2f, b, b);
        string(g, fit(label, w - b - 4, k), x + b + 4, y + (h - 8 * k) / 2f + 1, e.color(0xE0E0E0), true, k);
    }

    /** Vanilla tab: the tab sprites, a gray label while idle, and an underline under the selected tab. */
    public static void tab(GuiGraphics g, BoxElement e,
                           int x, int y, int w, int h, String label, boolean selected, boolean hot) {
        float k = e.ts();
        String st = selected ? "_selected" : hot ? "_highlighted" : "";
        skin(g, e.skin(), st, x, y, w, h, "widget/tab" + st);
        String s = fit(label, w - 6, k);
        float tx = x + (w - textW(s, k)) / 2f;
        float ty = y + (h - 8 * k) / 2f;
        string(g, s, tx, ty, !selected && !hot ? GRAY : WHITE, true, k);
        if (selected) fillF(g, tx, ty + 8 * k + 2, textW(s, k), 1, 0xFFFFFFFF);
    }

    /** A tabbar row: the vanilla tab header strip with the header separator along its bottom. */
    public static void tabbar(GuiGraphics g, BoxElement e) {
        RenderSystem.enableBlend();
        g.blit(TAB_HEADER, e.x(), e.y(), 0, 0, e.w(), e.h(), 16, 16);
        g.blit(HEADER_SEP, e.x(), e.y() + e.h() - 2, 0, 0, e.w(), 2, 32, 2);
    }

    /** Vanilla Button used as a dropdown face: "Label: Current" plus a drawn chevron at the right. */
    public static void dropdown(GuiGraphics g, BoxElement e,
                                int x, int y, int w, int h, String label, List<String> rows,
                                int sel, boolean disabled, boolean hot, boolean open) {
        float k = e.ts();
        String st = disabled ? "_disabled" : (hot || open) ? "_highlighted" : "";
        skin(g, e.skin(), st, x, y, w, h, "widget/button" + st);
        // An out-of-range selection shows no choice. Tags are stripped so the choice takes the
        // label's colour.
        String choice = sel >= 0 && sel < rows.size() ? plain(rows.get(sel)) : "";
        int col = disabled ? GRAY : WHITE;
        string(g, fit((label.isEmpty() ? "" : label + ": ") + choice, w - 24, k),
                x + 5, y + (h - 8 * k) / 2f, col, true, k);
        // a two-tone divider, then a 4-row chevron that points up while open
        int seg = x + w - 16;
        g.fill(seg, y + 3, seg + 1, y + h - 3, 0x60000000);
        g.fill(seg + 1, y + 3, seg + 2, y + h - 3, 0x30FFFFFF);
        // The chevron is 4 rows tall, centred vertically; each row is 2px narrower (7,5,3,1 wide),
        // and the order is reversed while open.
        int ax = seg + 5, ay = y + Math.floorDiv(h - 4, 2);
        for (int i = 0; i < 4; i++) {
            int ry = ay + (open ? 3 - i : i);
            g.fill(ax + i, ry, ax + 7 - i, ry + 1, 0xFF000000 | col);
        }
    }

    // ===== dropdown open list ====================================================================

    /** Row height for an open dropdown: text at its scale plus padding, but never below 14px. */
    static int dropRowH(BoxElement e) { return Math.max(14, e.lh(12)); }

    /** Height of an open dropdown's list box for {@code rows} choices ("-" rows are separators). */
    public static int dropHeight(BoxElement e, List<String> rows) {
        // 2px of padding at the top and bottom, 5px per "-" separator, and dropRowH for each
        // choice.
        int h = 4;
        for (String r : rows) h += r.equals("-") ? 5 : dropRowH(e);
        return h;
    }

    /** The choice index under {@code (mx,my)} (-1 outside, in padding, or on a separator). */
    public static int dropRowAt(BoxElement e, int bx, int by, int bw, int bh,
                                List<String> rows, double mx, double my) {
        if (mx < bx || mx >= bx + bw) return -1;
        // The list starts 2px below the dropdown's face, matching dropList's top padding, and
        // steps rows the same way, so the hit-test and the painting agree.
        int y = by + bh + 2, rh = dropRowH(e);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).equals("-")) { y += 5; continue; }
            if (my >= y && my < y + rh) return i;
            y += rh;
        }
        return -1;
    }

    /** The open choice list: a menu box directly under the dropdown, with a hover band and the
     *  selected choice in yellow. */
    public static void dropList(GuiGraphics g, BoxElement e,
                                int bx, int by, int bw, int bh, List<String> rows, int sel,
                                double mx, double my) {
        float k = e.ts();
        int rh = dropRowH(e);
        int x = bx, top = by + bh;
        int over = dropRowAt(e, bx, by, bw, bh, rows, mx, my);
        // The list box: the skin's menu variant when it exists, else the box panel sprite.
        skin(g, e.skin().isEmpty() ? "" : e.skin() + "_menu", "", x, top, bw, dropHeight(e, rows), PANEL);
        // The row-hover highlight: the skin's menu_highlighted sprite when it exists, else a neutral
        // translucent band.
        ResourceLocation rowImg = e.skin().isEmpty() ? null : hasBox(e.skin() + "_menu_highlighted")
                ? box(e.skin() + "_menu_highlighted") : null;
        int y = top + 2;
        for (int i = 0; i < rows.size(); i++) {
            String r = rows.get(i);
            if (r.equals("-")) { g.fill(x + 4, y + 2, x + bw - 4, y + 3, rgba(WHITE, 0.12)); y += 5; continue; }
            if (i == over) {
                if (rowImg != null) sprite(g, rowImg, x + 3, y, bw - 6, rh);
                else g.fill(x + 3, y, x + bw - 3, y + rh, rgba(WHITE, 0.14));   // neutral hover
            }
            string(g, fit(r, bw - 12, k), x + 6, y + (rh - 8 * k) / 2f,
                    i == sel ? 0xFFFFA0 : 0xE0E0E0, true, k);
            y += rh;
        }
    }

    /** Vanilla Slider: the slider back + handle, {@code value} in 0..1. A skin paints the back, and
     *  {@code <skin>_handle} the handle, each falling back to vanilla. */
    public static void slider(GuiGraphics g, BoxElement e,
                              int x, int y, int w, int h, String label, double value, boolean hot) {
        float k = e.ts();
        skin(g, e.skin(), "", x, y, w, h, "widget/slider");
        String hs = e.skin().isEmpty() ? "" : e.skin() + "_handle";
        ResourceLocation hi = skinSprite(hs, "");     // a skinned handle sets the handle width
        int hw = hi != null ? nativeW(hi) : 8;
        // The handle travels w-hw px, so value 0 is flush left and 1 is flush right; the value is
        // clamped to 0..1 first.
        skin(g, hs, hot ? "_highlighted" : "", x + (int) Math.floor((w - hw) * Math.min(1, Math.max(0, value)) + 0.5), y, hw, h, "widget/slider_handle");
        String s = fit(label, w - 6, k);
        string(g, s, x + (w - textW(s, k)) / 2f, y + (h - 8 * k) / 2f, WHITE, true, k);
    }

    /** An input's face: text field chrome, then the value (light, no shadow) or, when empty, the
     *  hint (gray, with shadow). */
    public static void field(GuiGraphics g, BoxElement e,
                             int x, int y, int w, int h, String value, String hint, boolean hot) {
        float k = e.ts();
        String st = hot ? "_highlighted" : "";
        skin(g, e.skin(), st, x, y, w, h, "widget/text_field" + st);
        boolean has = !value.isEmpty();
        // An empty value shows the hint, with shadow only on the real value.
        string(g, fit(has ? value : hint, w - 8, k), x + 4, y + (h - 8 * k) / 2f,
                has ? 0xE0E0E0 : 0x707070, has, k);
    }

    /** A live vanilla EditBox for an input element. While unfocused it paints via {@link #field}, so a
     *  skin shows; focused, vanilla draws it. */
    public static EditBox editBox(Font font, BoxElement e) {
        EditBox box = new EditBox(font, e.x(), e.y(), e.w(), e.h(), Component.literal(e.str("hint"))) {
            @Override public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
                // A hidden box also falls through to vanilla, which draws nothing when the widget
                // isn't visible.
                if (isVisible() && !isFocused())
                    BoxDraw.field(g, e, getX(), getY(), getWidth(), getHeight(), getValue(), e.str("hint"), isHovered());
                else super.renderWidget(g, mx, my, pt);
            }
        };
        box.setHint(Component.literal(e.str("hint")));  // native placeholder when empty
        box.setValue(e.str("value"));
        return box;
    }

    // ===== list / table + scrollbar ==============================================================
    //
    // Lists scroll; tables have a fixed header above a clipped scrolling body. Collapsed folder rows
    // hide their children at draw time. Rows are hit-tested by {@link #rowAt}.

    private static int indentOf(String r) { int n = 0; while (n < r.length() && r.charAt(n) == ' ') n++; return n; }

    /**
     * The rows actually shown, as source row indices. A {@code + folder} row HIDES anything nested
     * deeper under it; {@code - folder} and plain rows show their children. Source order is preserved.
     */
    public static List<Integer> visibleRows(List<String> rows) {
        List<Integer> out = new ArrayList<>();
        int hideDeeper = -1;                        // hide rows indented deeper than this, or -1
        for (int i = 0; i < rows.size(); i++) {
            String r = rows.get(i);
            int indent = indentOf(r);
            // hideDeeper holds the indent of the last collapsed folder. A row at that indent or
            // shallower ends the hiding and may itself start a new collapsed range.
            if (hideDeeper < 0 || indent <= hideDeeper) {
                // Any shown row resets the state: a "+ " row sets hideDeeper to its own indent,
                // and every other row clears it.
                hideDeeper = r.trim().startsWith("+ ") ? indent : -1;   // a collapsed folder hides deeper
                out.add(i);
            }
        }
        return out;
    }

    /** Row height {@link #list} draws — shared by the painter, hit-testing and scroll math.
     *  A non-zero {@code rowH} wins; else any two-line "title|sub" row gets the two-line height plus
     *  {@code lineGap}, and a single-line list packs to text height. */
    public static int rowHeight(BoxElement e, List<String> rows) {
        // rowH=0 means automatic. Any one two-line row makes every row two-line height, so the row
        // height is the same for the whole list.
        int rowH = (int) e.num("rowH", 0);
        if (rowH != 0) return rowH;
        for (String r : rows) {
            String[] p = r.split("\\|", -1);
            if (p.length > 1 && !p[1].isEmpty()) return e.lh(22) + (int) e.num("lineGap", 0);   // two lines
        }
        return e.lh(12);                            // single-line
    }

    /** Header band height of a table; the body scrolls under it. */
    private static int tableHead(BoxElement e) { return Math.round(13 * e.ts()); }

    /** Total content height, so the panel can clamp scroll / size the thumb. */
    public static int contentH(BoxElement e, List<String> rows) {
        // Tables count every row, because folders aren't collapsed in tables; lists count only the
        // visible rows.
        return e.type().equals("table")
                ? rows.size() * e.lh(12) + tableHead(e) + 5
                : visibleRows(rows).size() * rowHeight(e, rows) + 4;
    }

    public static int maxScroll(BoxElement e, List<String> rows) {
        return Math.max(0, contentH(e, rows) - e.h());
    }

    /** The row index under {@code (mx,my)} for a list/table (accounting for scroll), or -1
     *  outside the element, past the last row or inside the scrollbar lane. */
    public static int rowAt(BoxElement e, List<String> rows, int scroll, double mx, double my) {
        // The 7px on the right are the scrollbar lane, so clicks there never pick a row.
        if (!e.contains(mx, my) || mx >= e.x() + e.w() - 7) return -1;     // off-element or on the lane
        if (e.type().equals("table")) {
            int top = e.y() + tableHead(e) + 1;
            // top is the header height plus one, but the painter's rows start 2px below the
            // header. So the hit band sits 1px above the drawn row.
            int i = my < top ? -1 : (int) Math.floor((my - top + scroll) / e.lh(12));
            return i >= 0 && i < rows.size() ? i : -1;
        }
        List<Integer> vis = visibleRows(rows);
        // k is a position among the visible rows; it is mapped back to the source row index.
        int k = (int) Math.floor((my - (e.y() + 1) + scroll) / rowHeight(e, rows));
        return k >= 0 && k < vis.size() ? vis.get(k) : -1;
    }

    /** The vanilla scrollbar along the right edge, shown only when the content overflows. */
    public static void scrollbar(GuiGraphics g, BoxElement e, int contentH, int scroll) {
        if (contentH <= e.h()) return;
        int h = e.h(), sx = e.x() + e.w() - 6;
        int max = Math.max(0, contentH - h);
        // The thumb is proportional to the share of content that is visible, at least 32px and at
        // most the track. Example: h=100, content 400 gives 32 (25 raised to 32).
        double bh = Math.min(h, Math.max(32, (double) h * h / contentH));
        double ty = e.y() + (max > 0 ? (h - bh) * Math.min(scroll, max) / max : 0);
        sprite(g, ResourceLocation.withDefaultNamespace("widget/scroller_background"), sx, e.y(), 6, h);
        sprite(g, ResourceLocation.withDefaultNamespace("widget/scroller"), sx, (int) Math.floor(ty + 0.5), 6, (int) Math.floor(bh + 0.5));
    }

    /**
     * A scrolling list. {@code rows} are pipe-separated ({@code TITLE|SUB|TAG}); leading spaces indent
     * a row, and a {@code "+ "} / {@code "- "} title prefix marks a collapsed / expanded folder.
     * Optional {@code checks} draws a checkbox per row, {@code dividers} a faint rule between rows.
     */
    public static void list(GuiGraphics g, BoxElement e, List<String> rows, int sel, int scroll) {
        background(g, e, e.str("bg"));
        float k = e.ts();
        int rh = rowHeight(e, rows);
        int ex = e.x(), ey = e.y(), ew = e.w(), eh = e.h();
        List<Integer> vis = visibleRows(rows);
        g.enableScissor(ex, ey, ex + ew, ey + eh);
        for (int n = 0; n < vis.size(); n++) {
            int i = vis.get(n);
            String r = rows.get(i);
            int y = ey + 2 + n * rh - scroll;
            // Rows fully outside the element are skipped; the scissor clips the partial ones.
            if (y + rh < ey || y > ey + eh) continue;
            // Example: four leading spaces give an indent of 20px.
            float indent = indentOf(r) / 2f * 10;   // 10 px per two leading spaces
            String[] p = r.trim().split("\\|", -1);
            String title = p[0], sub = p.length > 1 ? p[1] : "", tag = p.length > 2 ? p[2] : "";
            float x0 = ex + 3 + indent;
            if (i == sel) selRow(g, (int) (ex + 1 + indent), y - 1, (int) (ew - 8 - indent), rh);

            float x = x0 + 2;
            if (e.bool("checks")) {
                spriteF(g, ResourceLocation.withDefaultNamespace("widget/checkbox"), x, y + (rh - 10) / 2f - 1, 10, 10);
                x += 13;
            }
            if (title.startsWith("+ ") || title.startsWith("- ")) {
                string(g, title.substring(0, 1), x, y + 2, MUTED, true, k);
                x += 9;
                title = title.substring(2);
            }
            // Title and subtitle width: the row width minus the left offset, 10px on the right,
            // and the tag width plus a 6px gap when there is a tag.
            float room = ew - (x - ex) - 10 - (tag.isEmpty() ? 0 : textW(tag, k) + 6);
            string(g, fit(title, room, k), x, y + 2, WHITE, true, k);
            // subtitle: one text line below the title
            if (!sub.isEmpty()) string(g, fit(sub, room, k), x, y + 2 + e.lh(10), MUTED, true, k);
            // tag: right-aligned, level with the title
            if (!tag.isEmpty())
                string(g, tag, ex + ew - 10 - textW(tag, k), y + 2, MUTED, true, k);
            if (e.bool("dividers") && i > 0)
                fillF(g, x0, y - 1, ew - 12 - indent, 1, rgba(WHITE, 0.05));
        }
        g.disableScissor();
        scrollbar(g, e, contentH(e, rows), scroll);
    }

    /**
     * A table: a fixed header row above a body that scrolls. {@code rows} are pipe-separated cells;
     * {@code cols} lists "HEADER:WIDTH" per column (width 80 when missing or 0).
     */
    public static void table(GuiGraphics g, BoxElement e, List<String> rows, int sel, int scroll) {
        background(g, e, e.str("bg"));
        float k = e.ts();
        int ex = e.x(), ey = e.y(), ew = e.w(), eh = e.h();
        List<String> cols = BoxElement.lines(e.str("cols"));
        int[] cw = new int[cols.size()];
        String[] cl = new String[cols.size()];
        for (int j = 0; j < cols.size(); j++) {
            String[] p = cols.get(j).split(":", -1);   // "HEADER:WIDTH"
            cl[j] = p[0];
            int w = 0;
            // A width that can't be parsed, like a missing one, counts as 0, and 0 becomes the
            // default 80.
            try { w = p.length > 1 ? (int) Double.parseDouble(p[1].trim()) : 0; }
            catch (NumberFormatException ignored) {}
            cw[j] = w == 0 ? 80 : w;
        }

        g.enableScissor(ex, ey, ex + ew, ey + eh);
        int hx = ex + 4;
        for (int j = 0; j < cl.length; j++) {
            string(g, fit(cl[j], cw[j] - 4, k), hx, ey + 3, MUTED, true, k);
            hx += cw[j];
        }
        g.disableScissor();

        // scrolled body, clipped under the fixed header band
        int hh = tableHead(e), rh = e.lh(12);
        g.enableScissor(ex, ey + hh, ex + ew, ey + eh);
        for (int i = 0; i < rows.size(); i++) {
            int y = ey + hh + 2 + i * rh - scroll;
            // Rows that end above the header band or start below the element are skipped.
            if (y + rh < ey + hh || y > ey + eh) continue;
            if (i == sel) selRow(g, ex + 1, y - 1, ew - 8, rh);
            else if (i % 2 == 1) g.fill(ex + 1, y - 1, ex + ew - 7, y - 1 + rh,
                    rgba(WHITE, 0.03));              // zebra: a faint tint on odd rows, off while selected
            int cx = ex + 4;
            String[] cells = rows.get(i).split("\\|", -1);
            for (int j = 0; j < cells.length && j < cw.length; j++) {
                // column 0 is drawn dimmer than the other columns
                string(g, fit(cells[j], cw[j] - 6, k), cx, y + 1, j > 0 ? 0xD0D0D0 : 0xA0A0A0, true, k);
                cx += cw[j];
            }
        }
        g.disableScissor();
        scrollbar(g, e, contentH(e, rows), scroll);
    }

    // ===== viewport — a flat canvas with an optional grid and a label ============================
    //
    // Fills the box with {@code bgColor}, draws grid lines every {@code gridSize} px at {@code gridAlpha}
    // percent (every 4th line brighter with {@code gridMajor}), then the inset bezel and the label.

    public static void viewport(GuiGraphics g, BoxElement e) {
        int x = e.x(), y = e.y(), w = e.w(), h = e.h();
        g.fill(x, y, x + w, y + h, 0xFF000000 | hex(e.str("bgColor"), 0x202020));
        if (e.bool("grid")) {
            // The grid step is at least 2px, so the loops always advance.
            int step = Math.max(2, (int) e.num("gridSize", 16));
            double a = e.num("gridAlpha", 5) / 100;
            int c = hex(e.str("gridColor"), WHITE);
            boolean major = e.bool("gridMajor");
            int i = 1;
            for (int lx = x + step; lx < x + w; lx += step, i++)
                g.fill(lx, y, lx + 1, y + h, rgba(c, Math.min(1, major && i % 4 == 0 ? a * 2.2 : a)));
            i = 1;
            for (int ly = y + step; ly < y + h; ly += step, i++)
                g.fill(x, ly, x + w, ly + 1, rgba(c, Math.min(1, major && i % 4 == 0 ? a * 2.2 : a)));
        }
        sprite(g, INSET, x, y, w, h);
        string(g, e.label(), x + 6, y + 6, MUTED, true, e.ts());
    }

    /** An image placeholder: a dark box with a "title|sub" caption at the bottom, an optional
     *  {@code tag} badge at the top-left, and a white outline while hovered. */
    public static void image(GuiGraphics g, BoxElement e, boolean hot) {
        float k = e.ts();
        int x = e.x(), y = e.y(), w = e.w(), h = e.h();
        g.fill(x, y, x + w, y + h, 0xFF202020);
        String[] p = e.label().split("\\|", -1);
        String t = p[0], sub = p.length > 1 ? p[1] : "";
        int L = e.lh(10);
        // The caption height is 0 with no title, one line plus 4px with a title only, and two
        // lines plus 4px with a subtitle too.
        int capH = t.isEmpty() ? 0 : sub.isEmpty() ? L + 4 : 2 * L + 4;
        if (!t.isEmpty()) string(g, fit(t, w - 10, k), x + 5, y + h - capH + 2, WHITE, true, k);
        if (!sub.isEmpty()) string(g, fit(sub, w - 10, k), x + 5, y + h - L - 1, MUTED, true, k);
        String tag = e.str("tag");
        if (!tag.isEmpty()) {
            fillF(g, x + 3, y + 3, textW(tag, k) + 6, 11, rgba(0, 0.6));
            string(g, tag, x + 6, y + 5, 0xF0B040, true, k);
        }
        sprite(g, INSET, x, y, w, h);
        if (hot) g.renderOutline(x, y, w, h, 0xFFFFFFFF);
    }

    /** The skin texture for a player name: the local player's own, a connected player's, else the
     *  default skin. */
    private static ResourceLocation skinTexture(String name) {
        Minecraft mc = Minecraft.getInstance();
        if (!name.isEmpty() && mc.player != null && name.equalsIgnoreCase(mc.player.getGameProfile().getName()))
            return mc.player.getSkin().texture();
        PlayerInfo info = !name.isEmpty() && mc.getConnection() != null ? mc.getConnection().getPlayerInfo(name) : null;
        return info != null ? info.getSkin().texture() : DefaultPlayerSkin.getDefaultTexture();
    }

    /** A player's face at the element's width, with the hat layer when {@code hat} is set. */
    public static void face(GuiGraphics g, BoxElement e, String player) {
        RenderSystem.enableBlend();
        PlayerFaceRenderer.draw(g, skinTexture(player), e.x(), e.y(), e.w(), e.bool("hat"), false);
    }

    /** The local player as a paperdoll; just the background when there is no player. */
    public static void paperdoll(GuiGraphics g, BoxElement e, int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            background(g, e, e.str("bg"));
            return;
        }
        paperdoll(g, e, mx, my, mc.player);
    }

    /** An entity rendered inventory-style inside the element. With {@code follow} (on by default) it
     *  turns toward the mouse. The entity's rotations are restored afterwards. */
    public static void paperdoll(GuiGraphics g, BoxElement e, int mx, int my, LivingEntity p) {
        background(g, e, e.str("bg"));
        int x = e.x(), y = e.y(), w = e.w(), h = e.h();
        // The size scales to fit a 51×72 box at scale 30. Example: a 102×144 element gives 60.
        int scale = (int) Math.floor(Math.min(w / 51.0, h / 72.0) * 30 + 0.5);
        boolean follow = !e.json.has("follow") || e.bool("follow");
        // atan over pi/2 maps the mouse offset to -1..1; these factors scale the body, yaw and
        // pitch turn.
        float ax = follow ? (float) (Math.atan((x + w / 2f - mx) / 40f) / (Math.PI / 2)) : 0f;
        float ay = follow ? (float) (Math.atan((y + h * 0.2f - my) / 40f) / (Math.PI / 2)) : 0f;
        // The rotations are saved here because they are overwritten for this draw and restored
        // after it.
        float bodyRot = p.yBodyRot, yRot = p.getYRot(), xRot = p.getXRot(), headO = p.yHeadRotO, head = p.yHeadRot;
        p.yBodyRot = 180 + ax * 15;
        p.setYRot(180 + ax * 45);
        p.setXRot(-ay * 45);
        // Both the current and previous head yaw are set, so any interpolation between them gives
        // the same angle.
        p.yHeadRot = p.yHeadRotO = p.getYRot();
        g.enableScissor(x, y, x + w, y + h);
        g.pose().pushPose();
        // z is raised so the entity draws in front of the GUI quads below it.
        g.pose().translate(0, 0, 150);
        float s = p.getScale();
        // The size is divided by the entity's scale so scaled entities fill the box the same way.
        InventoryScreen.renderEntityInInventory(g, x + w / 2f, y + h / 2f, scale / s,
                new Vector3f(0, p.getBbHeight() / 2f + 0.0625f * s, 0), new Quaternionf().rotateZ((float) Math.PI),
                new Quaternionf(), p);
        g.pose().popPose();
        g.disableScissor();
        p.yBodyRot = bodyRot;
        p.setYRot(yRot);
        p.setXRot(xRot);
        p.yHeadRotO = headO;
        p.yHeadRot = head;
    }

    /** A sprite element from its {@code src}; an unresolved sprite shows a translucent placeholder. */
    public static void spriteElement(GuiGraphics g, BoxElement e) {
        ResourceLocation loc = iconLoc(e.str("src"));
        if (loc == null) {
            g.fill(e.x(), e.y(), e.x() + e.w(), e.y() + e.h(), rgba(0xF2C14E, 0.3));
            return;
        }
        sprite(g, loc, e.x(), e.y(), e.w(), e.h());
    }

    /** Draw any element by its type; unknown types draw nothing. */
    public static void element(GuiGraphics g, BoxElement e, boolean hot, int mx, int my) {
        int x = e.x(), y = e.y(), w = e.w(), h = e.h();
        switch (e.type()) {
            case "frame" -> frame(g, e);
            case "heading" -> heading(g, e, e.label());
            case "text" -> text(g, e, e.label(), e.color(WHITE));
            case "row" -> row(g, e, e.label(), e.str("value"));
            case "sprite" -> spriteElement(g, e);
            case "tabbar" -> tabbar(g, e);
            case "tab" -> tab(g, e, x, y, w, h, e.label(), e.bool("selected"), hot);
            case "image" -> image(g, e, hot);
            case "face" -> face(g, e, e.str("player"));
            case "paperdoll" -> paperdoll(g, e, mx, my);
            case "button" -> button(g, e, x, y, w, h, e.label(), e.bool("disabled"), hot);
            case "checkbox" -> checkbox(g, e, x, y, w, h, e.label(), e.bool("checked"), hot);
            case "list" -> list(g, e, e.rows(), (int) e.num("sel", -1), 0);
            case "table" -> table(g, e, e.rows(), (int) e.num("sel", -1), 0);
            case "dropdown" -> dropdown(g, e, x, y, w, h, e.label(), e.rows(), (int) e.num("sel", 0),
                    e.bool("disabled"), hot, e.bool("open"));
            case "search" -> field(g, e, x, y, w, h, e.str("value"), e.str("hint"), hot);
            case "slider" -> slider(g, e, x, y, w, h, e.label(), e.num("value", 0), hot);
            case "viewport" -> viewport(g, e);
            case "panel" -> {
                background(g, e, e.json.has("style") ? e.str("style") : "panel");
                string(g, e.label(), x + 6, y + 5, MUTED, true, e.ts());
            }
            default -> { }
        }
    }

    private static int framePx(BoxElement e) { return Math.max(1, (int) Math.floor(e.num("px", 1) + 0.5)); }

    /** A frame element: its pixel art is baked by {@link #paintFrame} into a dynamic texture, cached by
     *  the element's properties, and drawn scaled by {@code px}; the label is drawn on top. */
    public static void frame(GuiGraphics g, BoxElement e) {
        // The cache key is the element's JSON minus fields that don't affect the baked pixels. A
        // deep copy is used so removing keys leaves the element's own JSON untouched.
        JsonObject keyJson = e.json.deepCopy();
        // Position, editor metadata and the label don't change the baked tile, so they're left out of
        // the cache key.
        for (String k : new String[]{"x", "y", "id", "group", "locked", "note", "label", "hidden"}) keyJson.remove(k);
        String key = keyJson.toString();
        Frame f = FRAMES.get(key);
        if (f == null) {
            // Once more than 80 tiles are cached, every cached texture is released and the map
            // cleared, not just the oldest. Later frames then rebake on their next draw.
            if (FRAMES.size() > 80) {                             // cap the cache — release every texture
                FRAMES.values().forEach(old ->
                        Minecraft.getInstance().getTextureManager().release(old.loc()));
                FRAMES.clear();
            }
            NativeImage img = paintFrame(e);
            // Each bake gets a new id from a counter that only grows, so a re-registered texture
            // never reuses the id of one that was released.
            ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("sablecleanup", "box_frame/" + (frameSeq++));
            Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(img));
            f = new Frame(loc, img.getWidth(), img.getHeight());
            FRAMES.put(key, f);
        }
        int px = framePx(e);
        RenderSystem.enableBlend();   // the tile may contain transparent pixels
        // The tile holds one texel per px screen pixels, so it is stretched by px. Its drawn size
        // is W*px by H*px, which can be smaller than the element when w or h isn't a multiple of
        // px.
        g.blit(f.loc(), e.x(), e.y(), f.w() * px, f.h() * px, 0, 0, f.w(), f.h(), f.w(), f.h());
        String label = e.label().replace("\n", "");   // the title is a single line
        if (!label.isEmpty()) {
            float k = e.ts();
            string(g, fit(label, e.w() - 16, k), e.x() + 8, e.y() + 6, e.color(0x404040), shadowOn(e), k);
        }
    }

    private static record Frame(ResourceLocation loc, int w, int h) {}
    private static final Map<String, Frame> FRAMES = new HashMap<>();
    private static int frameSeq;

    // ----- pixel painter helpers -----
    private static final double[][] BAYER = new double[4][4];   // 4x4 ordered-dither thresholds
    static { int[][] m = {{0,8,2,10},{12,4,14,6},{3,11,1,9},{15,7,13,5}};
        // Thresholds are centred in their sixteenth ((m+0.5)/16), so they run from 1/32 to 31/32
        // and never equal 0 or 1.
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) BAYER[y][x] = (m[y][x] + .5) / 16; }

    private static int[] rgb(String s) { int c = hex(s, 0); return new int[]{c >> 16 & 255, c >> 8 & 255, c & 255}; }
    /**
     * NativeImage.setPixelRGBA takes the channels in ABGR order, so red goes in the low byte and
     * blue in bits 16..23.
     */
    private static int abgr(int[] c, int a) { return (a << 24) | (c[2] << 16) | (c[1] << 8) | c[0]; }
    private static int[] lerp(int[] a, int[] b, double t) {
        int[] o = new int[3]; for (int i = 0; i < 3; i++) o[i] = (int) Math.floor(a[i] + (b[i] - a[i]) * t + .5); return o;
    }
    private static String or(String s, String d) { return s.isEmpty() ? d : s; }

    private static void rect(NativeImage img, int x, int y, int w, int h, String color) {
        int c = abgr(rgb(color), 255);
        for (int yy = Math.max(0, y); yy < Math.min(img.getHeight(), y + h); yy++)
            for (int xx = Math.max(0, x); xx < Math.min(img.getWidth(), x + w); xx++) img.setPixelRGBA(xx, yy, c);
    }
    /** Set a rectangle back to fully transparent. */
    private static void clear(NativeImage img, int x, int y, int w, int h) {
        for (int yy = Math.max(0, y); yy < Math.min(img.getHeight(), y + h); yy++)
            for (int xx = Math.max(0, x); xx < Math.min(img.getWidth(), x + w); xx++) img.setPixelRGBA(xx, yy, 0);
    }

    /** Fill a rectangle with a one- to three-stop gradient ({@code grad}: vertical, horizontal, diagonal
     *  or radial). {@code mode} "banded" quantizes it to {@code bands} steps, "dithered" quantizes with a
     *  4x4 Bayer dither, anything else is smooth. {@code alphaPct} is the fill's opacity in percent. */
    private static void paintFill(NativeImage img, int rx, int ry, int rw, int rh,
            String fill, String mid, String to, String grad, String mode, double bands, double alphaPct) {
        if (rw <= 0 || rh <= 0) return;
        List<int[]> stops = new ArrayList<>();
        stops.add(rgb(or(fill, "#C6C6C6")));
        if (!mid.isEmpty()) stops.add(rgb(mid));
        if (!to.isEmpty()) stops.add(rgb(to));
        // Percent is clamped to 0..100, then scaled to a byte: 100 gives 255, 50 gives 128.
        int alpha = (int) Math.floor(Math.max(0, Math.min(100, alphaPct)) * 2.55 + .5);
        // bands of 0 means the default of 4 steps; fewer than 2 is raised to 2 so the n-1 divisor
        // below can never be zero.
        int n = Math.max(2, (int) Math.floor((bands == 0 ? 4 : bands) + .5));
        String dir = or(grad, "vertical");
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                double u = (x + .5) / rw, v = (y + .5) / rh;
                double d = switch (dir) {
                    case "horizontal" -> u;
                    case "diagonal" -> (u + v) / 2;
                    // The distance from the centre is divided by about the half-diagonal (√0.5),
                    // so a corner pixel reaches roughly t=1; min caps any overshoot at 1.
                    case "radial" -> Math.min(1, Math.hypot(u - .5, v - .5) / 0.7072);
                    default -> v;                       // vertical
                };
                double t;
                // Banded: d is bucketed into n equal slices and each slice maps to one of n evenly
                // spaced t values; the min clamps d=1 to the last band. Example: n=4, d=0.6 gives
                // floor(2.4)=2, so t=2/3.
                if (mode.equals("banded")) t = Math.min(n - 1, Math.floor(d * n)) / (n - 1);
                else if (mode.equals("dithered")) {
                    double l = d * (n - 1), lo = Math.floor(l);
                    // Ordered dither: the fractional step position is compared with a Bayer
                    // threshold keyed on absolute image coordinates, so adjacent fills dither in
                    // phase. Example: n=4, d=0.5 gives l=1.5; pixels whose threshold is below 0.5
                    // round up to step 2, the rest stay at 1.
                    t = Math.min(n - 1, lo + ((l - lo) > BAYER[(ry + y) % 4][(rx + x) % 4] ? 1 : 0)) / (n - 1);
                } else t = d;
                int[] c;
                if (stops.size() == 1) c = stops.get(0);
                else if (stops.size() == 2) c = lerp(stops.get(0), stops.get(1), t);
                else c = t < .5 ? lerp(stops.get(0), stops.get(1), t * 2) : lerp(stops.get(1), stops.get(2), t * 2 - 1);
                // The fill rect may extend past the image, so each pixel is bounds-checked rather
                // than clipping the loops.
                if (rx + x < img.getWidth() && ry + y < img.getHeight() && rx + x >= 0 && ry + y >= 0)
                    img.setPixelRGBA(rx + x, ry + y, abgr(c, alpha));
            }
        }
    }

    /** Light top and left edges, dark bottom and right edges, {@code b} px each. */
    private static void bevel(NativeImage img, int x, int y, int w, int h, int b, String light, String dark) {
        if (b <= 0) return;
        rect(img, x, y, w - b, b, light);          // top
        rect(img, x, y, b, h - b, light);          // left
        rect(img, x + b, y + h - b, w - b, b, dark);   // bottom
        rect(img, x + w - b, y + b, b, h - b, dark);   // right
    }

    /** Bake a frame tile at one texel per {@code px} screen pixels. {@code border} picks the rim:
     *  vanilla (bevel), slot (inverted bevel), flat (none) or tooltip (a 1px gradient outline). Then an
     *  optional outline with notched corners and an optional inner cell ({@code center}). */
    private static NativeImage paintFrame(BoxElement e) {
        int px = framePx(e);
        // Texel size is the element size divided by px, floored, but never below 2×2 so the bevel
        // and outline have room. Example: w=100 with px=3 gives W=33.
        int W = Math.max(2, Math.floorDiv(e.w(), px));        // texels
        int H = Math.max(2, Math.floorDiv(e.h(), px));
        NativeImage img = new NativeImage(W, H, true);
        String style = or(e.str("border"), "vanilla");
        int o = e.bool("outline") ? 1 : 0;
        // The rim width is 0 for flat, 1 for tooltip, otherwise the rounded bevel (default 2). It
        // also feeds the default centre inset below.
        int b = style.equals("flat") ? 0 : style.equals("tooltip") ? 1 : Math.max(0, (int) Math.floor(e.num("bevel", 2) + .5));
        paintFill(img, o, o, W - 2 * o, H - 2 * o, e.str("fill"), e.str("fillMid"), e.str("fill2"),
                  e.str("grad"), e.str("gradMode"), e.num("bands", 0), e.num("fillAlpha", 100));
        // the rim — the slot style swaps light and dark so it reads as recessed
        String L = or(e.str("light"), "#FFFFFF"), D = or(e.str("dark"), "#555555");
        // Swapping makes the bevel dark on top-left and light on bottom-right.
        if (style.equals("slot")) { String t = L; L = D; D = t; }
        if (style.equals("tooltip")) {                        // 1px outline, light at the top fading to dark
            int[] lc = rgb(L), dc = rgb(D);
            for (int y = o; y < H - o; y++) {
                // The colour is interpolated per row between the outline's first and last rows.
                // The rim pixels are written only on edge rows or in the edge columns.
                int c = abgr(lerp(lc, dc, Math.max(0, Math.min(1, (y + .5 - o) / (H - 2 * o)))), 255);
                boolean edgeRow = (y == o) || (y == H - o - 1);
                for (int x = o; x < W - o; x++)
                    if (edgeRow || x == o || x == W - o - 1) img.setPixelRGBA(x, y, c);
            }
        } else bevel(img, o, o, W - 2 * o, H - 2 * o, b, L, D);
        // outline: a 1px rim, with notched corners unless corners says otherwise
        if (o == 1) {
            String oc = e.str("outline");
            rect(img, 0, 0, W, 1, oc);
            rect(img, 0, H - 1, W, 1, oc);
            rect(img, 0, 0, 1, H, oc);
            rect(img, W - 1, 0, 1, H, oc);
            // Notched: the four corner pixels are made transparent and the pixel diagonally inward
            // is painted, so the rim meets at a step rather than a square corner.
            if (or(e.str("corners"), "notched").equals("notched")) {
                clear(img, 0, 0, 1, 1);
                clear(img, W - 1, 0, 1, 1);
                clear(img, 0, H - 1, 1, 1);
                clear(img, W - 1, H - 1, 1, 1);
                rect(img, 1, 1, 1, 1, oc);
                rect(img, W - 2, 1, 1, 1, oc);
                rect(img, 1, H - 2, 1, 1, oc);
                rect(img, W - 2, H - 2, 1, 1, oc);
            }
        }
        // inner cell: inset by cInset (default outline + bevel + 3) and cTop, with its own fill or a
        // transparent hole, and a sunken, raised, outline or no edge.
        if (e.bool("center")) {
            // The default inset clears the outline and the bevel and adds 3 texels. Example:
            // outline on with bevel 2 gives m=6. cTop defaults to the same inset.
            int m = Math.max(0, (int) Math.floor(e.num("cInset", o + b + 3) + .5));
            int top = Math.max(0, (int) Math.floor(e.num("cTop", m) + .5));
            int cx = m, cy = top, cw = W - 2 * m, ch = H - top - m;
            if (cw > 0 && ch > 0) {
                String edge = or(e.str("cEdge"), "sunken");
                int cb = edge.equals("none") ? 0 : edge.equals("outline") ? 1 : Math.max(0, (int) Math.floor(e.num("cBevel", 1) + .5));
                // A hole clears the inside of the cell to transparent, keeping the cb-wide edge
                // ring, which is still drawn below.
                if (e.bool("cHole")) clear(img, cx + cb, cy + cb, cw - 2 * cb, ch - 2 * cb);
                else paintFill(img, cx + cb, cy + cb, cw - 2 * cb, ch - 2 * cb, or(e.str("cFill"), "#8B8B8B"),
                        e.str("cFillMid"), e.str("cFill2"), e.str("cGrad"), e.str("cGradMode"),
                        e.num("cBands", 0), e.num("cAlpha", 100));
                if (edge.equals("outline")) {
                    String c = or(e.str("cOutline"), "#000000");
                    rect(img, cx, cy, cw, 1, c); rect(img, cx, cy + ch - 1, cw, 1, c);
                    rect(img, cx, cy, 1, ch, c); rect(img, cx + cw - 1, cy, 1, ch, c);
                } else if (cb > 0) {
                    String cl = or(e.str("cLight"), "#FFFFFF"), cd = or(e.str("cDark"), "#373737");
                    if (edge.equals("raised")) bevel(img, cx, cy, cw, ch, cb, cl, cd);
                    else bevel(img, cx, cy, cw, ch, cb, cd, cl);
                }
            }
        }
        return img;
    }
}
