// Stand-in for Create's CreatePaths (Create is not served by any registry): the schematics folders in the game folder.
package com.simibubi.create.foundation.utility;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class CreatePaths {
    public static final Path SCHEMATICS_DIR = FMLPaths.GAMEDIR.get().resolve("schematics");
    public static final Path UPLOADED_SCHEMATICS_DIR = SCHEMATICS_DIR.resolve("uploaded");

    private CreatePaths() {
    }
}
