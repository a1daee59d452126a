// Stand-in for NeoForge's IEntityWithComplexSpawn: an entity that sends extra spawn data to
// clients; the client mirror calls write on the server copy and read on the new client copy.
package net.neoforged.neoforge.entity;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface IEntityWithComplexSpawn {
    void writeSpawnData(RegistryFriendlyByteBuf buffer);

    void readSpawnData(RegistryFriendlyByteBuf buffer);
}
