/*
 * Lets each entity carry its own registry entry for PastureEntityRegistry.
 */
package com.mellanix.registry;

public interface PastureEntityRegistryHolder {

    PastureEntityRegistry.EntityReference mellaNix$getRegisteredReference();

    void mellaNix$setRegisteredReference(PastureEntityRegistry.EntityReference reference);

}
