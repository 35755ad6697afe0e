package com.alsalor.sablecleanup.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.alsalor.sablecleanup.Perf;
import com.alsalor.sablecleanup.SableCleanupTools;
import com.alsalor.sablecleanup.api.SubLevelOwner;
import com.alsalor.sablecleanup.api.client.ViewedSubLevel;
import com.alsalor.sablecleanup.client.box.BoxButton;
import com.alsalor.sablecleanup.client.box.BoxCheckbox;
import com.alsalor.sablecleanup.client.box.BoxDraw;
import com.alsalor.sablecleanup.client.box.BoxDropdown;
import com.alsalor.sablecleanup.client.box.BoxElement;
import com.alsalor.sablecleanup.client.box.BoxScreen;
import com.alsalor.sablecleanup.client.box.BoxSlider;
import com.alsalor.sablecleanup.client.remote.RemoteClient;
import com.alsalor.sablecleanup.compat.CreateCompat;
import com.alsalor.sablecleanup.config.SableCleanupConfig;
import com.alsalor.sablecleanup.config.SableRule;
import com.alsalor.sablecleanup.diagram.DiagramDataPayload;
import com.alsalor.sablecleanup.diagram.DiagramRequestPayload;
import com.alsalor.sablecleanup.diagram.DiagramViewport;
import com.alsalor.sablecleanup.diagram.TelemetryPayloads;
import com.alsalor.sablecleanup.network.BulkActionPayload;
import com.alsalor.sablecleanup.network.CleanupPayloads;
import com.alsalor.sablecleanup.network.ReloadSubLevelListPayload;
import com.alsalor.sablecleanup.network.RemotePayloads;
import com.alsalor.sablecleanup.network.RenameSubLevelPayload;
import com.alsalor.sablecleanup.network.RescuePayloads;
import com.alsalor.sablecleanup.network.SubLevelAction;
import com.alsalor.sablecleanup.network.SubLevelActionPayload;
import com.alsalor.sablecleanup.network.SubLevelEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The build manager: a searchable list of builds on the left, and the selected
 * build's 3D view, details and actions on the right. Delete and disassemble
 * save a backup first.
 */
public class SableListScreen extends BoxScreen {
    /** Order the sort dropdown lists its options (its index = the SortKey ordinal). */
    private enum SortKey {
        /** Nearest the player first. */
        PROXIMITY,
        /** Heaviest first. */
        MASS,
        /** Biggest first. */
        SIZE,
        /** By owner name; builds without a recorded owner last, then by label. */
        OWNER,
        /** Idle the longest first: asks the server to scan on first click. */
        ABANDONED
    }

    /** What the 3D view should show for the selected build. */
    private enum DiagramState { NONE, LOADING, TOO_LARGE, FAILED, READY }

    /** Builds idle this long count as "abandoned" for the sort and for bulk find. */
    private static final int ABANDONED_DAYS = 30;

    /** Why the detail panel's diagram is unavailable, for showing it. */
    private String diagramFailure = "";

    /** What the selection compares against for "matching builds" select-by's. */
    private enum SelectBy {
        IDENTICAL("selectbyidentical"),
        BLOCKS("selectbyblocks"),
        MASS("selectbymass"),
        OWNER("selectbyowner"),
        SIZE("selectbysize"),
        AGE("selectbyage");

        /** How close counts as "the same" for blocks, mass, size and age: within 20%. */
        private static final double CLOSE = 0.2;

        final String id;

        SelectBy(String id) {
            this.id = id;
        }

        /**
         * Whether {@code e} counts as a match for {@code ref} under this rule;
         * {@code now} is when the ages were read, so every match judges the same moment.
         */
        boolean matches(SubLevelEntry ref, SubLevelEntry e, long now) {
            SubLevelEntry.SizeInfo a = ref.moderation().stats();
            SubLevelEntry.SizeInfo b = e.moderation().stats();
            return switch (this) {
                // A zero block-type hash means "unknown" and never matches, so two unscanned
                // builds aren't called identical.
                case IDENTICAL -> a.blockTypeHash() != 0
                        && a.blockTypeHash() == b.blockTypeHash()
                        && a.blockCount() == b.blockCount()
                        && Arrays.equals(sides(a), sides(b));
                case BLOCKS -> close(a.blockCount(), b.blockCount());
                case MASS -> close(a.mass(), b.mass());
                case OWNER -> ref.moderation().creatorName() != null
                        && !ref.moderation().creatorName().isBlank()
                        && ref.moderation().creatorName().equalsIgnoreCase(e.moderation().creatorName());
                // Both sizes must be known, so an unscanned build never matches by size.
                case SIZE -> a.isKnown() && b.isKnown() && close(a.volume(), b.volume());
                // Ages are compared as durations up to now; a build without a creation time never
                // matches.
                case AGE -> ref.createdAtMillis() > 0 && e.createdAtMillis() > 0
                        && close(now - ref.createdAtMillis(), now - e.createdAtMillis());
            };
        }

        /** The bounds in any rotation, so twins built in different directions still match. */
        private static int[] sides(SubLevelEntry.SizeInfo s) {
            int[] v = {s.sizeX(), s.sizeY(), s.sizeZ()};
            // Sorted sides: 3x5x9 and 9x3x5 both become {3, 5, 9}.
            Arrays.sort(v);
            return v;
        }

        private static boolean close(double a, double b) {
            // Zero or negative values never match; 100 and 80 match (difference 20, limit 0.2 *
            // 100 = 20), 100 and 79 don't.
            return a > 0 && b > 0 && Math.abs(a - b) <= CLOSE * Math.max(a, b);
        }
    }

    /** The panel's Details-column element ids, in reading order. */
    private static final List<String> DETAILS = List.of("name", "r-owner", "r-pos", "r-age", "r-idle", "r-blocks", "r-size", "r-mass");

    private static final int ORANGE = 0xFFC040;
    private static final int RED = 0xFF7A66;
    /** Most builds a bulk tick or bulk action takes at once. */
    private static final int BULK_CAP = 4096;

    private final ResourceLocation levelId;
    private final List<SubLevelEntry> entries;
    private SubLevelEntry selected;
    private final Set<UUID> checked = new HashSet<>();
    /** Group roots whose members are shown indented under them. */
    private final Set<UUID> expandedGroups = new HashSet<>();
    private SortKey sortKey = SortKey.PROXIMITY;
    /** id -> idle days, filled by the server's "find abandoned" scan. */
    private Map<UUID, Long> abandoned;
    private String searchText = "";

    private SubLevelList list;
    private EditBox searchBox;
    private BoxDropdown sortDropdown;
    private BoxButton refreshButton;
    private BoxButton teleportButton;
    private BoxButton moveHereButton;
    private BoxButton deleteButton;
    private BoxButton disassembleButton;
    private BoxButton resetMomentumButton;
    private BoxButton saveSchematicButton;
    private BoxButton renameButton;
    private BoxCheckbox frozenBox;
    private BoxCheckbox guardedBox;
    private BoxCheckbox bootedBox;
    /** The "select matching" buttons, only those the layout has. */
    private final List<BoxButton> selectByButtons = new ArrayList<>();
    private EditBox renameBox;
    private Button renderAnywayButton;
    private BoxButton liveButton;
    private BoxSlider liveRateSlider;
    private static final int LIVE_MIN = 1;
    private static final int LIVE_MAX = 24;
    private BoxButton snapButton;

    /** Transient feedback over the viewport ("Saved", "No frames", ...). */
    private String flashText = "";
    private long flashUntil;

    private static final int GIF_FPS = 20;
    private static final int GIF_MAX_WIDTH = 800;
    /** Frames are captured at this multiple of the GIF size and scaled down. */
    private static final int GIF_SUPERSAMPLE = 2;
    /** Pause capturing while the encoder is this far behind: drop frames, not the game. */
    private static final int GIF_MAX_PENDING = 8;
    /** Recording stops itself after this long. */
    private static final long GIF_MAX_MS = 30_000;
    private BoxButton recordButton;
    private BoxButton copyButton;
    private BoxButton pasteButton;
    /** The in-flight recording, or null. */
    private GifRecorder recorder;
    private int recordW;
    private int recordH;
    private long recordStartMs;
    private long nextFrameMs;

    private boolean live;
    /** True between sending a Live re-bake request and the answer, so requests can't stack up. */
    private boolean liveRequestInFlight;
    /** When the last Live re-bake request was sent, for pacing them. */
    private long lastLiveRequestMs;
    /** Whether the diagram currently on screen was baked in unclipped detail; Live re-bakes at the same level. */
    private boolean diagramForced;
    /** Layout hash of the baked diagram; a live refresh with the same hash keeps the current mesh. */
    private int diagramLayoutHash;
    /** Minimum spacing between Live block re-bake requests. */
    private static final long LIVE_REBAKE_MS = 2000;
    /** The build the server was last asked to stream telemetry for. */
    private UUID telemetryFor;
    /** The rate this client last told the server; a slider change re-sends the interest. */
    private int telemetryRate;

    /** Server rules, from the sync. */
    private Map<String, Integer> rules = Map.of();

    /** The permissions the player holds (client hint only; the server re-checks each action), from the open reply. */
    private Set<String> permissions = Set.of();

    /** Other players viewing the selected build (hint only: from the server). */
    private List<String> alsoViewing = List.of();
    /** When the stick‑bug easter egg was switched on, 0 while it's off: the easter-egg gate's clock. */
    private long stickbugSince;

    /** Each widget's last tooltip, so an unchanged one isn't set again. */
    private final Map<AbstractWidget, String> tips = new HashMap<>();

    private final DiagramViewport viewport = new DiagramViewport();
    private DiagramState diagramState = DiagramState.NONE;
    private long pendingBlockCount;
    /** Whether the too-large build is over the server's limit, so it can't be rendered anyway. */
    private boolean overServerLimit;
    /** Dimensions for the details panel, taken from the baked parts. */
    private int diagramBlockCount;

    /** The last baked parts + joints for the selected build, surviving Live re-bakes so an add-on can act. */
    private List<DiagramViewport.Part> viewParts = List.of();
    private UUID viewPartsFor;
    private Map<String, ViewedSubLevel.Joint> viewJoints = Map.of();
    /** The add-on viewer buttons from ViewerHooks. */
    private final List<BoxButton> addonButtons = new ArrayList<>();
    private long diagramVolume;
    private Vec3i diagramSize;
    private double diagramMass;

    /** True while the name box is editing (rename in place). */
    private boolean renaming;
    private boolean selectedFrozen;
    private boolean selectedBooted;
    private boolean selectedSafeguarded;
    /** The build whose schematic save warned about moving bearings; null otherwise. */
    private UUID schematicBearingWarningPendingFor;
    private int schematicBearingCount;
    /** The build whose delete Confirm? is showing; click again to go through. */
    private UUID deleteConfirmPendingFor;
    /** The build whose disassemble Confirm? is showing; {@link #disassembleConfirmLabel} says what the server measured. */
    private UUID disassembleConfirmPendingFor;
    private String disassembleConfirmLabel;
    private boolean bulkDeleteConfirmPending;

    /** The rescue-a-missing-piece button: restores the build where it ought to be. */
    private BoxButton rescueBackButton;
    /** The other rescue button: removes the cut-off piece entirely. */
    private BoxButton rescueDeleteButton;
    /** The piece whose removal is waiting for a second click (the delete-confirm pattern). */
    private UUID rescueDeleteConfirmFor;
    /** The build the rescue button last ran for, and the progress shown under the banner. */
    private UUID rescueFor;
    private String rescueText = "";
    /** Whether the server reported the rescue finished. */
    private boolean rescueDone;
    /** Whether any progress came back since the click. */
    private boolean rescueHeard;
    private long rescueSentAt;

    // a build to select when the screen next opens; init() consumes it
    public static UUID selectOnOpen;

    public SableListScreen(ResourceLocation levelId, List<SubLevelEntry> entries) {
        super("builds", Component.literal("Sable Cleanup"));
        this.levelId = levelId;
        this.entries = new ArrayList<>(entries);
    }

