/*
 * Generates setters for two final client fields, the profile keys and the user API service.
 * @Mutable removes the final modifier so these setters can write the fields after construction.
 */
package dev.weldera.aurora.mixins;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.class_310.class)
public interface ProfileKeysAccessor {

    @Mutable
    @Accessor("field_39068")
    void aurora$setProfileKeys(net.minecraft.class_7853 profileKeys);

    @Mutable
    @Accessor("field_26902")
    void aurora$setUserApiService(com.mojang.authlib.minecraft.UserApiService userApiService);
}
