// Stand-in for net.minecraft.client.player.RemotePlayer: another player as this client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 3);

    public RemotePlayer(final ClientLevel level, final GameProfile profile) { super(level, profile); }

    @Override
    public InterpolationHandler getInterpolation() { return interpolation; }

    @Override
    public void tick() {
        super.tick();
        interpolation.interpolate();
    }
}
