/*
 * Stand-in for the callback of an outside rate-prompt library (see PermissionHelper).
 */
package app.dialog.prompt;

/**
 * Told which button closed the rate prompt.
 */
public interface DismissListener {
    void onDismiss(int result);
}
