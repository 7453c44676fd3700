// Stand-in for the rate/exit dialog library, which is not served: a small working replacement
// written from the app's calls.
package unnamed;

/** Called when the user presses the rate or the exit button. */
public interface RateActionListener {
    void onAction();
}
