// Stand-in for net.minecraft.network.syncher.SynchedEntityData: per-entity values with dirty tracking, packed for the client mirror.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SynchedEntityData {
    /** Last id handed out per class; a subclass continues after its nearest superclass. */
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(final SyncedDataHolder holder, final DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(final Class<? extends SyncedDataHolder> owner,
                                                                  final EntityDataSerializer<T> serializer) {
        int last = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            final Integer known = LAST_ID.get(c);
            if (known != null) { last = known; break; }
        }
        final int id = last + 1;
        if (id > 254) throw new IllegalArgumentException("Data value id is too big: " + id);
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(final EntityDataAccessor<T> accessor) {
        final DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value " + accessor.id() + " is not defined for " + holder);
        return (DataItem<T>) item;
    }

    public <T> T get(final EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(final EntityDataAccessor<T> accessor, final T value) { set(accessor, value, false); }

    public <T> void set(final EntityDataAccessor<T> accessor, final T value, final boolean force) {
        final DataItem<T> item = item(accessor);
        if (force || !Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    /** Copies of the changed values since the last call, or null when nothing changed. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        final List<DataValue<?>> out = new ArrayList<>();
        for (final DataItem<?> item : items) {
            if (item != null && item.dirty) { item.dirty = false; out.add(item.pack()); }
        }
        dirty = false;
        return out;
    }

    /** Copies of every value that differs from its initial one (what a spawn carries), or null. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (final DataItem<?> item : items) {
            if (item != null && !Objects.equals(item.initial, item.value)) {
                if (out == null) out = new ArrayList<>();
                out.add(item.pack());
            }
        }
        return out;
    }

    /** Takes values packed on the other side. */
    public void assignValues(final List<DataValue<?>> values) {
        for (final DataValue<?> value : values) {
            final DataItem<?> item = value.id() < items.length ? items[value.id()] : null;
            if (item == null) continue;
            assign(item, value);
            holder.onSyncedDataUpdated(item.accessor);
        }
        holder.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(final DataItem<T> item, final DataValue<?> value) {
        if (item.accessor.serializer() != value.serializer())
            throw new IllegalStateException("Invalid entity data item type for field " + value.id());
        item.value = item.accessor.serializer().copy((T) value.value());
    }

    public static final class Builder {
        private final SyncedDataHolder holder;
        private final DataItem<?>[] items = new DataItem<?>[255];

        public Builder(final SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(final EntityDataAccessor<T> accessor, final T value) {
            if (items[accessor.id()] != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items[accessor.id()] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            // Gaps between defined ids are accepted and the array ends at the highest defined id,
            // while Minecraft's builder throws when any id up to the class's last one was never
            // defined.
            for (int i = 0; i < items.length; i++) if (items[i] != null) size = i + 1;
            final DataItem<?>[] used = new DataItem<?>[size];
            System.arraycopy(items, 0, used, 0, size);
            return new SynchedEntityData(holder, used);
        }
    }

    public static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(final EntityDataAccessor<T> accessor, final T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        public T getValue() { return value; }

        DataValue<T> pack() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }
}
