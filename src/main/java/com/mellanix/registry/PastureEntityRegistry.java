/*
 * Keeps a weak index, per dimension, from pasture tethering IDs to the entity currently tethered
 * there, so lookups never keep an entity alive. Each entity also stores its own entry through the
 * holder interface. This lets reconcile spot an unchanged registration and lets unregister find
 * the entry without a scan. Every public call first drains the reference queue. Removals use the
 * two-argument map remove, so an entry is only deleted while it is still the one mapped to its
 * key.
 */
package com.mellanix.registry;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class PastureEntityRegistry {

    /**
     * Each EntityReference is enqueued here after its entity is collected.
     */
    private static final ReferenceQueue<PokemonEntity> REFERENCE_QUEUE = new ReferenceQueue<>();
    private static final ConcurrentMap<PastureKey, EntityReference> ENTITIES = new ConcurrentHashMap<>();

    private PastureEntityRegistry() {
    }

    public static void reconcile(PokemonEntity entity, PokemonPastureBlockEntity.Tethering currentTethering) {
        drainReferenceQueue();

        PastureEntityRegistryHolder holder = holder(entity);
        // A removed or untethered entity loses its registration instead of being indexed.
        if (entity.method_31481() || currentTethering == null) {
            unregisterInternal(holder);
            return;
        }

        UUID tetheringId = currentTethering.getTetheringId();
        PastureKey key = new PastureKey(entity.method_37908().method_27983(), tetheringId);

        EntityReference current = holder.mellaNix$getRegisteredReference();
        // All four checks must hold to skip work; the map check catches an entry that another
        // entity has since displaced under the same key.
        if (current != null
                && current.key().equals(key)
                && current.get() == entity
                && ENTITIES.get(key) == current) {
            return;
        }

        // Dropping the old entry first keeps an entity whose tethering or dimension changed from
        // leaving a stale key behind.
        unregisterInternal(holder);
        EntityReference replacement = new EntityReference(entity, key, REFERENCE_QUEUE);
        EntityReference displaced = ENTITIES.put(key, replacement);
        holder.mellaNix$setRegisteredReference(replacement);

        // A displaced entry belongs to another entity; after clearing it, that entity's next
        // reconcile sees get() return null and registers again.
        if (displaced != null && displaced != replacement) {
            displaced.clear();
        }
    }

    public static void unregister(PokemonEntity entity) {
        drainReferenceQueue();
        unregisterInternal(holder(entity));
    }

    public static PokemonEntity resolve(class_1937 world, UUID tetheringId) {
        drainReferenceQueue();
        if (tetheringId == null) {
            return null;
        }

        PastureKey key = new PastureKey(world.method_27983(), tetheringId);
        EntityReference reference = ENTITIES.get(key);
        if (reference == null) {
            return null;
        }

        PokemonEntity entity = reference.get();
        // An entity that was removed or now sits in another world counts as stale and is purged.
        if (entity == null || entity.method_31481() || entity.method_37908() != world) {
            removeReference(reference, entity);
            return null;
        }

        return entity;
    }

    public static void invalidate(class_1937 world, UUID tetheringId, PokemonEntity entity) {
        drainReferenceQueue();
        if (tetheringId == null) {
            return;
        }

        PastureKey key = new PastureKey(world.method_27983(), tetheringId);
        EntityReference reference = ENTITIES.get(key);
        if (reference == null) {
            return;
        }

        PokemonEntity registered = reference.get();
        // Only a cleared entry or one holding this exact entity is removed, so a newer entity
        // under the same key survives.
        if (registered == null || registered == entity) {
            removeReference(reference, registered);
        }
    }

    private static void unregisterInternal(PastureEntityRegistryHolder holder) {
        EntityReference reference = holder.mellaNix$getRegisteredReference();
        if (reference == null) {
            return;
        }

        holder.mellaNix$setRegisteredReference(null);
        ENTITIES.remove(reference.key(), reference);
        reference.clear();
    }

    private static void removeReference(EntityReference reference, PokemonEntity entity) {
        ENTITIES.remove(reference.key(), reference);
        reference.clear();

        // The holder is cleared only if it still points to this entry.
        if (entity instanceof PastureEntityRegistryHolder holder && holder.mellaNix$getRegisteredReference() == reference) {
            holder.mellaNix$setRegisteredReference(null);
        }
    }

    // Drops map entries whose entities have been garbage collected.
    private static void drainReferenceQueue() {
        EntityReference reference;
        while ((reference = (EntityReference) REFERENCE_QUEUE.poll()) != null) {
            ENTITIES.remove(reference.key(), reference);
        }
    }

    private static PastureEntityRegistryHolder holder(PokemonEntity entity) {
        // Every entity passed in must implement the holder interface, or this cast throws
        // ClassCastException.
        return (PastureEntityRegistryHolder) entity;
    }

    /**
     * Record equality on both parts keeps the same tethering ID in two dimensions as separate
     * entries.
     */
    public record PastureKey(class_5321<class_1937> dimension, UUID tetheringId) {
        public PastureKey {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(tetheringId, "tetheringId");
        }
    }

    public static final class EntityReference extends WeakReference<PokemonEntity> {
        private final PastureKey key;

        private EntityReference(PokemonEntity referent, PastureKey key, ReferenceQueue<PokemonEntity> queue) {
            super(referent, queue);
            this.key = key;
        }

        public PastureKey key() {
            return key;
        }
    }

}
