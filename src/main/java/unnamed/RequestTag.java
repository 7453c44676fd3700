package unnamed;

/** The tag every request of the app's Volley queue shares. */
public enum RequestTag {
    DEFAULT
}
