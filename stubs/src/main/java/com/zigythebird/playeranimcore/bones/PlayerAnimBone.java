// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranimcore.bones;

/** One part of the player model (such as "torso" or "head") with its rotation and offset. */
public class PlayerAnimBone {
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;

    public PlayerAnimBone(String name) {
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
}
