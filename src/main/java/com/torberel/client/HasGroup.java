package com.torberel.client;

import com.torberel.client.group.NamedGroup;

/**
 * Implemented by objects that belong to a group.
 *
*/
public interface HasGroup {

    /**
     * @return the group of this object
     */
    NamedGroup getGroup();
}
