// Stand-in for the game's ServerChunkCache (not served by any registry): region tickets, and which chunks are held
// (by a ticket or by a player within view distance).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
    }

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // Identical tickets are all kept, each needing its own remove; the game merges them into
        // one.
        tickets.add(new Ticket(type, pos, distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        for (int i = 0; i < tickets.size(); i++) {
            Ticket t = tickets.get(i);
            if (t.type() == type && t.pos().equals(pos) && t.distance() == distance && Objects.equals(t.value(), value)) {
                tickets.remove(i);
                return;
            }
        }
    }

    /** Whether the chunk is held: within a ticket's distance of its chunk, or within view distance of a player. */
    public boolean hasChunk(int x, int z) {
        ChunkPos chunk = new ChunkPos(x, z);
        for (Ticket t : tickets) if (t.pos().getChessboardDistance(chunk) <= t.distance()) return true;
        int view = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer p : level.players()) {
            if (new ChunkPos(p.blockPosition()).getChessboardDistance(chunk) <= view) return true;
        }
        return false;
    }
}
