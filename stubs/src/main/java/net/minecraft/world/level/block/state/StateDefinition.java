// Stand-in for the game's StateDefinition (not served by any registry): a block's properties and all its interned states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final List<S> all = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public StateDefinition(Block owner, Property<?>... props) {
        // Names aren't checked here: a repeated name just overwrites, while the game's builder
        // throws on duplicate properties and on properties with fewer than two values.
        for (Property<?> p : props) properties.put(p.getName(), p);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : props) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(p, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            BlockState state = new BlockState(owner, combo);
            states.put(combo, state);
            all.add((S) state);
        }
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    public List<S> getPossibleStates() {
        // This hands out the internal mutable list, where the game returns an immutable one.
        return all;
    }

    @SuppressWarnings("unchecked")
    public S any() {
        return all.get(0);
    }

    /** The interned state with exactly these values, so states compare with ==. */
    BlockState lookup(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }
}
