// Stand-in for net.minecraft.client.Options: the key mappings and video options the mod reads.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
}
