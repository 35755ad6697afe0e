/*
 * Shows the server's player list, filtered by a search box and a role dropdown, and lets an admin
 * assign a role, toggle per-player permission overrides, flip server-wide rules and step the
 * editable limits. Each control only sends a payload to the server. The screen changes when the
 * server's replies arrive through onData and onRules. Every frame, render calls updateWidgets,
 * which rebuilds checkbox states, colours, tooltips and enabled flags from the selected player and
 * the latest rules map. init requests the data, and the refresh button requests it again.
 */
package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.alsalor.sablecleanup.client.box.BoxButton;
import com.alsalor.sablecleanup.client.box.BoxCheckbox;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxDropdown;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxScreen;
import com.alsalor.sablecleanup.compat.CreateCompat;
import com.alsalor.sablecleanup.config.SableLimits;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.network.PermissionsAdminPayloads;
import com.alsalor.sablecleanup.network.SetRulePayload;
import com.alsalor.sablecleanup.permissions.SablePerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Permissions and rules. The player list is on the left; the paper doll, role,
 * permissions, and the server-wide preferences follow the selected player.
 *
 * <p>Every control sends an edit to the server instead of changing a field
 * directly; the displayed state comes from the server's data.
 */
public final class SettingsScreen extends BoxScreen {
    /** Painted on a toggle that overrides the player's role default. */
    private static final String YELLOW = "#F0B040";

    /**
     * Appended to the checkbox's own layout tooltip only while the player has an override; the
     * leading newline puts it on a separate line.
     */
    private static final String OVERRIDE_TIP = "\nYellow: set for this player only. Click to go back to the role's default.";

