/*
 * Callback with no arguments and no result, run by its holder.
 */
package telvorix.visualplayer.listener;

public abstract interface Action {
    void run();
}
