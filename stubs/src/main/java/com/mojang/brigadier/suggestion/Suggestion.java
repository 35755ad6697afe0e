// Stand-in for brigadier's Suggestion (not served by any registry): one completion text at a position.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
}
