/*
 * Holds the map-receive permission name as a constant.
 */
package twig.nguyen.finefood;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "twig.nguyen.finefood.permission.MAPS_RECEIVE";
    }
}
