/*
 * Publishes a video preview post and switches to landscape before the Posts tab opens, then checks
 * the inline player. Tapping the post must show the player and its close button inside the tab,
 * with the YouTubeVideoFragment's private isFullScreen flag set to true. Tapping close must hide
 * both.
 */
package im.grouvi.app.posts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import standin.PostRoutes;

import im.grouvi.app.R;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.fragments.PostsFragment;
import im.grouvi.app.ui.fragments.YouTubeVideoFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class YoutubeTest extends Posts {

    @Test
    public void aYoutubePostPlaysInlineFullScreenInLandscapeAndCloses() throws Exception {
        serve(0);
        PostRoutes.publish(server, owner, PostRoutes.preview("https://youtu.be/dQw4w9WgXcQ"));
        SignIn.newUser(server, "Reader", "996700000002");
        // The qualifiers are set before postsTab launches the activity, so the tab is created in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        PostsFragment tab = postsTab();
        RecyclerView list = list(tab);
        await(() -> !titles(list).isEmpty());
        assertTrue(list.getChildAt(0).findViewById(R.id.video_icon).isShown());

        tap(list.getChildAt(0).findViewById(R.id.post_wrapper));
        View player = tab.getView().findViewById(R.id.youtube_fragment_wrapper);
        View close = tab.getView().findViewById(R.id.youtube_player_close_btn);
        assertTrue(player.isShown() && close.isShown());
        // isFullScreen is private and is read by reflection, so renaming that field breaks this
        // test.
        java.lang.reflect.Field fullScreen = YouTubeVideoFragment.class.getDeclaredField("isFullScreen");
        fullScreen.setAccessible(true);
        assertEquals(true, fullScreen.get(tab.getChildFragmentManager().findFragmentById(R.id.youtube_fragment)));

        tap(close);
        assertTrue(!player.isShown() && !close.isShown());
    }
}