    @Override
    protected void init() {
        super.init();
        tips.clear();
        renaming = false;
        claim("sublevellist", "recgiftext", "deletetext", "disassembletext", "saveschemtext");
        claim(DETAILS.toArray(String[]::new));

        searchBox = search("searchsublevel");
        searchBox.setMaxLength(64);
        searchBox.setValue(searchText);
        searchBox.setResponder(this::onSearchChanged);

        sortDropdown = dropdown("sortsublevellistdropdown", index -> {
            // Clamped so a dropdown index past the enum's end picks the last key rather than
            // throwing.
            sortKey = SortKey.values()[Math.min(index, SortKey.values().length - 1)];
            // Any pick drops the previous scan: re-choosing Abandoned asks the server again
            // instead of showing stale idle days.
            abandoned = null;
            // ask the server for the abandoned scan on first pick (needs the bulk permission)
            if (sortKey == SortKey.ABANDONED && hasPermission("bulk")) {
                PacketDistributor.sendToServer(new CleanupPayloads.Find(ABANDONED_DAYS));
            }
            list.setEntries(applySortAndFilter(entries), checked);
        });
        sortDropdown.setSelected(sortKey.ordinal());

        list = new SubLevelList(minecraft, el("sublevellist"));
        list.setEntries(applySortAndFilter(entries), checked);
        addRenderableWidget(list);

        refreshButton = button("refresh", b -> onReloadPressed());
        teleportButton = button("teleporttoplayertosublevelbutton", b -> onTeleport());
        // move the selected build to where the player is standing
        moveHereButton = button("teleporttoplayerbutton", b -> onMoveHere());
        // With boxes ticked, Disassemble means them; with nothing ticked, the selected build.
        disassembleButton = button("disassemblebutton", b -> {
            if (checked.isEmpty()) {
                onDisassemble();
            } else {
                onBulkDisassemble();
            }
        });
        deleteButton = button("deletesublevelbutton", b -> {
            if (checked.isEmpty()) {
                onDelete();
            } else {
                onBulkDelete();
            }
        });
        resetMomentumButton = button("resetmomentumbutton", b -> onResetMomentum());
        saveSchematicButton = button("saveschematic", b -> onSaveSchematic());
        saveSchematicButton.visible = CreateCompat.LOADED;
        snapButton = button("screenshotbutton", b -> onSnap());
        recordButton = button("recordgifbutton", b -> onRecord());
        // Copy/Paste need the server's remote channel; the layout may not have these buttons.
        boolean remote = minecraft.player != null
                && minecraft.player.connection.hasChannel(RemotePayloads.Copy.TYPE);
        if (layout.get("copybutton") != null) {
            copyButton = button("copybutton", b -> onCopy());
            copyButton.visible = remote;
        }
        if (layout.get("pastebutton") != null) {
            pasteButton = button("pastebutton", b -> onPaste());
            pasteButton.visible = remote;
        }
        frozenBox = checkbox("frozencheckbox", false, c -> {
            if (checked.isEmpty()) {
                onFreeze();
            } else {
                onBulkFreeze();
            }
        });
        guardedBox = checkbox("guardedcheckbox", false, c -> onGuard());
        bootedBox = checkbox("bootedcheckbox", false, c -> onBoot());
        selectByButtons.clear();
        for (SelectBy by : SelectBy.values()) {
            // only where the layout has the button
            if (layout.get(by.id) != null) {
                selectByButtons.add(button(by.id, b -> onSelectBy(by)));
            }
        }
        liveButton = button("live", b -> toggleLive());
        // fraction<->rate: slider v (0..1) <-> LIVE_MIN + v*(LIVE_MAX-LIVE_MIN)
        liveRateSlider = slider("liveslider",
                (SableCleanupConfig.LIVE_REFRESH_PER_SECOND.get() - LIVE_MIN) / (double) (LIVE_MAX - LIVE_MIN),
                f -> "Rate: " + liveRate(f) + "/s",
                f -> {
                    SableCleanupConfig.LIVE_REFRESH_PER_SECOND.set(liveRate(f));
                    SableCleanupConfig.LIVE_REFRESH_PER_SECOND.save();
                });
        liveRateSlider.visible = live;
        liveButton.setMessage(Component.literal(live ? "● Live" : "Live"));

        // when the diagram shows "too large", let the player render it anyway (unclipped)
        BoxElement view = el("sublevelviewportmain");
        renderAnywayButton = addRenderableWidget(Button.builder(Component.literal("Render anyway"),
                b -> requestDiagram(true))
                .bounds(view.x() + view.w() / 2 - 50, view.y() + view.h() / 2 + 12, 100, 16).build());
        renderAnywayButton.visible = false;

        // add-on viewer buttons (ViewerHooks): the first two take the layout slots,
        // any further ones flow rightward after them
        claim("addon-rec", "addon-blender");
        addonButtons.clear();
        int nextX = 0;
        for (int i = 0; i < ViewerHooks.BUTTONS.size(); i++) {
            ViewerHooks.ViewButton hook = ViewerHooks.BUTTONS.get(i);
            // Every button after the first takes the "addon-blender" slot; from the third on, x
            // and width are then overridden so they line up after the previous button with a 2 px
            // gap.
            BoxButton button = new BoxButton(el(i == 0 ? "addon-rec" : "addon-blender"), b -> onAddonButton(hook));
            button.setMessage(Component.literal(hook.label()));
            if (i >= 2) {
                button.setX(nextX);
                button.setWidth(font.width(hook.label()) + 10);
            }
            // Tracks the right edge of this button plus the gap, where the next overflow button
            // starts.
            nextX = button.getX() + button.getWidth() + 2;
            if (!hook.tooltip().isEmpty()) {
                button.setTooltip(Tooltip.create(Component.literal(hook.tooltip())));
            }
            button.visible = false;
            addonButtons.add(addRenderableWidget(button));
        }

        // the rescue row floats over the 3D view (updateRescueBanner places it each frame)
        rescueBackButton = rescueButton("Restore", "BACK");
        rescueDeleteButton = rescueButton("Remove sublevels", "DELETE");

        renameButton = button("rename", b -> onRename());
        // The name box overlays the big title text: same left edge and line, ending just
        // left of Rename. Only visible (and editable) while renaming.
        BoxElement name = el("name");
        BoxElement rename = el("rename");
        renameBox = new EditBox(font, name.x(), rename.y(), rename.x() - name.x() - 4, rename.h(),
                Component.literal("Build name"));
        renameBox.setMaxLength(64);
        renameBox.visible = false;
        addRenderableWidget(renameBox);

        // A build asked for on open wins the selection over the auto-pick,
        // and the list scrolls to its row.
        var initialRows = list.children();
        UUID want = selectOnOpen;
        // Consumed on every open, so a stale request never reselects a build on a later open.
        selectOnOpen = null;
        SubLevelList.Row wanted = want == null ? null : initialRows.stream()
                .filter(row -> row.entry.id().equals(want)).findFirst().orElse(null);
        if (wanted != null) {
            setSelected(wanted.entry);
            list.setSelected(wanted);
            list.showSelected();
            return;
        }
        // A resize rebuilds the screen onto a fresh list: re-select the build that
        // was selected (its id survives rebuilds).
        if (selected != null) {
            UUID keepId = selected.id();
            // No diagram reload: a rebuild after a resize keeps the current 3D view instead of
            // re-requesting it.
            setSelected(selected, false);
            initialRows.stream().filter(row -> row.entry.id().equals(keepId))
                    .findFirst().ifPresent(list::setSelected);
        } else if (!initialRows.isEmpty()) {
            setSelected(initialRows.get(0).entry);
        }
    }

    /** Slider fraction (0..1) -> the whole refresh rate. */
    private static int liveRate(double fraction) {
        // Fraction back to rate, rounded: 0.478 * 23 = 11.0, plus 1 gives 12; 0 gives 1 and 1
        // gives 24.
        return LIVE_MIN + (int) Math.round(fraction * (LIVE_MAX - LIVE_MIN));
    }

    /** Which tabs this screen may open is up to SableTabs. */
    @Override
    protected boolean tabAllowed(String id) {
        return SableTabs.allowed(id, this);
    }

    /** Switch to another tab's screen. */
    @Override
    protected void openTab(String id) {
        SableTabs.open(id, this);
    }

    private List<SubLevelEntry> applySortAndFilter(List<SubLevelEntry> source) {
        // "@name" narrows to an owner's builds; anything else matches free text
        boolean byOwner = searchText.startsWith("@");
        String q = (byOwner ? searchText.substring(1) : searchText).trim().toLowerCase(Locale.ROOT);
        boolean onlyAbandoned = sortKey == SortKey.ABANDONED;
        Predicate<SubLevelEntry> matches = e ->
                (!onlyAbandoned || (abandoned != null && abandoned.containsKey(e.id())))
                && (q.isEmpty() || ((byOwner ? e.moderation().creatorName() : e.label()) != null
                        && (byOwner ? e.moderation().creatorName() : e.label()).toLowerCase(Locale.ROOT).contains(q)));

        Comparator<SubLevelEntry> cmp = sortComparator();
        // A group (offspring + the build they broke off) takes its root with it when
        // the search hits any of them; the root sorts, members follow it at depth.
        // Entries whose root isn't in the set are roots themselves.
        var byRoot = new LinkedHashMap<UUID, List<SubLevelEntry>>();
        var byId = new HashMap<UUID, SubLevelEntry>();
        for (SubLevelEntry e : source) {
            byId.put(e.id(), e);
        }
        for (SubLevelEntry e : source) {
            // A member whose root is absent from this list becomes its own root, so it still shows
            // as a top-level row.
            byRoot.computeIfAbsent(groupRootOf(e, byId.keySet()), k -> new ArrayList<>()).add(e);
        }
        var heads = new ArrayList<SubLevelEntry>();
        for (var group : byRoot.entrySet()) {
            // A group enters the result when any member matches, and then its root row is shown
            // even if the root itself doesn't match.
            if (group.getValue().stream().anyMatch(matches)) {
                heads.add(byId.get(group.getKey()));
            }
        }
        heads.sort(cmp);
        List<SubLevelEntry> result = new ArrayList<>();
        for (SubLevelEntry head : heads) {
            result.add(head);
            // Members are compared by identity against the head, which is safe because the head
            // was taken from byId built from the same source list.
            var members = byRoot.get(head.id()).stream().filter(e -> e != head)
                    // expanded = every member listed; collapsed = the matchers only
                    .filter(e -> q.isEmpty() && !onlyAbandoned
                            ? expandedGroups.contains(head.id()) : matches.test(e))
                    .sorted(cmp)
                    .toList();
            result.addAll(members);
        }
        return result;
    }

    /** The row a member belongs under: its server-named root, or itself when the
     *  root isn't in this list (deleted since) or it is the root. */
    private UUID groupRootOf(SubLevelEntry e, Set<UUID> presentIds) {
        UUID root = e.moderation().groupRoot();
        return root != null && presentIds.contains(root) ? root : e.id();
    }

    /** Whether a player named {@code playerName} is online (hint text only). */
    private boolean isOnline(String playerName) {
        return minecraft != null && minecraft.getConnection() != null
                && minecraft.getConnection().getPlayerInfo(playerName) != null;
    }

