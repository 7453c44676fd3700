// Stand-in for the rate/exit dialog library, which is not served: a small working replacement
// written from the app's calls.
package unnamed;

/** Whether the dialog shows its icon. */
public enum IconVisibility {
    Visible,
    Invisible
}
