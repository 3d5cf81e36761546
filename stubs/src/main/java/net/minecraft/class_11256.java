// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

// A GUI element drawn by a special element renderer: its box, scale and clipping.
public interface class_11256 {
    int comp_4122();

    int comp_4123();

    int comp_4124();

    int comp_4125();

    float comp_4133();

    class_8030 comp_4128();

    class_8030 comp_4274();
}
