/*
 * Supplies the large-layout variant of the playback widget. The base class checks for this layout
 * id before it fills in the artist and album art, and the class keeps one lazily created instance.
 */
package telvorix.visualplayer.widgets;

import telvorix.visualplayer.videomaker.R;

public class PlayerControlsWidgetLarge extends PlayerControlsWidgetBase {

    private static PlayerControlsWidgetLarge instance;

    public static PlayerControlsWidgetLarge getInstance() {
        if (instance == null) {
            instance = new PlayerControlsWidgetLarge();
        }
        return instance;
    }

    @Override
    int getLayoutResId() {
        return R.layout.player_controls_widget_large;
    }
}