    private Comparator<SubLevelEntry> sortComparator() {
        return switch (sortKey) {
            // nearest the player wins; without a player to measure from, by creation time
            case PROXIMITY -> {
                LocalPlayer lp = minecraft != null ? minecraft.player : null;
                yield lp != null ? Comparator.comparingDouble(e -> {
                    BlockPos p = e.moderation().pos();
                    double dx = p.getX() - lp.getX(), dy = p.getY() - lp.getY(), dz = p.getZ() - lp.getZ();
                    return dx * dx + dy * dy + dz * dz;
                }) : Comparator.comparingLong(SubLevelEntry::createdAtMillis);
            }
            case MASS -> Comparator.comparingDouble((SubLevelEntry e) -> e.moderation().stats().mass())
                    .reversed();
            case SIZE -> Comparator.comparingLong((SubLevelEntry e) -> e.moderation().stats().volume())
                    .reversed();
            // unrecorded placer sorts last, then by label
            case OWNER -> Comparator
                    .comparing((SubLevelEntry e) -> {
                        String c = e.moderation().creatorName();
                        return c == null || c.isEmpty() ? "\uffff" : c.toLowerCase(Locale.ROOT);
                    })
                    .thenComparing(e -> e.label().toLowerCase(Locale.ROOT));
            // longest idle first; undetected (not scanned yet) sorts last
            case ABANDONED -> Comparator
                    .comparingLong((SubLevelEntry e) -> abandoned == null ? 0L
                            : abandoned.getOrDefault(e.id(), 0L))
                    .reversed();
        };
    }

    /** Expand/collapse a group's members under its root row. */
    private void toggleGroup(UUID rootId) {
        if (!expandedGroups.remove(rootId)) {
            expandedGroups.add(rootId);
        }
        // next frame, not inside the click dispatch: setEntries removes the very
        // row whose mouseClicked is still on the stack, and that click would then
        // select the row that slid under the cursor instead
        minecraft.tell(() -> {
            // Scroll is kept across the rebuild so expanding a group doesn't jump the list back to
            // the top.
            double scroll = list.getScrollAmount();
            list.setEntries(applySortAndFilter(entries), checked);
            list.setScrollAmount(scroll);
            // the reorder re-created rows: put the selection highlight back
            if (selected != null) {
                list.children().stream().filter(r -> r.entry.id().equals(selected.id()))
                        .findFirst().ifPresent(list::setSelected);
            }
        });
    }

    /** Whether the server granted managing roles on the open reply. */
    boolean canManagePermissions() {
        return permissions.contains("roles");
    }

    /** Whether the server granted the action log. */
    boolean canViewLog() {
        return permissions.contains("log");
    }

    /** Whether this viewer may restore a build from a backup. */
    boolean canRestore() {
        return permissions.contains("restore");
    }

    /** Whether the server granted this capability key on the open reply; a cosmetic hint only, the server re-checks. */
    boolean hasPermission(String perm) {
        return permissions.contains(perm);
    }

    /** "Find abandoned" came back: idle days per id, and re-sort if abandoned is showing. */
    public void onAbandonedFound(List<CleanupPayloads.Row> rows) {
        if (sortKey != SortKey.ABANDONED) {
            return;
        }
        abandoned = new HashMap<>();
        rows.forEach(r -> abandoned.put(r.id(), r.idleDays()));
        list.setEntries(applySortAndFilter(entries), checked);
    }

    /** The server confirmed this viewer's permission keys (reply to the open request). */
    public void onPermissions(List<String> held) {
        permissions = Set.copyOf(held);
        if (layout != null) {
            // refresh the selection's state against the new permissions
            if (selected != null) {
                this.setSelected(selected, false);
            }
        }
    }

    private void updateWidgets() {
        boolean has = selected != null;
        int n = checked.size();
        boolean bulk = n > 0;
        // ticked builds take the bulk-capable buttons over, and their tips carry the count
        String checkedBuilds = n + (n == 1 ? " checked build" : " checked builds");
        // actions need a selection; a booted build can't be moved, frozen, deleted or
        // disassembled, and a safeguarded one can't be deleted or disassembled
        teleportButton.active = has;
        moveHereButton.active = has && !selectedBooted;
        resetMomentumButton.active = has;
        saveSchematicButton.active = has;
        renameButton.active = has;
        guardedBox.active = has;
        bootedBox.active = has;
        // Bulk mode overrides the single-build checks: with boxes ticked, these buttons stay
        // enabled whatever the selected build's state.
        frozenBox.active = bulk || has && !selectedBooted;
        deleteButton.active = bulk || has && !selectedBooted && !selectedSafeguarded;
        disassembleButton.active = bulk || has && !selectedBooted && !selectedSafeguarded;
        // Live can always be turned off; turning it on needs the live permission
        liveButton.active = live || hasPermission("live");
        gate(teleportButton, "teleport");
        gate(moveHereButton, "move");
        gate(resetMomentumButton, "freeze");
        gate(saveSchematicButton, "schematic");
        gate(renameButton, "rename");
        gate(guardedBox, "guard");
        gate(bootedBox, "boot");
        // the select-by buttons need the bulk permission
        for (BoxButton b : selectByButtons) {
            b.active = has;
            gate(b, "bulk");
        }
        // these buttons only exist when the layout has them
        if (copyButton != null) {
            copyButton.active = has;
            gate(copyButton, "schematic"); // copying reads the build like saving it
        }
        if (pasteButton != null) {
            // Paste depends on the clipboard, not the selection.
            pasteButton.active = RemoteClient.hasClip();
            gate(pasteButton, "restore"); // creating a build is the restore rung
        }
        // with boxes ticked, the bulk permission is needed too
        if (bulk) {
            gate(frozenBox, "bulk", "freeze");
            gate(deleteButton, "bulk", "delete");
            gate(disassembleButton, "bulk", "disassemble");
        } else {
            gate(frozenBox, "freeze");
            gate(deleteButton, "delete");
            gate(disassembleButton, "disassemble");
        }
        frozenBox.setChecked(selectedFrozen);
        guardedBox.setChecked(selectedSafeguarded);
        bootedBox.setChecked(selectedBooted);
        liveButton.setMessage(Component.literal(live ? "● Live" : "Live"));
        liveRateSlider.visible = live;
        renameButton.setMessage(Component.literal(renaming ? "Save" : renameButton.e.label()));
        tip(refreshButton, "Refresh the list from the server, and rebuild the 3D view from scratch "
                + "(e.g. after changing a copycat's material or a sign, which the view can keep showing as before).");
        tip(frozenBox, bulk ? "Freeze or unfreeze " + checkedBuilds + " (each one flips)." : frozenBox.e.tip());
        tip(deleteButton, bulk
                ? (bulkDeleteConfirmPending ? "Click again to delete " : "Delete ") + checkedBuilds
                        + ". A backup is saved first."
                : deleteConfirmPending() ? "Click again to delete it. A backup is saved first." : deleteButton.e.tip());
        tip(disassembleButton, bulk
                ? "Disassemble " + checkedBuilds + " back into the world. A backup is saved first."
                : disassembleConfirmPending() ? disassembleConfirmLabel + " Click again to go ahead."
                : disassembleButton.e.tip());
        tip(recordButton, recorder != null ? "Stop recording" : recordButton.e.tip());
        tip(saveSchematicButton, bearingWarningPending()
                ? "Click again to save anyway: " + bearingText() + " won't be in the schematic."
                : "Save this build's blocks as a .nbt structure file on the server. Warns if moving Create contraptions are inside.");
        tip(liveButton, liveButton.e.tip() + (hasPermission("live")
                ? "" : " You need the live permission (sablecleanup.live)."));
        tip(renameButton, renaming ? "Save the new name (Enter also works)." : renameButton.e.tip());
        updateRescueBanner();
    }

    /** Set a tooltip only when it changed: render calls this every frame, and setting
     *  it again would restart the hover delay. */
    private void tip(AbstractWidget widget, String text) {
        // Map.put returns the previous text, so the tooltip is rebuilt only when the text changed;
        // an empty text clears it.
        if (!text.equals(tips.put(widget, text))) {
            widget.setTooltip(text.isEmpty() ? null : Tooltip.create(Component.literal(text)));
        }
    }

    /** Grey a widget out when the server withheld any of its permissions. */
    private void gate(AbstractWidget widget, String... needed) {
        for (String perm : needed) {
            // One missing key is enough to grey the widget; gating only ever turns a widget off,
            // never back on, so the active flags must be set before these calls.
            if (!permissions.contains(perm)) {
                widget.active = false;
                return;
            }
        }
    }

    private boolean deleteConfirmPending() {
        return selected != null && selected.id().equals(deleteConfirmPendingFor);
    }

    private boolean disassembleConfirmPending() {
        return selected != null && selected.id().equals(disassembleConfirmPendingFor);
    }

    private boolean bearingWarningPending() {
        return selected != null && selected.id().equals(schematicBearingWarningPendingFor);
    }

    /** "1 moving bearing" / "2 moving bearings" for the schematic confirm copy. */
    private String bearingText() {
        return schematicBearingCount + (schematicBearingCount == 1 ? " moving bearing" : " moving bearings");
    }

    /** Server rules, from the sync. */
    public void onRules(Map<String, Integer> newRules) {
        rules = Map.copyOf(newRules);
    }

    Map<String, Integer> rules() {
        return rules;
    }

    /** Check (or uncheck) every non-safeguarded member of a group; the root itself
     *  is handled by its own row. */
    private void setFamilyChecked(UUID rootId, boolean checked) {
        for (SubLevelEntry e : entries) {
            if (rootId.equals(e.moderation().groupRoot()) && !e.id().equals(rootId)
                    && !e.moderation().safeguarded()) {
                if (checked) {
                    this.checked.add(e.id());
                } else {
                    this.checked.remove(e.id());
                }
            }
        }
        // push the whole set into the rows
        for (SubLevelList.Row row : list.children()) {
            row.setChecked(this.checked.contains(row.entry.id()));
        }
    }

    private void onSearchChanged(String text) {
        searchText = text;
        list.setEntries(applySortAndFilter(entries), checked);
    }

    private void onReload() {
        PacketDistributor.sendToServer(new ReloadSubLevelListPayload(levelId));
    }

    /** The Refresh button: re-fetch the list and re-request the 3D view with the
     *  viewport's cache dropped. */
    private void onReloadPressed() {
        viewport.dropCache();
        onReload();
        if (selected != null) {
            requestDiagram(diagramForced);
        }
    }

    /** Replaces the list contents and re-applies search/sort (called on cache updates). */
    public void refreshEntries(List<SubLevelEntry> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
        // capture before setEntries wipes the scroll, then put the user back in the same place
        double scrollAmount = list.getScrollAmount();
        // Remember which build is selected so it can be re-selected after the update.
        UUID previouslySelectedId = selected != null ? selected.id() : null;
        // Taken before setEntries rebuilds the rows, so the old position is still readable.
        int previousIndex = previouslySelectedId != null ? indexOfId(list.children(), previouslySelectedId) : -1;
        // Drop checks for builds that are gone, so the bulk list can't claim boxes
        // the list no longer shows.
        Set<UUID> newIds = new HashSet<>();
        for (SubLevelEntry e : newEntries) {
            newIds.add(e.id());
        }
        // Drops ticks for builds the server no longer lists.
        checked.retainAll(newIds);
        List<SubLevelEntry> filtered = applySortAndFilter(newEntries);
        list.setEntries(filtered, checked);
        list.setScrollAmount(scrollAmount);

        if (previouslySelectedId == null) {
            return;
        }
        // Searches the filtered list only, so a build still present but filtered out by the search
        // counts as gone.
        SubLevelEntry stillPresent = filtered.stream().filter(e -> e.id().equals(previouslySelectedId)).findFirst().orElse(null);
        if (stillPresent != null) {
            setSelected(stillPresent, false);
        } else {
            // selected build is gone: fall back to the row where it was
            setSelected(previousIndex >= 0 && !filtered.isEmpty()
                    ? filtered.get(Math.min(previousIndex, filtered.size() - 1)) : null);
        }
    }

    private void setSelected(SubLevelEntry entry) {
        setSelected(entry, true);
    }

