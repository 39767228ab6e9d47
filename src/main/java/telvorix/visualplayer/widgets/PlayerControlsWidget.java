/*
 * Supplies the small-layout variant of the playback-controls widget by returning its layout id to
 * the shared base class, and keeps one lazily created instance.
 */
package telvorix.visualplayer.widgets;

import telvorix.visualplayer.videomaker.R;

public class PlayerControlsWidget extends PlayerControlsWidgetBase {
    private static PlayerControlsWidget instance;

    public static PlayerControlsWidget getInstance() {
        if (instance == null) {
            instance = new PlayerControlsWidget();
        }
        return instance;
    }

    @Override
    int getLayoutResId() {
        return R.layout.player_controls_widget_small;
    }
}
