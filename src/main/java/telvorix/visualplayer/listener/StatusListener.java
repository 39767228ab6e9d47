/*
 * Progress callbacks carrying a numerator/denominator step with message, an error text, and
 * whether finishing was a cancel.
 */
package telvorix.visualplayer.listener;

public interface StatusListener {

    public void onStatus(int numerator, int denominator, String msg);
    public void onError(String msg);
    public void onFinished(boolean canceled);

}
