/*
 * Formats a millisecond count as h:m:ss, leaving out the hour part when it is zero.
 */
package telvorix.visualplayer.model;

public class Duration {
    public int millis;
    public String text;

    public Duration(int _millis) {
        millis = _millis;
        if (millis < 0) {
            text = "- : --";
        } else {
            // For example, 3725000 ms gives hours 1, min 2, sec 5, and the text "1:2:05"; minutes
            // are never zero-padded.
            int hours = millis / (3600 * 1000);
            int min = (millis - (hours * 3600 * 1000)) / (60 * 1000);
            int sec = (millis - (hours * 3600 * 1000) - (min * 60 * 1000)) / 1000;

            text = "";

            if (hours > 0) {
                text += hours + ":";
            }
            text += min + ":";
            if (("" + sec).length() < 2) {
                text += "0" + sec;
            } else {
                text += sec;
            }
        }
    }
}
