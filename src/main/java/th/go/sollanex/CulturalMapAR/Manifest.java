/*
 * Holds the maps-receive permission name as a string constant.
 */
package th.go.sollanex.CulturalMapAR;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "th.go.sollanex.CulturalMapAR.permission.MAPS_RECEIVE";
    }
}
