// Stand-in for NeoForge's FakePlayer: a server player that no client controls; it has no
// connection (so payloads to it are dropped) and does not tick.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(final ServerLevel level, final GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    @Override
    public void tick() {
    }
}
