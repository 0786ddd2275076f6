/*
 * Gives page code the host's view of the page script state and a way to reload the page.
 */
package app.ui;

/**
 * Handed in by the host for the page it shows.
 */
public interface PageCallbacks {
    // The page's script state as the host knows it
    String jsState();

    void reload();
}
