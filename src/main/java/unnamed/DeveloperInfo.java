package unnamed;

public class DeveloperInfo {
    /** The developer id of the store's "more apps" address. */
    public static final String developerId = "Calleno";
}
