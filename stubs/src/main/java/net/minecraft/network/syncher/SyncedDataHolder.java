// Stand-in for net.minecraft.network.syncher.SyncedDataHolder: what owns a SynchedEntityData and hears of updates.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
