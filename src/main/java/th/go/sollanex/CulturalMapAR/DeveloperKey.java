package th.go.sollanex.CulturalMapAR;

/**
 * Holds the developer API key.
 */
public class DeveloperKey {

    /**
     * Compile-time constant. Classes that reference it inline the value, so changing it needs
     * those classes rebuilt.
     */
    public static final String DEVELOPER_KEY = "YOUR_API_KEY";

}
