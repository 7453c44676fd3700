// Stand-in for the rate/exit dialog library, which is not served: a small working replacement
// written from the app's calls.
package unnamed;

/** The dialog style; the replacement draws every style as a plain AlertDialog. */
public enum RateStyle {
    POP
}