    /** Selects {@code entry}. {@code reloadDiagram} false keeps the current 3D view, a rename in
     *  progress and an armed delete (re-selecting the same build after its data refreshed). */
    private void setSelected(SubLevelEntry entry, boolean reloadDiagram) {
        if (renaming && reloadDiagram) {
            exitRenameMode();
        }
        selected = entry;
        boolean has = entry != null;
        selectedFrozen = has && entry.frozen();
        selectedBooted = has && entry.moderation().booted();
        selectedSafeguarded = has && entry.moderation().safeguarded();
        schematicBearingWarningPendingFor = null;
        if (reloadDiagram) {
            deleteConfirmPendingFor = null;
        }
        // A disassemble confirm survives re-selecting the same build, because the server's warning
        // arrives for the build still selected.
        if (!has || !entry.id().equals(disassembleConfirmPendingFor)) {
            disassembleConfirmPendingFor = null;
        }
        if (!reloadDiagram) {
            // keep the current view; only re-show the "Render anyway" button if it applies
            renderAnywayButton.visible = diagramState == DiagramState.TOO_LARGE && !overServerLimit;
            return;
        }
        alsoViewing = List.of();
        // A reloaded selection closes the old mesh at once, so the previous build is never shown
        // under the new one's name.
        viewport.close();
        renderAnywayButton.visible = false;
        diagramState = has ? DiagramState.LOADING : DiagramState.NONE;
        if (has) {
            requestDiagram(false);
        }
    }

    private void requestDiagram(boolean force) {
        if (selected == null) {
            return;
        }
        diagramState = DiagramState.LOADING;
        renderAnywayButton.visible = false;
        diagramForced = force;
        // An explicit request supersedes any Live re-bake in flight, so its reply takes the
        // full-bake path.
        liveRequestInFlight = false;
        diagramRequestT = Perf.start(); // perf: timed to the reply
        PacketDistributor.sendToServer(
                new DiagramRequestPayload(selected.id(), selected.levelId(), force));
    }

    public void onDiagramTooLarge(UUID subLevelId, long blockCount, boolean overServerLimit) {
        liveRequestInFlight = false;
        if (selected == null || !selected.id().equals(subLevelId)) {
            return;
        }
        diagramState = DiagramState.TOO_LARGE;
        pendingBlockCount = blockCount;
        this.overServerLimit = overServerLimit;
        // a build the server won't send can't be rendered anyway
        renderAnywayButton.visible = !overServerLimit;
    }

    public void onDiagramFailed(UUID subLevelId, String reason) {
        liveRequestInFlight = false;
        if (selected != null && selected.id().equals(subLevelId)) {
            diagramState = DiagramState.FAILED;
            diagramFailure = reason;
        }
    }

    /** Decompresses one part's structure-template NBT. */
    private static CompoundTag decompress(DiagramDataPayload.Part payloadPart) {
        try (var in = new ByteArrayInputStream(payloadPart.compressedTemplateNbt())) {
            // unlimitedHeap puts no size cap on the decompressed template; the server decides what
            // it sends.
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            // The unchecked wrapper lets a corrupt part abort the whole onDiagramData call rather
            // than baking a partial view.
            throw new UncheckedIOException(e);
        }
    }

    /** Lifts one server-baked part (already-decompressed template) into the viewport's draw form. */
    private static DiagramViewport.Part toPart(HolderGetter<Block> blockLookup,
                                               DiagramDataPayload.Part payloadPart,
                                               CompoundTag tag) {
        float[] matrix = new float[16];
        for (int i = 0; i < 16; i++) {
            matrix[i] = payloadPart.transform().get(i);
        }
        return new DiagramViewport.Part(payloadPart.key(), readBlocks(blockLookup, tag), readSize(tag),
                new Matrix4f().set(matrix), layoutHash(tag));
    }

    /** When the request for the current diagram was sent: the perf timer measures click -> ready. */
    private long diagramRequestT;

    public void onDiagramData(UUID subLevelId, List<DiagramDataPayload.Part> payloadParts,
                              List<List<Float>> ropeData, double mass) {
        // Read before clearing: the flag says whether this reply answers a Live re-bake rather
        // than a fresh request.
        boolean liveRefresh = liveRequestInFlight;
        liveRequestInFlight = false;
        // The in-flight flag is cleared even for a stale reply, so a reply for a build no longer
        // selected still unblocks the next Live request.
        if (selected == null || !selected.id().equals(subLevelId)) {
            return; // a selection that moved on while the data was in flight
        }
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        long t0 = Perf.start();
        List<List<Vector3f>> ropes = toPoints(ropeData);
        // Decompress + hash every part up front; the result picks full reload vs the cheap path.
        List<CompoundTag> tags = new ArrayList<>(payloadParts.size());
        int combinedHash = 1;
        for (DiagramDataPayload.Part payloadPart : payloadParts) {
            tags.add(decompress(payloadPart));
            // Folds each part's key and layout hash into one running value; the order of parts
            // matters, so the same parts arriving in another order count as a changed layout and
            // force a full bake.
            combinedHash = 31 * (31 * combinedHash + payloadPart.key().hashCode()) + layoutHash(tags.get(tags.size() - 1));
        }
        Perf.log("client view: decompress + layout hash", t0, payloadParts.size()
                + " parts" + (liveRefresh ? ", live refresh" : ""));
        diagramMass = mass;
        // A live refresh with an unchanged layout keeps the current mesh.
        if (liveRefresh && combinedHash == diagramLayoutHash && viewport.hasMesh()) {
            return;
        }
        diagramLayoutHash = combinedHash;
        t0 = Perf.start();
        HolderGetter<Block> blockLookup = minecraft.level.registryAccess().lookupOrThrow(Registries.BLOCK);
        List<DiagramViewport.Part> parts = new ArrayList<>();
        for (int p = 0; p < payloadParts.size(); p++) {
            parts.add(toPart(blockLookup, payloadParts.get(p), tags.get(p)));
        }
        Perf.log("client view: read blocks", t0, null);
        // With no parts the state stays LOADING and the previous figures remain; an all-air build
        // instead becomes READY with the mesh closed, which the view shows as "No visible blocks".
        if (parts.isEmpty()) {
            return;
        }
        diagramBlockCount = parts.stream().mapToInt(p -> p.blocks().size()).sum();
        if (diagramBlockCount == 0) {
            viewport.close();
            diagramState = DiagramState.READY;
            return;
        }
        // Size comes from the first part only, while volume sums every part's box: for parts of
        // 2x3x4 and 5x1x1 the volume is 24 + 5 = 29.
        diagramSize = parts.get(0).size();
        diagramVolume = parts.stream()
                .mapToLong(p -> (long) p.size().getX() * p.size().getY() * p.size().getZ()).sum();
        diagramMass = mass;
        t0 = Perf.start();
        // Expose what add-ons need: the baked parts + each part's joint (mapped to the
        // public type) and the build ID, kept for the selection's life
        viewParts = parts;
        Map<String, ViewedSubLevel.Joint> joints = new HashMap<>();
        for (DiagramDataPayload.Part p : payloadParts) {
            List<Float> j = p.joint();
            // A joint is exactly seven floats: parent-relative pivot (3), axis (3) and a flag read
            // as true above 0.5; any other length leaves the part without a joint.
            if (j.size() == 7) {
                joints.put(p.key(), new ViewedSubLevel.Joint(
                        p.jointParent(), new Vector3f(j.get(0), j.get(1), j.get(2)),
                        new Vector3f(j.get(3), j.get(4), j.get(5)), j.get(6) > 0.5f));
            }
        }
        viewJoints = joints;
        viewPartsFor = subLevelId;
        viewport.bake(parts, List.of(), ropes, liveRefresh);
        Perf.log("client view: bake total", t0, diagramBlockCount + " blocks" + (liveRefresh ? ", live refresh" : ""));
        // request -> rendered mesh: server + network + client
        if (!liveRefresh) {
            Perf.log("client view: CLICK TO READY (server + network + client)", diagramRequestT, null);
        }
        diagramState = DiagramState.READY;
    }

    private void toggleLive() {
        live = !live;
        liveRateSlider.visible = live;
        // telemetry starts on the next frame's poll and stops when the screen closes or moves
        // off the build: no lifetime state to reset.
    }

    /** Turns Live on or off from outside the screen. */
    void setLive(boolean on) {
        if (live != on) {
            toggleLive();
        }
    }

    /** Fires an add-on viewer button for the selected build: hands it a snapshot of the baked view.
     *  Skipped unless the baked view belongs to the selection. */
    private void onAddonButton(ViewerHooks.ViewButton hook) {
        if (selected == null || !selected.id().equals(viewPartsFor)) {
            return;
        }
        List<ViewedSubLevel.Part> parts = new ArrayList<>(viewParts.size());
        for (DiagramViewport.Part p : viewParts) {
            parts.add(new ViewedSubLevel.Part(
                    p.key(), p.blocks(), p.size(), new Matrix4f(p.transform()), viewJoints.get(p.key())));
        }
        try {
            hook.onPress().accept(new ViewedSubLevel(
                    selected.id(), selected.label(), live, List.copyOf(parts)));
        } catch (RuntimeException e) {
            SableCleanupTools.LOGGER.warn("[sablecleanup] add-on button '{}' failed", hook.label(), e);
        }
    }

    /** The 3D view element's interior, inside its 1px border. */
    private int[] viewRect() {
        BoxElement v = el("sublevelviewportmain");
        return new int[] {v.x() + 1, v.y() + 1, v.w() - 2, v.h() - 2};
    }

    private void onSnap() {
        if (diagramState != DiagramState.READY || !viewport.hasMesh()) {
            flash("Nothing to snap");
            return;
        }
        int[] r = viewRect();
        // Sized to the configured resolution, width from the view's aspect; up to 1080
        // the capture is taken at twice the size and scaled down.
        int h = SableCleanupConfig.SNAP_RESOLUTION.get().height;
        // The width follows the view's aspect: a 300 x 200 view at 720 high gives 1080 x 720,
        // captured at 2160 x 1440 and scaled down.
        int w = Math.max(1, Math.round(h * (float) r[2] / r[3]));
        int supersample = h <= 1080 ? 2 : 1;
        NativeImage captured = viewport.capture(w * supersample, h * supersample);
        // The capture resources are released right after the grab, before the image is fitted and
        // saved.
        viewport.releaseCapture();
        NativeImage image = captured != null ? ScreenshotStore.fit(captured, w, h) : null;
        if (image == null) {
            flash("Nothing to snap");
            return;
        }
        String name = selected != null ? selected.label() : "sublevel";
        try {
            ScreenshotStore.save(image, name);
            flash("✔ Saved to the gallery");
        } catch (IOException e) {
            SableCleanupTools.LOGGER.error("Couldn't save screenshot", e);
            flash("Save failed");
        }
    }

    private void onRecord() {
        if (recorder != null) {
            stopRecording();
            return;
        }
        if (diagramState != DiagramState.READY || !viewport.hasMesh()) {
            flash("Nothing to record");
            return;
        }
        int[] r = viewRect();
        double guiScale = minecraft.getWindow().getGuiScale();
        int viewW = (int) (r[2] * guiScale);
        int viewH = (int) (r[3] * guiScale);
        recordW = Math.min(GIF_MAX_WIDTH, viewW);
        // Height keeps the view's aspect at the capped width, in long math to avoid overflow; a
        // 1600 x 900 view gives 800 x 450.
        recordH = Math.max(1, (int) ((long) viewH * recordW / Math.max(1, viewW)));
        String name = selected != null ? selected.label() : "sublevel";
        try {
            recorder = new GifRecorder(ScreenshotStore.newFile(name, "gif"),
                    recordW, recordH, GIF_FPS, GIF_SUPERSAMPLE);
        } catch (IOException e) {
            SableCleanupTools.LOGGER.error("Couldn't start GIF recording", e);
            flash("Rec failed");
            return;
        }
        recordStartMs = System.currentTimeMillis();
        nextFrameMs = recordStartMs;
    }

