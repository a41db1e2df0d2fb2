package im.grouvi.app.posts;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import standin.PostRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.PostActivity;
import im.grouvi.app.ui.fragments.PostsFragment;
import im.grouvi.app.ui.view.SingleClickManager;
import im.grouvi.app.viewmodels.PostViewModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The posts jobs' common steps: the stand-in with the app owner's article posts, a signed-in reader, the Posts tab,
 * and a person's taps.
 */
public abstract class Posts extends AppTest {
    static StandInServer server;
    static Map<String, Object> owner;

    /** A tap as a person makes it, more than the app's double-tap guard (SingleClickManager) after the last. */
    static void tap(View view) {
        while (!SingleClickManager.INSTANCE.canBeClicked()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        view.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Screens.await, with the app's delayed work let run as time goes by. */
    static void await(BooleanSupplier condition) {
        Screens.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Starts the stand-in with the app owner, the posts channel's hashtags and posts titled "Post 1" to "Post n". */
    static void serve(int n, String... hashtags) throws Exception {
        server = StandInServer.start();
        Map<String, Object> user = Rows.user(server.store, "Owner", null, "996700000001", null);
        owner = Rows.appRole(server.store, (Long) user.get("id"), "owner");
        server.store.get("channels", Rows.POSTS_GROUP_ID).put("hashtags", List.of(hashtags));
        for (int i = 1; i <= n; i++) {
            publish("Post " + i);
        }
    }

    /** serve(n, hashtags), then a new reader signed in. */
    static Map<String, Object> start(int n, String... hashtags) throws Exception {
        serve(n, hashtags);
        return SignIn.newUser(server, "Reader", "996700000002");
    }

    static Map<String, Object> publish(String title, String... hashtags) throws Exception {
        return PostRoutes.publish(server, owner, PostRoutes.article(server, title, title + " text"), hashtags);
    }

    /** The Posts tab of MainActivity, as the app opens it. */
    static PostsFragment postsTab() {
        AppCompatActivity main = (AppCompatActivity) Screens.launch();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostsFragment) {
                return (PostsFragment) fragment;
            }
        }
        throw new AssertionError("no Posts tab");
    }

    /** Lets the app run for a while, for what should not happen. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    static Toolbar toolbar(Fragment fragment) {
        return fragment.getView().findViewById(kg.jia.R.id.toolbar);
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /** The post titles the list shows now, laid out from the top. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Taps the newest post of the Posts tab and returns the PostActivity it opens, once it shows the post. */
    static PostActivity openNewest() {
        RecyclerView list = list(postsTab());
        await(() -> list.findViewHolderForAdapterPosition(0) != null && !titles(list).isEmpty());
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_wrapper));
        PostActivity screen = (PostActivity) Screens.follow((Activity) list.getContext());
        PostViewModel post = ViewModelProviders.of(screen).get(PostViewModel.class);
        await(() -> post.getPost() != null && post.getPost().getArticle() != null);
        return screen;
    }
}
