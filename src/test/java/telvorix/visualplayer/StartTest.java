/*
 * Checks that launching with the default tones shows the Albums screen with its two albums and
 * that `PlayerService` is running.
 */
package telvorix.visualplayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telvorix.visualplayer.activities.MainActivity;
import telvorix.visualplayer.host.Device;
import telvorix.visualplayer.services.PlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Device device = new Device();

    @Test
    public void startShowsTheAlbumsOfTheSongsWithThePlayerRunning() throws Exception {
        MainActivity activity = Start.launch(device, Start.songs(device));
        assertEquals("Albums\n  Deep Water | Low Band | 1\n  First Light | Sine Choir | 2\n",
                Start.screenText(activity));
        assertNotNull(device.service(PlayerService.class));
    }
}
