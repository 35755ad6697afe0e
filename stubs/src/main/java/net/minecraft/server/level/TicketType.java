// Stand-in for the game's TicketType (not served by any registry): a named kind of chunk ticket.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    /** The comparator orders the game's tickets of one kind; nothing here orders them. */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
