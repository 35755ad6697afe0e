// Stand-in for brigadier's Message (brigadier is not served by any registry): text of a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
