// Stand-in for net.minecraft.world.entity.player.Player: profile, inventory and hands, game mode and abilities, reach from attributes, and picking up items it touches.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends Avatar {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private GameType gameType = GameType.SURVIVAL;

    public Player(final Level level, final GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Component getName() { return Component.literal(gameProfile.name()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    // ---- game mode ----

    public GameType gameMode() { return gameType; }

    /** Takes a game mode and the abilities it gives. */
    protected void applyGameMode(final GameType mode) {
        gameType = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.mayfly = abilities.invulnerable;
        abilities.flying = mode == GameType.SPECTATOR || abilities.mayfly && abilities.flying;
        abilities.mayBuild = !mode.isBlockPlacingRestricted();
    }

    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }
    public boolean hasInfiniteMaterials() { return isCreative(); }
    public boolean mayBuild() { return abilities.mayBuild; }

    /** Whether the level lets this player change the block at pos. */
    public boolean mayInteract(final ServerLevel level, final BlockPos pos) { return level.mayInteract(this, pos); }

    // ---- reach ----

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public boolean isWithinEntityInteractionRange(final Entity entity, final double extra) {
        final double reach = entityInteractionRange() + extra;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < reach * reach;
    }

    // ---- hands: the main hand is the selected hotbar slot ----

    @Override
    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack == null ? ItemStack.EMPTY : stack);
        else super.setItemSlot(slot, stack);
    }

    // ---- damage ----

    @Override
    public boolean isInvulnerableTo(final ServerLevel level, final DamageSource source) {
        // Invulnerable abilities block every source here; in the game, sources tagged to bypass
        // invulnerability, such as the void, still hurt.
        return super.isInvulnerableTo(level, source) || abilities.invulnerable;
    }

    // ---- messages ----

    /** The action bar line above the hotbar; a plain player has nowhere to show it. */
    public void sendOverlayMessage(final Component message) {}

    // ---- ticking ----

    /** Also picks up the items it touches (server side). */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !isAlive() || isSpectator()) return;
        // Only item entities are touched here; the game's player touches every nearby entity, so
        // experience orbs and arrows are picked up too.
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0)))
            item.playerTouch(this);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Inventory contents are not saved here, unlike the game, which stores them with the
        // player, so items are lost over a save and load.
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("playerGameType", gameType.getId());
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        final int slot = input.getIntOr("SelectedItemSlot", 0);
        if (slot >= 0 && slot < Inventory.SELECTION_SIZE) inventory.setSelectedSlot(slot);
        final int mode = input.getIntOr("playerGameType", 0);
        applyGameMode(GameType.values()[mode >= 0 && mode < GameType.values().length ? mode : 0]);
    }
}
