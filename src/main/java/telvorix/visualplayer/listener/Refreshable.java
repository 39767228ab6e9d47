/*
 * Callback asking its holder to reload; MediaLoader calls it after processing a cursor.
 */
package telvorix.visualplayer.listener;

public interface Refreshable {
    void refresh();
}