    /** Grabs at most one frame per call at the target rate. */
    private void pollRecording() {
        if (recorder == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - recordStartMs >= GIF_MAX_MS) {
            stopRecording();
            return;
        }
        if (now < nextFrameMs || diagramState != DiagramState.READY
                || recorder.pending() > GIF_MAX_PENDING) {
            return; // too early, build gone, or the encoder is behind: skip, don't stall
        }
        NativeImage frame = viewport.capture(recordW * GIF_SUPERSAMPLE, recordH * GIF_SUPERSAMPLE);
        if (frame != null) {
            recorder.addFrame(frame);
        }
        // catch up only to now: a stutter skips frames, it doesn't spin a catch-up loop
        nextFrameMs = Math.max(nextFrameMs + 1000 / GIF_FPS, now);
    }

    private void stopRecording() {
        GifRecorder finished = recorder;
        recorder = null;
        viewport.releaseCapture();
        if (finished == null) {
            return;
        }
        // With no frames the recorder is still finished to release its file, but nothing is
        // reported saved.
        if (finished.frames() == 0) {
            finished.finish();
            flash("No frames");
            return;
        }
        flash("Saving GIF...");
        // Long.MAX_VALUE keeps "Saving GIF..." up until the callback's flash replaces it.
        flashUntil = Long.MAX_VALUE; // hold the message until the save resolves
        // The encoder completes off the render thread; the result flash is posted back to the
        // client thread.
        finished.finish().whenComplete((file, error) -> minecraft.execute(() ->
                flash(error == null ? "✔ GIF saved to the gallery" : "GIF failed")));
    }

    @Override
    public void removed() {
        StickBug.stopSound();
        // finish a recording in progress
        stopRecording();
        // closing the screen must not leave the server streaming one build forever
        sendTelemetrySubscription(null, 0);
        super.removed();
    }

    private void onCopy() {
        if (selected == null) {
            return;
        }
        PacketDistributor.sendToServer(new RemotePayloads.Copy(selected.id()));
        flash("Copied");
    }

    private void onPaste() {
        if (!RemoteClient.holdingRemote()) {
            flash("Hold the Sable Remote to paste");
            return;
        }
        // The screen closes first so the paste happens in the world with the remote in hand.
        onClose();
        RemoteClient.pasteFromMenu();
    }

    private void flash(String text) {
        flashText = text;
        flashUntil = System.currentTimeMillis() + 1500;
    }

    private void pollLive() {
        // Telemetry subscription: the poses under Live arrive on the telemetry channel,
        // and the block-edit poll keeps its cadence.
        boolean wanted = live && selected != null;
        UUID target = wanted ? selected.id() : null;
        int rate = SableCleanupConfig.LIVE_REFRESH_PER_SECOND.get();
        // Re-subscribes when the target build changes or when the slider changes the rate while
        // subscribed.
        if (!Objects.equals(target, telemetryFor)
                || (target != null && rate != telemetryRate)) {
            sendTelemetrySubscription(target, rate);
        }
        if (wanted && diagramState == DiagramState.READY) {
            // Block re-bake for edits, paced so requests can't stack up
            requestLiveRebake(LIVE_REBAKE_MS);
        }
    }

    /** Tells the server which build to stream telemetry for (a null target stops it). */
    private void sendTelemetrySubscription(UUID target, int rate) {
        // Unsubscribing when nothing was subscribed sends nothing, so closing a screen that never
        // went Live costs no packet.
        if (target == null && telemetryFor == null) {
            return; // nothing was ever subscribed
        }
        telemetryFor = target;
        telemetryRate = rate;
        PacketDistributor.sendToServer(new TelemetryPayloads.Subscribe(
                selected != null ? selected.levelId() : levelId, Optional.ofNullable(target), rate));
    }

    /** Asks the server to re-bake the selected build unless one is in flight or we
     *  sent one too recently (minGapMs paces the requests). */
    private void requestLiveRebake(long minGapMs) {
        long now = System.currentTimeMillis();
        // Unloaded builds are never re-baked; the gap check spaces requests at least minGapMs
        // apart even when replies come back fast.
        if (selected == null || !selected.moderation().loaded()
                || liveRequestInFlight || now - lastLiveRequestMs < minGapMs) {
            return;
        }
        liveRequestInFlight = true;
        lastLiveRequestMs = now;
        PacketDistributor.sendToServer(
                new DiagramRequestPayload(selected.id(), selected.levelId(), diagramForced));
    }

    /** Who else is viewing this build: hint text only. */
    public void onViewers(UUID subLevelId, List<String> names) {
        if (selected != null && selected.id().equals(subLevelId)) {
            alsoViewing = List.copyOf(names);
        }
    }

    /** One live telemetry tick: the per-part poses become a pure retransform of the
     *  baked parts (no re-bake), plus the build's rope polylines on top. A frame for
     *  the wrong build, or with nothing baked yet, is ignored. */
    public void onTelemetry(TelemetryPayloads.Telemetry payload) {
        // Frames arriving after an unsubscribe are dropped even if they name the selected build.
        if (selected == null || !selected.id().equals(payload.subLevelId()) || telemetryFor == null) {
            return;
        }
        // applyPoses reports false when the frame has parts the bake doesn't know:
        // ask for a fresh bake (paced) to pick them up
        boolean applied = false;
        // add-ons see every telemetry frame for the selection
        ViewerHooks.fireLive(payload);
        if (diagramState == DiagramState.READY && viewport.hasMesh()) {
            List<DiagramViewport.Pose> poses = new ArrayList<>(payload.parts().size());
            for (var p : payload.parts()) {
                poses.add(new DiagramViewport.Pose(p.key(),
                        new Vector3f(p.tx(), p.ty(), p.tz()),
                        new Quaternionf(p.qx(), p.qy(), p.qz(), p.qw())));
            }
            applied = viewport.applyPoses(poses);
            if (!applied) {
                // Unknown parts ask for a re-bake after 500 ms instead of the usual two seconds,
                // still paced.
                requestLiveRebake(500); // unknown parts: re-bake soon, paced
            }
            viewport.setRopes(toPoints(payload.ropes()));
        }
    }

    /** The wire ropes as polyline points for the view. */
    private static List<List<Vector3f>> toPoints(List<List<Float>> ropeData) {
        List<List<Vector3f>> ropes = new ArrayList<>();
        for (var flat : ropeData) {
            List<Vector3f> points = new ArrayList<>(flat.size() / 3);
            // Reads whole x, y, z triples only; one or two trailing floats are ignored.
            for (int i = 0; i + 2 < flat.size(); i += 3) {
                points.add(new Vector3f(flat.get(i), flat.get(i + 1), flat.get(i + 2)));
            }
            ropes.add(points);
        }
        return ropes;
    }

