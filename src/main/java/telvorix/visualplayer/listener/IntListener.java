/*
 * Callback receiving a single integer value chosen by its caller.
 */
package telvorix.visualplayer.listener;

public interface IntListener {

    void onValueSelected(int value);

}
