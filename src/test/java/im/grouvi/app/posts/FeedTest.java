package im.grouvi.app.posts;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.fragments.PostsFragment;
import im.grouvi.app.viewmodels.MainViewModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FeedTest extends Posts {

    @Test
    public void feedPagesRefreshesCountsUnreadAndShowsAds() throws Exception {
        start(25);
        List<Object> subscribed = new CopyOnWriteArrayList<>();
        server.broker.on("group-subscribe", (device, data) -> subscribed.add(data));
        PostsFragment tab = postsTab();
        RecyclerView list = list(tab);

        // The first page: the 20 newest posts, ads at rows 4 and 10, and a progress row.
        Screens.await(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("Post 25", titles(list).get(0));
        assertEquals(3, list.getAdapter().getItemViewType(4));
        assertEquals(4, list.getAdapter().getItemViewType(10));
        Screens.await(() -> subscribed.toString().contains("channel_id=1.0"));

        // The next page once the list nears its end: the 5 older posts, and no more progress row.
        list.scrollToPosition(22);
        Screens.await(() -> list.getAdapter().getItemCount() == 27);

        // Two new posts: pull to refresh shows them on top, and the tab counts them as unread.
        publish("Post 26");
        publish("Post 27");
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipe_refresh);
        pull(swipe);
        Screens.await(() -> list.getAdapter().getItemCount() == 29 && !swipe.isRefreshing());
        list.scrollToPosition(0);
        Screens.await(() -> titles(list).size() > 0 && titles(list).get(0).equals("Post 27"));
        MainViewModel main = ViewModelProviders.of(tab.requireActivity()).get(MainViewModel.class);
        Screens.await(() -> "2".equals(main.getBadges().get(0)));
    }

    /** The person's pull: SwipeRefreshLayout shows the spinner and calls its listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