    /** Decodes a structure-template NBT into block infos for the 3D baker (air skipped). */
    static List<StructureTemplate.StructureBlockInfo> readBlocks(HolderGetter<Block> blockLookup,
                                                                 CompoundTag tag) {
        // Templates carry either one "palette" list or "palettes" wrapping several;
        // the first one is used.
        ListTag palette = tag.contains("palette", Tag.TAG_LIST)
                ? tag.getList("palette", Tag.TAG_COMPOUND)
                : tag.getList("palettes", Tag.TAG_LIST).getList(0);
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = NbtUtils.readBlockState(blockLookup, palette.getCompound(i));
        }
        var blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>(blockList.size());
        for (int i = 0; i < blockList.size(); i++) {
            var block = blockList.getCompound(i);
            int index = block.getInt("state");
            // Out-of-range palette indices are skipped rather than thrown, and air is dropped here
            // so the baker never sees it.
            if (index >= 0 && index < states.length && !states[index].isAir()) {
                var pos = block.getList("pos", Tag.TAG_INT);
                out.add(new StructureTemplate.StructureBlockInfo(
                        new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                        states[index],
                        block.contains("nbt") ? block.getCompound("nbt") : null));
            }
        }
        return out;
    }

    static Vec3i readSize(CompoundTag tag) {
        var size = tag.getList("size", Tag.TAG_INT);
        // An absent "size" list reads as 0 x 0 x 0, since getInt past the end returns 0.
        return new Vec3i(size.getInt(0), size.getInt(1), size.getInt(2));
    }

    /** A hash of the template's palette and block positions/states, to tell whether a
     *  live re-bake changed the layout. */
    static int layoutHash(CompoundTag tag) {
        // Only the single "palette" list is hashed; a template that uses "palettes" hashes an
        // empty list there, so its layout hash rests on the block positions and state indices
        // alone.
        int h = tag.getList("palette", Tag.TAG_COMPOUND).hashCode();
        for (Tag entry : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            var block = (CompoundTag) entry;
            // Same 31-fold as the per-part combine: each block's position list and then its state
            // index enter in list order.
            h = 31 * (31 * h + block.getList("pos", Tag.TAG_INT).hashCode())
                    + block.getInt("state");
        }
        return h;
    }

    private void onTeleport() {
        sendAction(SubLevelAction.TELEPORT, false);
    }

    /** Moves the selected sub-level to where the player is standing. */
    private void onMoveHere() {
        sendAction(SubLevelAction.MOVE_SUBLEVEL_TO_PLAYER, false);
    }

    /** Delete takes two clicks: the first arms the confirm, the second sends it. */
    private void onDelete() {
        if (selected == null) {
            return;
        }
        if (!deleteConfirmPending()) {
            deleteConfirmPendingFor = selected.id();
            return;
        }
        deleteConfirmPendingFor = null;
        sendAction(SubLevelAction.DELETE, false);
        // removing it: keep the selection on the row that took its place
        int index = indexOfId(list.children(), selected.id());
        checked.remove(selected.id());
        list.removeById(selected.id());
        // refill the detail panel from the next row instead of leaving it blank
        List<SubLevelList.Row> remaining = list.children();
        // Deleting the last row selects the new last row; deleting the only row clears the
        // selection.
        setSelected(index >= 0 && !remaining.isEmpty()
                ? remaining.get(Math.min(index, remaining.size() - 1)).entry : null);
        // Reloads so the list follows the server: a refused build comes back, a deleted one stays gone.
        onReload();
    }

    private void onResetMomentum() {
        if (selected != null) {
            sendAction(SubLevelAction.RESET_MOMENTUM, false);
        }
    }

    private void onFreeze() {
        if (selected == null) {
            return;
        }
        sendAction(SubLevelAction.TOGGLE_FREEZE, false);
        // Flipped locally before the server answers so the checkbox reacts to the click; the next
        // list push carries the real state.
        selectedFrozen = !selectedFrozen;
    }

    /** Toggle boot on the selected build; a booted build also shows as frozen. */
    private void onBoot() {
        if (selected == null) {
            return;
        }
        sendAction(SubLevelAction.TOGGLE_BOOT, false);
        // pre-flip the checkboxes and the row now so the click never looks ignored
        selectedBooted = !selectedBooted;
        // Booting also freezes, and un-booting also shows as unfrozen.
        selectedFrozen = selectedBooted;
        list.row(selected.id()).ifPresent(r -> r.setBooted(selectedBooted));
    }

    /** Toggle safeguarding on the selected build. */
    private void onGuard() {
        if (selected == null) {
            return;
        }
        sendAction(SubLevelAction.TOGGLE_SAFEGUARD, false);
        selectedSafeguarded = !selectedSafeguarded;
        list.row(selected.id()).ifPresent(r -> r.setSafeguarded(selectedSafeguarded));
    }

    /** Save the build as a .nbt structure on the server. When the server warns about moving
     *  bearings inside, the next click saves anyway. */
    private void onSaveSchematic() {
        if (selected == null) {
            return;
        }
        // The second click after a bearing warning forces the save; any other click sends a normal
        // save.
        boolean force = bearingWarningPending();
        sendAction(SubLevelAction.SAVE_SCHEMATIC, force);
        schematicBearingWarningPendingFor = null;
    }

    /** The server asks to confirm a heavy disassemble; the confirm click forces it.
     *  {@code estimateMs} is negative when the server has no time estimate. */
    public void onDisassembleWarning(UUID subLevelId, int blocks, int estimateMs) {
        if (selected == null || !selected.id().equals(subLevelId)) {
            return;
        }
        disassembleConfirmPendingFor = subLevelId;
        // the line says what the click is agreeing to: seconds when estimated,
        // the block count otherwise
        disassembleConfirmLabel = estimateMs >= 0
                ? "The server pauses ~" + Math.max(1, Math.round(estimateMs / 1000f))
                        + "s while the blocks are placed."
                : "%,d blocks: the server pauses while they're placed.".formatted(blocks);
    }

    /** The server found moving Create bearings inside: arm the confirm step and show the count. */
    public void onSchematicBearingWarning(UUID subLevelId, int count) {
        if (selected == null || !selected.id().equals(subLevelId)) {
            return;
        }
        schematicBearingWarningPendingFor = subLevelId;
        schematicBearingCount = count;
    }

    /** Enters rename mode, or commits the name when already in mode. */
    private void onRename() {
        if (selected == null) {
            return;
        }
        if (!renaming) {
            renaming = true;
            renameBox.setValue(selected.label());
            renameBox.visible = true;
            setFocused(renameBox);
            renameBox.setFocused(true);
        } else {
            confirmRename();
        }
    }

    /** Sends the typed name to the server (an empty box shows the ID prefix) and leaves rename mode. */
    private void confirmRename() {
        if (selected == null) {
            exitRenameMode();
            return;
        }
        String raw = renameBox.getValue();
        PacketDistributor.sendToServer(
                new RenameSubLevelPayload(selected.id(), selected.levelId(), raw));
        // Optimistic: show the new name now; the next list push carries the server's version.
        String trimmed = raw.trim();
        // An empty name shows the first 8 characters of the UUID until the server's version
        // arrives.
        String display = trimmed.isEmpty() ? selected.id().toString().substring(0, 8) : trimmed;
        // A new record replaces the selection and the screen's entry, which re-selecting, searching
        // and sorting read, so the rows are rebuilt from it.
        selected = new SubLevelEntry(selected.id(), selected.levelId(), display, selected.createdAtMillis(),
                selected.frozen(), selected.moderation());
        entries.replaceAll(e -> e.id().equals(selected.id()) ? selected : e);
        list.setEntries(applySortAndFilter(entries), checked);
        exitRenameMode();
    }

    private void exitRenameMode() {
        renaming = false;
        renameBox.visible = false;
        setFocused(list);
    }

    private void onDisassemble() {
        if (selected == null) {
            return;
        }
        // Reads the armed confirm before clearing it: the first click asks the server normally,
        // and only a click after its warning forces.
        boolean force = disassembleConfirmPending();
        disassembleConfirmPendingFor = null;
        sendAction(SubLevelAction.DISASSEMBLE, force);
        // Reloads because disassembly removes the build server-side and the list must follow.
        onReload();
    }

    private void sendAction(SubLevelAction action, boolean force) {
        if (selected == null) {
            return;
        }
        PacketDistributor.sendToServer(
                new SubLevelActionPayload(selected.id(), selected.levelId(), action, force));
    }

    // ---- bulk selection ----------------------------------------------------------------

    /** Checks/unchecks every orphan row (safeguarded builds are skipped), up to the cap. */
    private void onToggleAll() {
        bulkDeleteConfirmPending = false;
        // Empty ticks mean "tick all"; any ticks mean "clear all".
        boolean check = checked.isEmpty();
        checked.clear();
        for (SubLevelList.Row row : list.children()) {
            // Group roots, members and safeguarded builds are never ticked, and ticking stops at
            // 4096.
            boolean on = check && row.isOrphan()
                    && !row.entry.moderation().safeguarded()
                    && checked.size() < BULK_CAP;
            row.setChecked(on);
            if (on) {
                checked.add(row.entry.id());
            }
        }
    }

    /**
     * Ticks every listed build that matches the selected one under {@code by}'s rule.
     * The search filter still narrows the picks. Orphans only, like every bulk action;
     * results replace any earlier ticks.
     */
    private void onSelectBy(SelectBy by) {
        if (selected == null) {
            return;
        }
        bulkDeleteConfirmPending = false;
        checked.clear();
        // One timestamp for the whole pass, so the age rule judges every row at the same moment.
        long now = System.currentTimeMillis();
        for (SubLevelList.Row row : list.children()) {
            boolean on = row.isOrphan()
                    && !row.entry.moderation().safeguarded()
                    && checked.size() < BULK_CAP
                    && by.matches(selected, row.entry, now);
            row.setChecked(on);
            if (on) {
                checked.add(row.entry.id());
            }
        }
        int n = checked.size();
        flash(n == 0 ? "Nothing matches"
                : "Ticked " + n + (n == 1 ? " build" : " builds"));
    }

    /** Snapshot of the checked ids, capped. */
    private List<UUID> bulkIds() {
        // The cap is applied again here, since checked can also grow through row clicks and family
        // ticks.
        return checked.stream().limit(BULK_CAP).toList();
    }

    /** Bulk delete: click twice, like single Delete. */
    private void onBulkDelete() {
        if (checked.isEmpty()) {
            return;
        }
        if (!bulkDeleteConfirmPending) {
            bulkDeleteConfirmPending = true; // first click arms it
            return;
        }
        bulkDeleteConfirmPending = false;
        List<UUID> sent = bulkIds();
        PacketDistributor.sendToServer(new BulkActionPayload(sent, levelId, SubLevelAction.DELETE));
        // drop the deleted rows immediately instead of waiting for the server's list re-sync
        for (UUID id : sent) {
            // Clearing the selection field directly, without setSelected, lets the check below see
            // that the selected build went with the batch.
            if (selected != null && id.equals(selected.id())) {
                selected = null;
            }
            list.removeById(id);
        }
        // The ticks of deleted builds are dropped; any ids past the cap stay ticked.
        sent.forEach(checked::remove);
        if (selected == null) {
            // the selected build went with the batch: select the top row
            List<SubLevelList.Row> remaining = list.children();
            setSelected(remaining.isEmpty() ? null : remaining.get(0).entry);
        }
    }

    private void onBulkFreeze() {
        if (checked.isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new BulkActionPayload(bulkIds(), levelId, SubLevelAction.TOGGLE_FREEZE));
        onReload();
    }

    private void onBulkDisassemble() {
        if (checked.isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new BulkActionPayload(bulkIds(), levelId, SubLevelAction.DISASSEMBLE));
        onReload();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        pollLive();
        pollRecording();
        updateWidgets();
        // the add-on buttons show only once the baked view belongs to the selection
        boolean showAddonButtons = selected != null && diagramState == DiagramState.READY
                && selected.id().equals(viewPartsFor);
        this.addonButtons.forEach(b -> b.visible = showAddonButtons);
        // The 3D view draws in renderBackground, so the widgets paint over it.
        super.render(graphics, mouseX, mouseY, partialTick); // widgets; the 3D view paints behind them
        // hover text for the detail fields: the first one under the mouse
        if (!sortDropdown.isOpen() && selected != null) {
            for (String id : DETAILS) {
                BoxElement e = el(id);
                // no tooltip over the name while the rename box covers it
                if (e.contains(mouseX, mouseY) && !(renaming && id.equals("name"))) {
                    String tip = id.equals("name") ? "ID: " + selected.id()
                            : id.equals("r-owner") ? ownerTip() : e.tip();
                    if (!tip.isEmpty()) {
                        setTooltipForNextRenderPass(font.split(Component.literal(tip), 200));
                    }
                    // Only the first field under the mouse gets a tooltip, even if fields overlap.
                    break;
                }
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        renderView(g);
        renderDetails(g);
        // the title spells out what the next click commits, and recording gets a live clock
        heading(g, "recgiftext", recorder != null
                ? "Stop " + (System.currentTimeMillis() - recordStartMs) / 1000 + "s" : null);
        heading(g, "deletetext", (bulkDeleteConfirmPending && !checked.isEmpty())
                || deleteConfirmPending() ? "Confirm?" : null);
        heading(g, "disassembletext", disassembleConfirmPending() ? "Confirm?" : null);
        if (CreateCompat.LOADED) {
            heading(g, "saveschemtext", bearingWarningPending() ? "Confirm?" : null);
        }
    }

    /** Draws the section title (or its armed "Confirm?") via the box renderer. */
    private void heading(GuiGraphics g, String id, String override) {
        BoxElement e = el(id);
        if (override == null) {
            BoxDraw.heading(g, e, e.label());
        } else {
            BoxDraw.string(g, override, e.x(), e.y() + 1, RED, true, e.ts());
        }
    }

    private void renderView(GuiGraphics g) {
        int[] r = viewRect();
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int cx = x + w / 2;
        int messageY = y + h / 2;
        switch (diagramState) {
            case NONE -> g.drawCenteredString(font, "Select a build", cx, messageY, 0xA0A0A0);
            case LOADING -> g.drawCenteredString(font, "Loading...", cx, messageY, 0xA0A0A0);
            case TOO_LARGE -> {
                String text = overServerLimit
                        ? "Too large for the 3D view (" + pendingBlockCount + " blocks; over this server's limit)."
                        : "Large (" + pendingBlockCount + " blocks) - rendering may lag.";
                int lineY = messageY - 10;
                for (var line : font.split(Component.literal(text), w - 16)) {
                    g.drawCenteredString(font, line, cx, lineY, 0xFFAA55);
                    lineY += 10;
                }
            }
            case FAILED -> {
                int lineY = messageY - 10;
                for (var line : font.split(Component.literal(diagramFailure), w - 16)) {
                    g.drawCenteredString(font, line, cx, lineY, 0xFFAA55);
                    lineY += 10;
                }
            }
            case READY -> {
                if (viewport.hasMesh()) {
                    // The pending GUI draws are flushed so they land beneath the viewport's own
                    // render.
                    g.flush();
                    viewport.render(x, y, w, h);
                } else {
                    g.drawCenteredString(font, "No visible blocks", cx, messageY, 0xA0A0A0);
                }
            }
        }
        // The stick bug easter egg runs during Live unless the server rule disables it.
        boolean stickbugAllowed = live && rules.getOrDefault(SableRule.DISABLE_EASTER_EGG.id, 0) == 0;
        // The easter egg's start time is kept across frames and returns to 0 when it turns off.
        stickbugSince = StickBug.latch(stickbugSince, stickbugAllowed,
                SableCleanupConfig.LIVE_REFRESH_PER_SECOND.get(), System.currentTimeMillis());
        StickBug.updateSound(stickbugSince, System.currentTimeMillis());
        if (stickbugSince != 0) {
            StickBug.render(g, font, x, y, w, h, System.currentTimeMillis() - stickbugSince);
        }
        String message = viewMessage();
        // The rescue banner shares the message strip: a pending message shows in it
        // first, the rescue line otherwise.
        if (rescueBanner()) {
            int my = y + 26;
            g.fill(x, my - 4, x + w, my + 40, 0xC0101010);
            // Only the first two lines are drawn; anything after the second newline stays on the
            // second line, cut to width.
            String[] lines = (message.isEmpty() ? rescueLine() : message).split("\n", 2);
            for (int i = 0; i < lines.length; i++) {
                g.drawCenteredString(font, font.plainSubstrByWidth(lines[i], w - 8),
                        cx, my + i * 11, i == 0 ? ORANGE : 0xFFE0E0E0);
            }
        } else if (!message.isEmpty()) {
            // a flash-toast-style banner so the message reads over a busy 3D view
            int my = y + 26;
            g.fill(x, my - 4, x + w, my + 12, 0xC0101010);
            g.drawCenteredString(font, font.plainSubstrByWidth(message, w - 8), cx, my, ORANGE);
        }
    }

    /** The message floated over the 3D view, by priority: recording clock, action
     *  feedback flash, then the armed delete/disassemble/schematic-save confirms. */
    private String viewMessage() {
        long now = System.currentTimeMillis();
        if (recorder != null) {
            return "● Recording " + (now - recordStartMs) / 1000 + "s. Click Rec. GIF again to stop.";
        }
        if (now < flashUntil) {
            return flashText;
        }
        int n = checked.size();
        if (bulkDeleteConfirmPending && n > 0) {
            return "Click Delete again to delete " + n + (n == 1 ? " checked build." : " checked builds.");
        }
        if (deleteConfirmPending()) {
            return "Click Delete again to delete " + selected.label() + ".";
        }
        if (disassembleConfirmPending()) {
            return disassembleConfirmLabel + " Click Disassemble again to go ahead.";
        }
        if (bearingWarningPending()) {
            return bearingText() + " won't be saved. Click Save nbt again to save anyway.";
        }
        return "";
    }

    /** The Details panel: the selected build's name (or the rename field) and stat rows. */
    private void renderDetails(GuiGraphics g) {
        BoxElement name = el("name");
        float room = el("rename").x() - name.x() - 4;
        if (selected == null) {
            BoxDraw.text(g, name, BoxDraw.fit("No build selected", room, name.ts()), 0x8F8A80);
            return;
        }
        if (!renaming) { // renaming draws the EditBox over this spot
            BoxDraw.text(g, name, BoxDraw.fit(selected.label(), room, name.ts()), 0xFFFFFF);
        }
        var m = selected.moderation();
        String creator = m.creatorName();
        boolean owned = creator != null && !creator.isEmpty();
        String how = m.ownerSource();
        // The source shows in brackets only when recorded and non-empty.
        row(g, el("r-owner"), owned ? creator + (how == null || how.isEmpty() ? "" : " (" + how + ")") : "Unknown", owned ? 0xE6E1D6 : 0x8F8A80);
        BlockPos pos = m.pos();
        row(g, el("r-pos"), pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                + (m.loaded() ? "" : " (unloaded)"), m.loaded() ? 0xE6E1D6 : 0x8F8A80);
        row(g, el("r-age"), ago(selected.createdAtMillis()), 0xE6E1D6);
        row(g, el("r-idle"), m.lastMovedAtMillis() > 0 ? ago(m.lastMovedAtMillis()) : "never moved", 0xE6E1D6);
        var stats = m.stats();
        // once the view is baked, show its exact figures; before that, the list's
        // stats, then "..." until they arrive
        boolean ready = diagramState == DiagramState.READY && diagramSize != null;
        int cached = 0x8F8A80;
        if (ready) {
            row(g, el("r-blocks"), "%,d".formatted(diagramBlockCount), 0xE6E1D6);
            row(g, el("r-size"), diagramSize.getX() + " x " + diagramSize.getY() + " x " + diagramSize.getZ(), 0xE6E1D6);
            row(g, el("r-mass"), "%,.1f".formatted(diagramMass), 0xE6E1D6);
        } else {
            row(g, el("r-blocks"), stats.blockCount() > 0 ? "%,d".formatted(stats.blockCount()) : "...", cached);
            row(g, el("r-size"), stats.isKnown() ? stats.sizeX() + " x " + stats.sizeY() + " x " + stats.sizeZ() : "...", cached);
            row(g, el("r-mass"), stats.isKnown() ? "%,.1f".formatted(stats.mass()) : "...", cached);
        }
        // one more row under Mass naming the other viewers
        if (!alsoViewing.isEmpty()) {
            BoxElement mass = el("r-mass");
            // The extra row sits one row-pitch below Mass, using the spacing between Size and
            // Mass.
            int y = mass.y() + (mass.y() - el("r-size").y());
            row(g, mass.x(), y, mass.w(), mass.ts(), "Also viewing",
                    String.join(", ", alsoViewing), ORANGE);
        }
    }

    /** One Details row: the fixed title key on the left, the (right-aligned, truncated) value on the right. */
    private void row(GuiGraphics g, BoxElement e, String value, int color) {
        row(g, e.x(), e.y(), e.w(), e.ts(), e.label(), value, color);
    }

    /** The row core, for lines that aren't a panel element (the also-viewing line). */
    private void row(GuiGraphics g, int x, int y, int w, float k, String label, String value, int color) {
        BoxDraw.string(g, label, x, y + 1, 0x8F8A80, true, k);
        String v = BoxDraw.fit(value, w - BoxDraw.textW(label, k) - 8.0f, k);
        BoxDraw.string(g, v, x + w - BoxDraw.textW(v, k), y + 1, color, true, k);
    }

    /** Tooltip body for the Owner field: how the owner was found, and whether they're online. */
    private String ownerTip() {
        var m = selected.moderation();
        String creator = m.creatorName();
        if (creator == null || creator.isEmpty()) {
            return "Nobody is recorded as this build's owner.";
        }
        String how = m.ownerSource() == null ? "" : m.ownerSource();
        String found;
        if (how.equals(SubLevelOwner.Source.ASSEMBLED.label())) {
            found = "Assembled: " + creator + " pulled the assembler's lever for it (or a mod reported that they built it).";
        } else if (how.equals(SubLevelOwner.Source.REPORTED.label())) {
            found = "Reported: a mod or a staff member set " + creator + " as the owner.";
        } else if (how.equals(SubLevelOwner.Source.INHERITED.label())) {
            found = "Inherited: it split off another build (a rotor on a bearing, a ship breaking apart) and kept that build's owner.";
        } else if (how.equals(SubLevelOwner.Source.MACHINE_PLACER.label())) {
            found = "Machine placer: a machine assembled it with no player involved, so it's credited to whoever placed the machine.";
        } else if (how.equals(SubLevelOwner.Source.GUESSED.label())) {
            found = el("r-owner").tip(); // the field's own tooltip explains a guessed owner
        } else {
            found = "How the owner was found wasn't recorded (an older build).";
        }
        return found + "\n" + creator + " is " + (isOnline(creator) ? "online." : "offline.");
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        boolean handled = super.mouseClicked(mx, my, button);
        // The clicked Rename button takes the focus after its press; the box it opened keeps it.
        if (renaming && getFocused() == renameButton) {
            setFocused(renameBox);
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (renaming) {
            // Handled first so Esc doesn't close the screen while renaming.
            if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) { // Enter / keypad Enter saves the name
                confirmRename();
                return true;
            }
            if (keyCode == InputConstants.KEY_ESCAPE) { // Esc only cancels the rename edit, not the whole builds screen
                exitRenameMode();
                return true;
            }
        }
        // Ctrl+A ticks every orphan row, but only while not typing (search/rename box).
        if (keyCode == InputConstants.KEY_A && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && !(getFocused() instanceof EditBox)) {
            onToggleAll();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // a held slider thumb tracks the cursor even when it leaves the track (the widget's
        // own idiom); a merely-focused slider still falls through to rotation
        if (getFocused() instanceof AbstractSliderButton && isDragging()) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        if (diagramState == DiagramState.READY
                && el("sublevelviewportmain").contains(mouseX, mouseY)) {
            if (button == 0) {
                // Left drag rotates; right drag pans, scaled by the view's interior height.
                viewport.rotate((float) -dragX, (float) -dragY);
                return true;
            }
            if (button == 1) {
                viewport.pan((float) dragX, (float) dragY, viewRect()[3]);
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (diagramState == DiagramState.READY
                && el("sublevelviewportmain").contains(mouseX, mouseY)) {
            viewport.zoom((float) scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        viewport.close();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static int indexOfId(List<SubLevelList.Row> rows, UUID id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).entry.id().equals(id)) return i;
        }
        return -1;
    }

    private static String ago(long ms) {
        long diff = Math.max(0, System.currentTimeMillis() - ms);
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        // Truncates to the largest whole unit: 50 hours reads "2 days"; under a minute reads "0
        // minutes".
        if (days > 0) return days + (days == 1 ? " day" : " days");
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        if (hours > 0) return hours + (hours == 1 ? " hour" : " hours");
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        return minutes + (minutes == 1 ? " minute" : " minutes");
    }

    /** Distance text: exact blocks close by, kilometres further out. */
    static String far(int d) {
        // 12345 gives "12 km", 1234 gives "1.2 km", 999 gives "999 blocks".
        return d >= 10000 ? (d / 1000) + " km"
                : d >= 1000 ? String.format(Locale.ROOT, "%.1f km", d / 1000.0)
                : d + " blocks";
    }

    /** The banner text for a stranded build: what happened and what the buttons do. */
    static String strandedBanner(SubLevelEntry.Stranded s) {
        // A lone runaway is one build with no other members; the text changes from "these builds"
        // to "this build".
        boolean lone = s.runawayId() != null && s.members() <= 1;
        String what = lone ? "This build got lost outside the world."
                : "These builds didn't load because of a save glitch.";
        String todo = lone
                ? "Restore brings it to you. Remove sublevels deletes it (a backup is kept)."
                : s.runawayId() != null
                        ? "Restore brings them back. Remove sublevels deletes the broken piece (a backup is kept)."
                        : "Restore brings them back.";
        return what + "\n" + (s.has(SubLevelEntry.Stranded.TOO_BIG)
                ? "Too big to restore here. An admin can raise maxLoaderChunks in the server config."
                : todo);
    }

    /** One of the two rescue buttons; updateRescueBanner places it each frame. */
    private BoxButton rescueButton(String label, String mode) {
        BoxButton button = new BoxButton(el("addon-rec"), b -> onRescue(mode));
        button.setMessage(Component.literal(label));
        button.setTooltip(null); // drop the layout element's tooltip; updateRescueBanner sets its own
        button.visible = false;
        return addRenderableWidget(button);
    }

    private SubLevelEntry.Stranded selectedStranded() {
        var s = selected != null ? selected.moderation().stranded() : null;
        // Stranded data only counts when the STRANDED or RUNAWAY flag is set; otherwise no banner shows.
        return s != null && s.has(SubLevelEntry.Stranded.STRANDED | SubLevelEntry.Stranded.RUNAWAY) ? s : null;
    }

    /** The banner shows while the selection is being rescued or is a stranded build. */
    private boolean rescueBanner() {
        return selected != null && (selected.id().equals(rescueFor) || selectedStranded() != null);
    }

    /** Whether a rescue is still under way: not reported done, and either the server has
     *  answered or the click is under 5 seconds old. */
    private boolean rescueRunning() {
        // A click with no answer counts as running for 5 seconds; after that the banner says no
        // answer came.
        return rescueFor != null && !rescueDone
                && (rescueHeard || System.currentTimeMillis() - rescueSentAt < 5000);
    }

    /** The banner's text: the armed delete confirm, the last run's progress, or what
     *  happened to the stranded build. Empty when none applies. */
    private String rescueLine() {
        var s = selectedStranded();
        if (s != null && selected.id().equals(rescueDeleteConfirmFor)) {
            return "Click Remove sublevels again to delete the broken piece.\n"
                    + "A backup is kept in the Backups tab.";
        }
        if (selected.id().equals(rescueFor)) {
            return !rescueHeard && !rescueRunning() ? "No answer from the server: see chat." : rescueText;
        }
        return s != null ? strandedBanner(s) : "";
    }

    /** Places, gates and labels the rescue buttons under the banner over the 3D view. */
    private void updateRescueBanner() {
        boolean shown = rescueBanner();
        int[] r = viewRect();
        int gap = 4;
        // Two buttons with a 4 px gap, each at most 96 wide, centred in the view: a 160-wide view
        // gives (160 - 20) / 2 = 70 each.
        int bw = Math.min(96, (r[2] - 16 - gap) / 2);
        int bx = r[0] + (r[2] - 2 * bw - gap) / 2;
        for (BoxButton b : List.of(rescueBackButton, rescueDeleteButton)) {
            b.visible = shown;
            b.setRectangle(bw, 14, bx, r[1] + 48);
            bx += bw + gap;
        }
        var s = selectedStranded();
        // nothing to try while a rescue runs or when it's too big to restore here;
        // removing needs a broken piece to remove
        boolean canTry = shown && s != null && !s.has(SubLevelEntry.Stranded.TOO_BIG) && !rescueRunning();
        rescueBackButton.active = canTry;
        // Remove needs a runaway piece to delete.
        rescueDeleteButton.active = canTry && s.runawayId() != null;
        gate(rescueBackButton, "rescue");
        gate(rescueDeleteButton, "rescue", "delete"); // removing builds needs BOTH permissions
        String needs = hasPermission("rescue") ? "" : " Needs the Restore builds permission.";
        tip(rescueBackButton,
                "Brings the missing builds back where they belong. Takes a moment; they're saved on the next autosave." + needs);
        tip(rescueDeleteButton,
                "Deletes the broken piece so the rest come back. A backup is kept (Backups tab)."
                        + needs + (hasPermission("delete") ? "" : " Also needs the Delete permission."));
    }

    private void onRescue(String mode) {
        if (selected == null) {
            return;
        }
        // Two-click guard for the destructive action (Delete pattern): after the first
        // click the banner asks for the second one.
        if (mode.equals("DELETE")
                && !selected.id().equals(rescueDeleteConfirmFor)) {
            rescueDeleteConfirmFor = selected.id();
            return;
        }
        rescueDeleteConfirmFor = null;
        rescueFor = selected.id();
        rescueText = "Starting the rescue...";
        rescueDone = false;
        rescueHeard = false;
        rescueSentAt = System.currentTimeMillis();
        PacketDistributor.sendToServer(new RescuePayloads.Start(
                selected.id(), levelId, mode));
    }

    /** The server's rescue progress; the banner shows the latest line, and the last
     *  run's outcome stays until the next click. */
    public void onRescueProgress(UUID id, String text, boolean done) {
        // Progress is taken for whatever id it names, so it moves the banner to that build even if
        // another is selected.
        rescueFor = id;
        rescueText = text;
        rescueDone = done;
        rescueHeard = true;
    }

    /** Short row marker for a stranded build. */
    static String strandedText(SubLevelEntry.Stranded s) {
        return s.has(SubLevelEntry.Stranded.RUNAWAY) && s.members() <= 1 ? "Lost outside the world" : "Didn't load: save glitch";
    }

    /** Compact relative age (e.g. "4d", "6h") for the build-list row.
     *  Truncated to the largest unit, like ago(). */
    private static String shortAgo(long ms) {
        long diff = Math.max(0, System.currentTimeMillis() - ms);
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (days > 0) return days + "d";
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        if (hours > 0) return hours + "h";
        return TimeUnit.MILLISECONDS.toMinutes(diff) + "m";
    }

    /** The build list: group members sit indented under their root. */
    final class SubLevelList extends ObjectSelectionList<SubLevelList.Row> {
        private static final int ROW_H = 22;
        private static final int INDENT = 10; // member rows x-offset under their root
        private static final int PAD = 6;
        private final BoxElement e;

        /** Scroll the selected row into view without selecting anything anew. */
        void showSelected() {
            if (getSelected() != null) {
                centerScrollOn(getSelected());
            }
        }

        SubLevelList(final Minecraft mc, final BoxElement e) {
            // The list takes its size and top edge from the layout element, with 22 px rows.
            super(mc, e.w(), e.h(), e.y(), ROW_H);
            this.e = e;
            setX(e.x());
            setRenderHeader(true, -2);
        }

        void setEntries(List<SubLevelEntry> entries, Set<UUID> checked) {
            // member rows are marked and indented under their root; roots count their members
            var all = SableListScreen.this.entries;
            var presentIds = new HashSet<UUID>();
            for (SubLevelEntry e : all) {
                presentIds.add(e.id());
            }
            var memberCounts = new HashMap<UUID, Integer>();
            for (SubLevelEntry e : all) {
                UUID root = groupRootOf(e, presentIds);
                if (!root.equals(e.id())) {
                    memberCounts.merge(root, 1, Integer::sum);
                }
            }
            replaceEntries(entries.stream()
                    .map(e -> new Row(e, checked.contains(e.id()),
                            !groupRootOf(e, presentIds).equals(e.id()),
                            memberCounts.getOrDefault(e.id(), 0)))
                    .toList());
        }

        Optional<Row> row(UUID id) {
            return children().stream().filter(row -> row.entry.id().equals(id)).findFirst();
        }

        void removeById(UUID id) {
            row(id).ifPresent(this::removeEntry);
        }

        @Override
        public int getRowWidth() {
            // narrower than the full list width, clear of the edges
            return width - PAD * 2;
        }

        @Override
        protected int getScrollbarPosition() {
            // keep the scrollbar at the element's right edge
            return getX() + width - PAD;
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            g.enableScissor(getX(), getY(), getRight(), getBottom());
            for (int i = 0; i < getItemCount(); i++) {
                int top = getRowTop(i);
                // Rows entirely outside the list are skipped; partly visible rows are drawn and
                // cut by the scissor.
                if (top + ROW_H < getY() || top > getBottom()) {
                    continue; // rows outside the view aren't drawn at all
                }
                getEntry(i).render(g, i, top, getX(), width, ROW_H, mx, my, false, pt);
            }
            g.disableScissor();
            // the abandoned sort's first pick asks the server; until the answer lands,
            // say what is being waited for instead of an empty list
            if (getItemCount() == 0 && sortKey == SortKey.ABANDONED) {
                String note = !hasPermission("bulk") ? "Needs the bulk permission"
                        : abandoned == null ? "Looking for abandoned builds..."
                        : "No abandoned builds";
                BoxDraw.string(g, note, getX() + 6, getY() + 6, 0x8F8A80, true, 1.0f);
            }
            BoxDraw.scrollbar(g, e, getMaxPosition() + 4, (int) getScrollAmount());
        }

        /** One build row with a checkbox. */
        final class Row extends ObjectSelectionList.Entry<Row> {
            private static final ResourceLocation CHECKBOX =
                    ResourceLocation.withDefaultNamespace("widget/checkbox");
            private static final ResourceLocation CHECKBOX_SELECTED =
                    ResourceLocation.withDefaultNamespace("widget/checkbox_selected");

            final SubLevelEntry entry;
            private String label;
            private boolean booted;
            private boolean ignored;
            private boolean safeguarded; // its checkbox can't be ticked
            private boolean checkedState;
            /** True when this build belongs under another build's row (a group member). */
            final boolean groupMember;
            /** Builds currently attached beneath this one (groupRoot == its id). */
            final int memberCount;

            /** Neither a group member nor a group root: only these are ticked by
             *  select-all and select-by. */
            boolean isOrphan() {
                return !groupMember && memberCount == 0;
            }

            Row(final SubLevelEntry entry, final boolean checked,
                    final boolean groupMember, final int memberCount) {
                this.entry = entry;
                this.groupMember = groupMember;
                this.memberCount = memberCount;
                this.label = entry.label();
                this.booted = entry.moderation().booted();
                this.ignored = entry.moderation().ignored();
                this.safeguarded = entry.moderation().safeguarded();
                this.checkedState = checked;
            }

            void setLabel(String v) {
                label = v;
            }

            void setBooted(boolean v) {
                booted = v;
            }

            void setSafeguarded(boolean v) {
                safeguarded = v;
            }

            void setChecked(boolean v) {
                checkedState = v;
            }

            /** Idle days when this row is long-lived AND immobile per the config
             *  thresholds, or -1 when it is not flagged. An ignored build never flags. */
            private long flaggedIdleDays() {
                long now = System.currentTimeMillis();
                // A missing creation or move time of 0 gives a huge age and idle time, so such a
                // build flags whenever it isn't ignored.
                long ageDays = TimeUnit.MILLISECONDS.toDays(now - entry.createdAtMillis());
                long idleDays = TimeUnit.MILLISECONDS.toDays(now - entry.moderation().lastMovedAtMillis());
                return !ignored && ageDays >= SableCleanupConfig.LONG_LIFE_DAYS.get()
                        && idleDays >= SableCleanupConfig.NO_MOVEMENT_DAYS.get() ? idleDays : -1;
            }

            /** The subtitle line in bbui text: ~r = red Booted, ~o = orange stranded/Flagged. */
            private String subtitle() {
                if (booted) {
                    return "~rBooted";
                }
                var stranded = entry.moderation().stranded();
                if (stranded != null) {
                    return "~o" + strandedText(stranded);
                }
                long idle = flaggedIdleDays();
                if (idle >= 0) {
                    return "~oFlagged: idle " + idle + (idle == 1 ? " day" : " days");
                }
                if (groupMember) {
                    return "attached";
                }
                String owner = entry.moderation().creatorName();
                boolean known = owner != null && !owner.isEmpty();
                if (memberCount > 0) {
                    return (known ? owner + ", " : "") + memberCount + " attached";
                }
                return known ? owner : "Owner unknown";
            }

            /** Checkbox x; member rows sit in from their root. */
            private int x0(int left) {
                return left + PAD / 2 + (groupMember ? INDENT : 0);
            }

            @Override
            public void render(GuiGraphics g, int index, int top, int left, int width, int height,
                               int mx, int my, boolean hovering, float pt) {
                int indent = groupMember ? INDENT : 0;
                SubLevelEntry sel = SableListScreen.this.selected;
                if (sel != null && sel.id().equals(entry.id())) { // selection border
                    int sx = left + 1 + indent;
                    int sw = width - 8 - indent;
                    g.fill(sx, top - 1, sx + sw, top - 1 + height, 0xFF808080);
                    g.fill(sx + 1, top, sx + sw - 1, top - 2 + height, 0xFF000000);
                }
                // checkbox sprite (10px), vertically centred
                int x = x0(left) + 2;
                BoxDraw.sprite(g, checkedState ? CHECKBOX_SELECTED : CHECKBOX,
                        x, top + (height - 10) / 2 - 1, 10, 10);
                x += 10 + 3;
                if (memberCount > 0) {
                    // group toggle glyph: - expanded, + collapsed
                    BoxDraw.string(g, SableListScreen.this.expandedGroups.contains(entry.id())
                            ? "-" : "+", x, top + 2, 0x8F8A80, true, 1.0f);
                    x += 9;
                }
                String tag = shortAgo(entry.createdAtMillis());
                float room = width - (x - left) - 10 - (BoxDraw.textW(tag, 1.0f) + 6.0f);
                BoxDraw.string(g, BoxDraw.fit(label, room, 1.0f), x, top + 2, 0xFFFFFF, true, 1.0f);
                BoxDraw.string(g, BoxDraw.fit(subtitle(), room, 1.0f), x, top + 12, 0x8F8A80, true, 1.0f);
                // build age in the top-right corner
                BoxDraw.string(g, tag, left + width - 10 - BoxDraw.textW(tag, 1.0f), top + 2, 0x8F8A80, true, 1.0f);
            }

            @Override
            public boolean mouseClicked(double mx, double my, int button) {
                // The tick zone runs 5 px past the 10 px box; the group toggle takes the next 9
                // px.
                int boxRight = x0(SubLevelList.this.getX()) + 10 + 5;
                if (mx < boxRight) {
                    if (safeguarded) {
                        return true; // a safeguarded row can't be ticked
                    }
                    checkedState = !checkedState;
                    if (checkedState) checked.add(entry.id());
                    else checked.remove(entry.id());
                    // ticking a group root takes its members with it
                    if (memberCount > 0) {
                        // Ticking a root ticks its non-safeguarded members too, and unticking
                        // clears them.
                        setFamilyChecked(entry.id(), checkedState);
                    }
                    // Any change to the ticks disarms a pending bulk delete, so the second click
                    // confirms the set that was shown.
                    bulkDeleteConfirmPending = false;
                    return true;
                }
                if (memberCount > 0 && mx < boxRight + 9) {
                    toggleGroup(entry.id());
                    return true;
                }
                // A plain build click clears any ticked builds.
                if (!checked.isEmpty()) {
                    checked.clear();
                    SubLevelList.this.children().forEach(r -> r.checkedState = false);
                    bulkDeleteConfirmPending = false;
                }
                // clicking a collapsed group root also expands it
                if (memberCount > 0 && !SableListScreen.this.expandedGroups.contains(entry.id())) {
                    toggleGroup(entry.id());
                }
                SableListScreen.this.setSelected(entry);
                return true;
            }

            @Override
            public Component getNarration() {
                return Component.literal(label);
            }
        }
    }
}
