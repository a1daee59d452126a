// Stand-in for net.minecraft.network.protocol.Packet: a vanilla packet handled by listener type T (delivered in memory).
package net.minecraft.network.protocol;

/**
 * This stub declares no methods; Minecraft's packets also declare type and handle.
 */
public interface Packet<T> {
}