    /** Layout id → the permission its checkbox controls, in row order. */
    private static final Map<String, SablePerm> PERMS = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so the checkboxes are created in row order; each key is passed
        // to checkbox(id, ...) in init and so must name an element of this screen's layout.
        PERMS.put("perm-opensablecleanup", SablePerm.OPEN);
        PERMS.put("perm-teleport", SablePerm.TELEPORT);
        PERMS.put("perm-movehere", SablePerm.MOVE);
        PERMS.put("perm-3", SablePerm.RENAME);
        PERMS.put("perm-4", SablePerm.FREEZE);
        PERMS.put("perm-5", SablePerm.BOOT);
        PERMS.put("perm-6", SablePerm.IGNORE);
        PERMS.put("perm-7", SablePerm.GUARD);
        PERMS.put("perm-8", SablePerm.SCHEMATIC);
        PERMS.put("perm-9", SablePerm.SCHEMATIC_MANAGE);
        PERMS.put("perm-10", SablePerm.DELETE);
        PERMS.put("perm-11", SablePerm.DISASSEMBLE);
        PERMS.put("perm-12", SablePerm.RESTORE);
        PERMS.put("perm-13", SablePerm.BULK);
        PERMS.put("perm-14", SablePerm.LIVE);
        PERMS.put("perm-15", SablePerm.LOG);
        PERMS.put("perm-16", SablePerm.ROLES);
        PERMS.put("perm-rules", SablePerm.RULES);
        PERMS.put("perm-rescue", SablePerm.RESCUE);
    }

    /**
     * Layout id to the rule its checkbox toggles, built and used the same way as PERMS.
     */
    private static final Map<String, SableRule> RULES = new LinkedHashMap<>();

    static {
        RULES.put("rule-protect", SableRule.PROTECT_DISASSEMBLE_DESTINATION);
        RULES.put("rule-notify", SableRule.NOTIFY_OWNERS);
        RULES.put("rule-flatten", SableRule.FLATTEN_SCHEMATICS);
        RULES.put("rule-trust", SableRule.TRUST_GUESSED_OWNERS);
        RULES.put("rule-egg", SableRule.DISABLE_EASTER_EGG);
    }

    /**
     * The list screen this one returns to on close; it supplies the cached rules, the permission
     * checks and tab routing, and also receives rule updates.
     */
    private final SableListScreen main;

    /**
     * Replaced wholesale by onData and empty until the first reply; loading stays true until then,
     * so the list shows "Loading players..." instead of "No players match".
     */
    private List<PermissionsAdminPayloads.PlayerRow> players = List.of();
    private List<String> roles = List.of();
    private boolean externalHandler;
    private boolean loading = true;
    /**
     * Selection is kept by UUID rather than row index, so it survives a refresh that reorders or
     * drops rows; selected() resolves it against the current players.
     */
    private UUID selectedId;
    private int listScroll;

    private String searchText = "";
    /**
     * With roles [builder, admin] the indices are 0 All, 1 Builder, 2 Admin, 3 Operator; shown()
     * treats any value above roles.size() as Operator.
     */
    private int roleFilter; // 0=All, 1..roles.size()=role, last=Operator
    /**
     * Rule or limit id to its value: booleans as 0 or 1, limits as block counts. A missing key
     * means the server has not reported that value, and its controls stay inactive.
     */
    private Map<String, Integer> rules;

    private BoxDropdown filterDropdown;
    private BoxDropdown roleDropdown;
    /**
     * Filled in init and cleared there first, because init can run again and creates new widgets
     * each time.
     */
    private final Map<BoxCheckbox, SablePerm> permBoxes = new LinkedHashMap<>();
    private final Map<BoxCheckbox, SableRule> ruleBoxes = new LinkedHashMap<>();
    private record Limit(SableLimits.Editable limit, BoxButton minus, BoxButton plus, BoxElement value) {}
    private final List<Limit> limits = new ArrayList<>();
    /**
     * Last tooltip text per widget, so tip() builds a new Tooltip only when the text changes, even
     * though updateWidgets runs every frame.
     */
    private final Map<AbstractWidget, String> tips = new HashMap<>();

    public SettingsScreen(SableListScreen main) {
        super("settings", Component.literal("Sable Cleanup - Settings"));
        this.main = main;
        // Starting from the cache lets rule values show before the server answers.
        this.rules = main.rules(); // start from the cached rules
    }

    @Override
    protected void init() {
        super.init();
        tips.clear();
        permBoxes.clear();
        ruleBoxes.clear();
        limits.clear();

        claim("players", "face", "face-2", "face-3", "permissionpaperdoll", "role-hint", "l1-val", "l2-val");

        EditBox search = search("playerrolesearch");
        search.setValue(searchText);
        // Resetting the scroll keeps a shorter filtered list from staying scrolled past its end.
        search.setResponder(s -> {
            searchText = s;
            listScroll = 0;
        });
        filterDropdown = dropdown("sortbyroledropdown", i -> {
            roleFilter = i;
            listScroll = 0;
        });
        // Index 0 of this dropdown is "None"; index i of 1 or more maps to roles.get(i - 1).
        roleDropdown = dropdown("dropdown-2", this::onPickRole);
        button("refresh", b -> request());

        PERMS.forEach((id, perm) -> permBoxes.put(checkbox(id, false, c -> onTogglePerm(perm)), perm));
        RULES.forEach((id, rule) -> ruleBoxes.put(checkbox(id, false, c -> onToggleRule(rule)), rule));

        for (SableLimits.Editable limit : SableLimits.Editable.values()) {
            // RENDER_WARNING uses the l1 ids; every other editable limit uses the l2 ids.
            String n = limit == SableLimits.Editable.RENDER_WARNING ? "l1" : "l2";
            limits.add(new Limit(limit,
                    button(n + "-minus", b -> onStepLimit(limit, -1)),
                    button(n + "-plus", b -> onStepLimit(limit, 1)),
                    el(n + "-val")));
        }

        // Fills the dropdowns from the current roles (only All and Operator before any data) so
        // they have rows before the reply arrives.
        syncDropdowns();
        request();
    }

    private void request() {
        PacketDistributor.sendToServer(new PermissionsAdminPayloads.Request());
    }

    @Override
    protected boolean tabAllowed(String id) {
        return SableTabs.allowed(id, main);
    }

    @Override
    protected void openTab(String id) {
        SableTabs.open(id, main);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(main);
    }

    /**
     * Keeps the current selection if that player is still listed, otherwise selects the first
     * player, or nothing when the list is empty.
     */
    public void onData(PermissionsAdminPayloads.Data data) {
        this.players = data.players();
        this.roles = data.roles();
        this.externalHandler = data.externalHandler();
        this.loading = false;
        if (selected() == null) selectedId = players.isEmpty() ? null : players.get(0).id();
        syncDropdowns();
    }

    /**
     * Map.copyOf takes a snapshot, so later changes to the caller's map do not show here; it also
     * throws on null keys or values.
     */
    public void onRules(Map<String, Integer> rules) {
        this.rules = Map.copyOf(rules);
        this.main.onRules(rules); // keep the whole-GUI cache current too
    }

    /**
     * Clamps roleFilter when roles shrink. Example: Operator at 3 with two roles, then one role
     * arrives; the list has three rows, so 3 becomes 2, which is Operator again.
     */
    private void syncDropdowns() {
        List<String> names = roles.stream().map(SettingsScreen::cap).toList();
        List<String> filter = new ArrayList<>();
        filter.add("All");
        filter.addAll(names);
        filter.add("Operator");
        roleFilter = Math.min(roleFilter, filter.size() - 1);
        filterDropdown.setRows(filter);
        filterDropdown.setSelected(roleFilter);

        List<String> assign = new ArrayList<>();
        assign.add("None");
        assign.addAll(names);
        roleDropdown.setRows(assign);
    }

    /**
     * Null when nothing is selected or the selected player is no longer in the data.
     */
    private PermissionsAdminPayloads.PlayerRow selected() {
        for (PermissionsAdminPayloads.PlayerRow row : players) if (row.id().equals(selectedId)) return row;
        return null;
    }

    /**
     * Matches the role filter and a case-insensitive name substring; an empty query matches every
     * name.
     */
    private List<PermissionsAdminPayloads.PlayerRow> shown() {
        String q = searchText.trim().toLowerCase(Locale.ROOT);
        List<PermissionsAdminPayloads.PlayerRow> out = new ArrayList<>();
        for (PermissionsAdminPayloads.PlayerRow row : players) {
            boolean role = roleFilter == 0
                    || (roleFilter > roles.size() ? row.op() : row.role().equals(roles.get(roleFilter - 1)));
            if (role && row.name().toLowerCase(Locale.ROOT).contains(q)) out.add(row);
        }
        return out;
    }

    /**
     * The leading spaces keep the name clear of the face renderPlayers draws at the row's left
     * edge. Examples: "     Alex|Builder, Operator" online, or "     Sam|No role|offline" when the
     * connection has no player info for that UUID.
     */
    private String rowText(PermissionsAdminPayloads.PlayerRow row) {
        List<String> role = new ArrayList<>();
        if (!row.role().isEmpty()) role.add(cap(row.role()));
        if (row.op()) role.add("Operator");
        boolean online = minecraft.getConnection() != null
                && minecraft.getConnection().getPlayerInfo(row.id()) != null;
        return "     " + row.name() + "|"
                + (role.isEmpty() ? "No role" : String.join(", ", role))
                + (online ? "" : "|offline");
    }

    /**
     * Uppercases only the first character; an empty string is returned as is.
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Any i of 0 or less sends an empty role, which clears the player's role.
     */
    private void onPickRole(int i) {
        PermissionsAdminPayloads.PlayerRow row = selected();
        if (row != null) {
            PacketDistributor.sendToServer(new PermissionsAdminPayloads.Edit(row.id(),
                    PermissionsAdminPayloads.Op.SET_ROLE, i <= 0 ? "" : roles.get(i - 1)));
        }
    }

    /**
     * Operators are skipped because they hold every permission. An override is reset to the role
     * default; otherwise a held permission is denied and a missing one granted. So clicking a
     * role-default permission creates an override, and the next click removes it.
     */
    private void onTogglePerm(SablePerm perm) {
        PermissionsAdminPayloads.PlayerRow row = selected();
        if (row == null || row.op()) return;
        PermissionsAdminPayloads.Op op = overridden(row, perm) ? PermissionsAdminPayloads.Op.RESET
                : row.held().contains(perm.id) ? PermissionsAdminPayloads.Op.DENY
                : PermissionsAdminPayloads.Op.GRANT;
        PacketDistributor.sendToServer(new PermissionsAdminPayloads.Edit(row.id(), op, perm.id));
    }

    private static boolean overridden(PermissionsAdminPayloads.PlayerRow row, SablePerm perm) {
        return row.grantedOverrides().contains(perm.id) || row.deniedOverrides().contains(perm.id);
    }

    /**
     * An unreported rule counts as on and so sends 0, though its checkbox is inactive until the
     * value arrives.
     */
    private void onToggleRule(SableRule rule) {
        PacketDistributor.sendToServer(new SetRulePayload(rule.id,
                rules.getOrDefault(rule.id, 1) != 0 ? 0 : 1));
    }

    /**
     * Nothing is sent until the server has reported the current value; the new value is
     * Editable.step applied to it.
     */
    private void onStepLimit(SableLimits.Editable limit, int dir) {
        Integer current = rules.get(limit.id);
        if (current != null) {
            PacketDistributor.sendToServer(new SetRulePayload(limit.id, SableLimits.Editable.step(current, dir)));
        }
    }

    /**
     * Called every frame, so the widgets always follow the selection and the latest server data.
     */
    private void updateWidgets() {
        PermissionsAdminPayloads.PlayerRow row = selected();
        boolean manage = main.canManagePermissions();

        for (var entry : permBoxes.entrySet()) {
            BoxCheckbox box = entry.getKey();
            boolean over = row != null && overridden(row, entry.getValue());
            // Operators' boxes are disabled but still show the permissions they hold.
            box.active = manage && row != null && !row.op();
            box.setChecked(row != null && row.held().contains(entry.getValue().id));
            // Yellow is painted from here, not the layout: it marks THIS player's
            // override, so it has to follow the selection.
            if (over) box.e.json.addProperty("color", YELLOW);
            else box.e.json.remove("color");
            tip(box, box.e.tip() + (over ? OVERRIDE_TIP : ""));
        }

        roleDropdown.active = manage && row != null;
        // No row gives -1 and an empty role gives 0 ("None"); a role at index k gives k + 1. A
        // role missing from the list gives indexOf -1, plus 1 = 0, so it shows as None.
        roleDropdown.setSelected(row == null ? -1 : row.role().isEmpty() ? 0 : roles.indexOf(row.role()) + 1);

        // The same "rules" permission enables the rule checkboxes and the limit buttons.
        boolean editRules = main.hasPermission("rules");
        for (var entry : ruleBoxes.entrySet()) {
            Integer on = rules.get(entry.getValue().id);
            entry.getKey().active = editRules && on != null;
            entry.getKey().setChecked(on != null && on != 0);
        }
        // Only shown when Create is loaded.
        ruleBoxes.keySet().stream().filter(b -> b.e.id().equals("rule-flatten"))
                .forEach(b -> b.visible = CreateCompat.LOADED);

        for (Limit l : limits) {
            Integer v = rules.get(l.limit().id);
            // Minus is enabled only above 1,000 blocks and plus only below 10,000,000.
            l.minus().active = editRules && v != null && v > 1000;
            l.plus().active = editRules && v != null && v < 10000000;
        }
    }

    private void tip(AbstractWidget widget, String text) {
        // put returns the previous text, so this is true on first use (null) or when the text
        // changed; empty text removes the tooltip.
        if (!text.equals(tips.put(widget, text))) {
            widget.setTooltip(text.isEmpty() ? null : Tooltip.create(Component.literal(text)));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Updating before super.render makes the widgets draw with this frame's state.
        updateWidgets();
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The player list is painted in the background pass, so widgets are drawn above it.
        renderPlayers(g);

        PermissionsAdminPayloads.PlayerRow row = selected();
        BoxElement hint = el("role-hint");
        // The external-handler notice takes precedence over the operator notice.
        if (externalHandler) {
            BoxDraw.text(g, hint, "A permissions mod decides; these are only its fallback.", 0xFF8080);
        } else if (row != null && row.op()) {
            BoxDraw.text(g, hint, "Operator: has every permission.", 0xF0B040);
        } else {
            BoxDraw.text(g, hint, hint.label(), hint.color(0x8F8A80));
        }

        for (Limit l : limits) {
            Integer v = rules.get(l.limit().id);
            // Uses grouping separators, e.g. 250000 becomes "250,000 blocks"; "..." until the
            // value arrives.
            BoxDraw.text(g, l.value(), v == null ? "..." : String.format(Locale.ROOT, "%,d blocks", v),
                    l.value().color(0xFFFFFF));
        }

        // The selected player's body when it is loaded, otherwise the viewer's.
        BoxElement doll = el("permissionpaperdoll");
        // Only a player loaded in the client's level can be drawn; otherwise the viewer's own
        // body, or the plain background with no player.
        Player player = row != null && minecraft.level != null
                ? minecraft.level.getPlayerByUUID(row.id()) : null;
        if (player == null) player = minecraft.player;
        if (player != null) {
            BoxDraw.paperdoll(g, doll, mouseX, mouseY, player);
        } else {
            BoxDraw.background(g, doll, doll.str("bg"));
        }
        BoxDraw.frame(g, el("paperdollframe"));
    }

    private void renderPlayers(GuiGraphics g) {
        BoxElement list = el("players");
        List<PermissionsAdminPayloads.PlayerRow> shown = shown();
        List<String> rows = shown.stream().map(this::rowText).toList();
        // Clamped here because mouseScrolled changes the offset without bounds.
        listScroll = Math.max(0, Math.min(listScroll, BoxDraw.maxScroll(list, rows)));
        // indexOf returns -1 when nothing is selected or the selection is filtered out, so no row
        // is highlighted.
        BoxDraw.list(g, list, rows, shown.indexOf(selected()), listScroll);

        if (rows.isEmpty()) {
            BoxDraw.string(g, loading ? "Loading players..." : "No players match",
                    list.x() + 6, list.y() + 6, 0x8F8A80, true, 1f);
            return;
        }

        // Faces are drawn over the rows; the scissor clips those that are partly outside the list.
        int rh = BoxDraw.rowHeight(list, rows);
        g.enableScissor(list.x(), list.y(), list.x() + list.w(), list.y() + list.h());
        RenderSystem.enableBlend();
        for (int i = 0; i < shown.size(); i++) {
            // Rows start 4 pixels below the top; e.g. row 3 with 20-pixel rows and scroll 30 lands
            // at list.y() + 4 + 60 - 30 = list.y() + 34.
            int y = list.y() + 4 + i * rh - listScroll;
            // Skips faces lying wholly above or below the list; 24 is the face size.
            if (y + 24 <= list.y() || y >= list.y() + list.h()) continue;
            PlayerFaceRenderer.draw(g, skin(shown.get(i).id()), list.x(), y, 24);
        }
        g.disableScissor();
    }

    private PlayerSkin skin(UUID id) {
        PlayerInfo info = minecraft.getConnection() != null
                ? minecraft.getConnection().getPlayerInfo(id) : null;
        // A player without connection info, e.g. offline, gets the default skin derived from the
        // UUID.
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(id);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so dropdowns and buttons over the list take priority.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        BoxElement list = el("players");
        // A left click inside the list is consumed even off a row; rowAt then returns -1 and the
        // selection stays.
        if (button == 0 && list.contains(mouseX, mouseY)) {
            List<PermissionsAdminPayloads.PlayerRow> shown = shown();
            int i = BoxDraw.rowAt(list, shown.stream().map(this::rowText).toList(), listScroll, mouseX, mouseY);
            if (i >= 0) selectedId = shown.get(i).id();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (el("players").contains(mouseX, mouseY)) {
            // 16 pixels per scroll step; scrolling up (positive scrollY) lowers the offset, and
            // renderPlayers clamps the result.
            listScroll -= (int) (scrollY * 16);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
