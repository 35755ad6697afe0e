// Stand-in for the game's PlayerList (not served by any registry): the online players, operators, and each player's
// saved file in <world>/playerdata/<uuid>.dat (position, rotation, level and inventory).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Operators live only in memory here, so they are lost on restart; the game keeps them in its
     * ops.json list.
     */
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();
    /**
     * Fixed at 10 in this stub; in the game the view distance comes from the server settings and
     * can be changed.
     */
    private final int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        // Returns a copy, unlike the game, which hands back its live list of players.
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    // --- operators ---------------------------------------------------------------

    public void op(GameProfile profile) {
        ops.put(profile.getId(), server.getOperatorUserPermissionLevel());
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    // --- joining and leaving -------------------------------------------------------

    /** Logs the player in: loads its saved file if there is one (else it stays where it was put) and adds it. */
    public void placeNewPlayer(ServerPlayer player) {
        server.getProfileCache().add(player.getGameProfile());
        load(player);
        player.serverLevel().addFreshEntity(player);
        players.add(player);
    }

    /** Logs the player out, saving its file. */
    public void remove(ServerPlayer player) {
        save(player);
        player.level().removeEntity(player);
        players.remove(player);
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /**
     * Writes only position, rotation, dimension, main slots and selected slot. The game's player
     * file also holds the off hand, armour, health, experience and more, and stores rotation as a
     * "Rotation" list, not "Yaw" and "Pitch".
     */
    private void save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(player.getX()));
        pos.add(DoubleTag.valueOf(player.getY()));
        pos.add(DoubleTag.valueOf(player.getZ()));
        tag.put("Pos", pos);
        tag.putFloat("Yaw", player.getYRot());
        tag.putFloat("Pitch", player.getXRot());
        tag.putString("Dimension", player.level().dimension().location().toString());
        ListTag items = new ListTag();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag item = new CompoundTag();
            item.putInt("Slot", slot);
            item.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            item.putInt("count", stack.getCount());
            item.put("data", stack.getData().copy());
            items.add(item);
        }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
        try {
            Files.createDirectories(file(player).getParent());
            NbtIo.writeCompressed(tag, file(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load(ServerPlayer player) {
        Path file = file(player);
        if (!Files.exists(file)) return;
        CompoundTag tag;
        // An unreadable file throws here and stops the login; the game logs a warning and lets the
        // player join without its saved data.
        try {
            tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        ServerLevel level = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level != null && level != player.level()) player.setLevel(level);
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            player.moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        }
        Inventory inventory = player.getInventory();
        for (Tag entry : tag.getList("Inventory", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) entry;
            ResourceLocation id = ResourceLocation.tryParse(item.getString("id"));
            int slot = item.getInt("Slot");
            if (id == null || slot < 0 || slot >= inventory.getContainerSize()) continue;
            BuiltInRegistries.ITEM.getOptional(id).ifPresent(i -> {
                ItemStack stack = new ItemStack(i, item.getInt("count"));
                stack.getData().merge(item.getCompound("data"));
                inventory.setItem(slot, stack);
            });
        }
        inventory.selected = Math.max(0, Math.min(8, tag.getInt("SelectedItemSlot")));
    }
}
