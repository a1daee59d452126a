// Stand-in for NeoForge's PlayLevelSoundEvent: posted when a level plays a sound; listeners may
// change or cancel it.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final float originalVolume;
    private final float originalPitch;
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float newVolume;
    private float newPitch;

    protected PlayLevelSoundEvent(final Level level, final Holder<SoundEvent> sound, final SoundSource source,
                                  final float volume, final float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.originalVolume = volume;
        this.originalPitch = pitch;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    public Level getLevel() { return level; }
    /** The sound to play; null means nothing is played. */
    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }
    public void setSource(final SoundSource source) { this.source = source; }
    public float getOriginalPitch() { return originalPitch; }
    public float getNewVolume() { return newVolume; }
    public float getNewPitch() { return newPitch; }

    /** A sound played at a position in the level. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(final Level level, final Vec3 position, final Holder<SoundEvent> sound,
                          final SoundSource source, final float volume, final float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
