// Stand-in for the loader's ModelProperty (not served by any registry): a typed key into ModelData.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
