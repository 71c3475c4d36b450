/*
 * Stand-in for the device's media decoder: Robolectric's MediaPlayer knows no media, so
 * MediaPlayer.create answers null. This shadow gives every data source two seconds of media, and
 * keeps each playback event pending at most once, so that a looping player does not double its
 * events at every loop.
 * Registered in src/test/resources/robolectric.properties. See README.md.
 */
package stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayerWithMedia extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            addMediaInfo(dataSource, new MediaInfo(2000, 0));
        }
        super.doSetDataSource(dataSource);
    }

    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        getHandler().removeMessages(MEDIA_EVENT, event);
        super.postEventDelayed(event, delay);
    }
}
