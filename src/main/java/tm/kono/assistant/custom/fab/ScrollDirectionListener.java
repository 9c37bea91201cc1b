/*
 * Callback pair an implementer receives when scrolling turns downward or upward.
 */
package tm.kono.assistant.custom.fab;

public interface ScrollDirectionListener {
    void onScrollDown();
    void onScrollUp();
}
