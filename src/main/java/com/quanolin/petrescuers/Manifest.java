/*
 * Exposes one permission name constant, scoped to this app's package.
 */
package com.quanolin.petrescuers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quanolin.petrescuers.permission.C2D_MESSAGE";
    }
}
