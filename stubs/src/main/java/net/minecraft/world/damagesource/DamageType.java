// Stand-in for net.minecraft.world.damagesource.DamageType: a data-driven kind of damage (death message id, hunger cost).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
