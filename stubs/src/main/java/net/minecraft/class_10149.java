// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.util.Map;
import java.util.Set;

/** Shader defines: valued defines and plain flags. */
public record class_10149(Map<String, String> comp_3103, Set<String> comp_3104) {
}
