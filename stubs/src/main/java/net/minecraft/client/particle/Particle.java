// Stand-in for net.minecraft.client.particle.Particle: a client-only point that moves, falls, ages and dies.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected boolean onGround, hasPhysics = true, removed;
    protected int age, lifetime;
    protected float gravity, friction = 0.98F;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F, alpha = 1.0F;
    protected float roll, oRoll;

    protected Particle(final ClientLevel level, final double x, final double y, final double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(final ClientLevel level, final double x, final double y, final double z,
                       final double xd, final double yd, final double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** One tick: ages (removed past its lifetime), falls by gravity, moves, slows by friction. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    /** Moves, stopping on a non-air block below when it has physics. */
    public void move(final double dx, double dy, final double dz) {
        onGround = false;
        // Only a fall onto a non-air block is stopped; Minecraft collides the particle's box with
        // block shapes on every axis, so walls and ceilings never stop this one.
        if (hasPhysics && dy < 0) {
            final double floor = Math.floor(y + dy);
            final BlockPos below = BlockPos.containing(x + dx, y + dy, z + dz);
            if (!level.getBlockState(below).isAir() && floor + 1 <= y) {
                dy = floor + 1 - y;
                onGround = true;
                yd = 0;
            }
        }
        setPos(x + dx, y + dy, z + dz);
    }

    public void setPos(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The position between the last two ticks. */
    public Vec3 getPosition(final float partial) {
        return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial, zo + (z - zo) * partial);
    }

    public void setColor(final float r, final float g, final float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    public float getAlpha() { return alpha; }

    public int getColor() {
        return (int) (alpha * 255) << 24 | (int) (rCol * 255) << 16 | (int) (gCol * 255) << 8 | (int) (bCol * 255);
    }

    public int getLifetime() { return lifetime; }
    public int getAge() { return age; }

    /**
     * Ignores the factor and returns itself, unlike Minecraft, which resizes the particle's box.
     */
    public Particle scale(final float scale) { return this; }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
}
