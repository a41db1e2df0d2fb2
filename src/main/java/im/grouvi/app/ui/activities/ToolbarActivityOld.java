/*
 * Serves as a base activity that wraps each subclass's layout in one of four toolbar shells:
 * simple, tabs, toolbar overlay or bottom navigation. The shell is chosen in onCreate from
 * toolbarMode, so subclasses must call setToolbarMode before super.onCreate. The overridden
 * setContentView then inflates the subclass layout into either the coordinator or the content
 * wrapper found in that shell. Toolbar helpers manage the title, the subtitle, a right button that
 * alternates with a progress bar, menu icon tinting and bottom navigation items. Subtitle changes
 * made while a swipe-back drag is in progress are held until the drag finishes.
 */
package im.grouvi.app.ui.activities;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import im.grouvi.app.App;
import im.grouvi.app.Constants;
import im.grouvi.app.R;
import im.grouvi.app.helpers.LayoutHelper;
import im.grouvi.app.ui.extensions.GroupAvatarView;
import im.grouvi.app.ui.extensions.SwipeBackLayout;
import im.grouvi.app.ui.extensions.UserAvatarView;

public abstract class ToolbarActivityOld extends AppActivity implements SwipeBackLayout.SwipeBackListener {


    /**
     * A subtitle and progress flag held back while a swipe-back drag is in progress; null means no
     * update is pending.
     */
    private Spannable savedSubTitle;
    private Boolean savedShowProgressBar;

    protected enum ToolbarMode {
        SIMPLE, TABS, TOOLBAR_OVERLAY, BOTTOM_NAVIGATION
    }

    private ToolbarMode toolbarMode = ToolbarMode.SIMPLE;
    protected Toolbar toolbar;
    private View toolbarShadow;
    private View toolbarContentWrapper;
    protected TextView toolbarTitle;
    private Button rightButton;
    protected FrameLayout contentWrapper;

    protected AppBarLayout appBarLayout;
    protected TabLayout tabLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView toolbarSubTitle;
    private View toolbarSubTitleWrapper;
    protected View progressBar;
    private View subTitleProgressBar;
    private View contentOverlay;
    private UserAvatarView toolbarUserLogo;
    private GroupAvatarView toolbarGroupLogo;
    protected BottomNavigationViewEx bottomNavigationView;
    /**
     * Starts at -1 so the first bottom item added gets id 0, the next 1, and so on.
     */
    protected int menuIncrementedId = -1;
    protected SwipeBackLayout swipeBackLayout;
    protected ImageView chatBackground;
    private ImageView ivShadow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only the simple shell sets toolbarShadow and the avatar views, and only the tabs and
        // bottom-navigation shells set coordinatorLayout and appBarLayout. Helpers that use these
        // fields depend on the mode that was chosen.
        if (toolbarMode == ToolbarMode.TABS) {
            super.setContentView(R.layout.activity_coordinator);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
            appBarLayout = (AppBarLayout) findViewById(kg.jia.R.id.app_bar_layout);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            tabLayout.setVisibility(View.VISIBLE);
        } else if (toolbarMode == ToolbarMode.TOOLBAR_OVERLAY) {
            super.setContentView(R.layout.activity_toolbar_overlay);
            contentWrapper = (FrameLayout) findViewById(R.id.content_wrapper);
            contentOverlay = findViewById(R.id.content_overlay);
        } else if (toolbarMode == ToolbarMode.BOTTOM_NAVIGATION) {
            super.setContentView(R.layout.activity_with_bottom_navigation);

            appBarLayout = (AppBarLayout) findViewById(kg.jia.R.id.app_bar_layout);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
            bottomNavigationView = (BottomNavigationViewEx) findViewById(R.id.bottom_navigation);
        } else {
            super.setContentView(R.layout.activity_toolbar_old);
            contentWrapper = (FrameLayout) findViewById(R.id.content_wrapper);
            toolbarShadow = findViewById(R.id.toolbar_shadow);
            contentOverlay = findViewById(R.id.content_overlay);

            toolbarGroupLogo = (GroupAvatarView) findViewById(R.id.toolbar_group_logo);
            toolbarGroupLogo.setVisibility(View.GONE);

            toolbarUserLogo = (UserAvatarView) findViewById(R.id.toolbar_user_logo);
        }

        // The toolbar and app bar ids come from the kg.jia resource class, while the other views
        // use this app's R.
        toolbar = (Toolbar) findViewById(kg.jia.R.id.toolbar);

        // The 2dp elevation goes on the app bar when the shell has one, otherwise on the toolbar
        // itself.
        if (appBarLayout != null)
            setElevation(appBarLayout, 2);
        else
            setElevation(toolbar, 2);

        rightButton = (Button) findViewById(R.id.right_button);
        progressBar = findViewById(R.id.toolbar_progress_bar);
        toolbarContentWrapper = findViewById(R.id.toolbar_content_wrapper);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // The title is medium sans-serif, bold only in overlay mode.
        toolbarTitle.setTypeface(Typeface.create("sans-serif-medium", (toolbarMode == ToolbarMode.TOOLBAR_OVERLAY ? Typeface.BOLD : Typeface.NORMAL)));

        toolbarSubTitleWrapper = findViewById(R.id.toolbar_sub_title_wrapper);
        toolbarSubTitle = (TextView) findViewById(R.id.toolbar_sub_title);
        subTitleProgressBar = findViewById(R.id.subtitle_progress_bar);

        setSupportActionBar(toolbar);
        // The action bar's own title is cleared because titles are shown in the custom
        // toolbarTitle view.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Depends on toolbarShadow, which is set only in the simple shell.
     */
    protected void hideToolbarShadow() {
        toolbarShadow.setVisibility(View.GONE);
        setElevation(toolbar, 0);
    }


    /**
     * Turns off shifting and animation and uses 11 for the small, normal and large label sizes, so
     * selected and unselected items look the same.
     */
    protected void setBottomNavigationView() {
        bottomNavigationView.enableItemShiftingMode(false);
        bottomNavigationView.enableShiftingMode(false);
        bottomNavigationView.enableAnimation(false);
        bottomNavigationView.setSmallTextSize(11);
        bottomNavigationView.setTextSize(11);
        bottomNavigationView.setLargeTextSize(11);
    }

    /**
     * Dims the backdrop as the screen is dragged away; for example, fractionScreen 0.25 gives
     * alpha 0.75, and 1 makes it fully transparent.
     */
    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        ivShadow.setAlpha(1 - fractionScreen);
    }

    @Override
    public void onDraggingStarted() {
    }

    /**
     * Applies a subtitle that was deferred during the drag, then clears the pending values so it
     * is applied only once.
     */
    @Override
    public void onDraggingFinished() {
        if (savedSubTitle != null) {
            setToolbarSubTitle(savedSubTitle, savedShowProgressBar);
            savedSubTitle = null;
            savedShowProgressBar = null;
        }
    }

    /**
     * Builds a container with a half-transparent black backdrop and the swipe-back layout on top
     * of it. Because the shadow is added first, it is drawn beneath the swipe layout.
     */
    private View getSwipeBackContainer() {
        RelativeLayout containerLayout = new RelativeLayout(this);


        swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.setOnSwipeBackListener(this);

        ivShadow = new ImageView(this);
        ivShadow.setBackgroundColor(getResources().getColor(R.color.black_p50));
        RelativeLayout.LayoutParams shadowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerLayout.addView(ivShadow, shadowLayoutParams);
        containerLayout.addView(swipeBackLayout);

        return containerLayout;
    }

    /**
     * A StateListAnimator with an empty state set matches every view state, so the view keeps this
     * elevation, in dp, whatever state it is in. Below Lollipop, or for a null view, nothing
     * happens.
     */
    protected void setElevation(View view, float dp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(view, "elevation", new float[]{LayoutHelper.INSTANCE.dp(dp)}).setDuration(1));
            view.setStateListAnimator(stateListAnimator);
        }
    }

    /**
     * In the tabs and bottom-navigation shells, the content goes in at index 1 of the coordinator
     * with ScrollingViewBehavior, so it is laid out relative to the app bar. In the other shells
     * it goes in at index 0 of the wrapper, beneath any views already there, such as the content
     * overlay.
     */
    @Override
    public void setContentView(int resId) {

        if (toolbarMode == ToolbarMode.TABS || toolbarMode == ToolbarMode.BOTTOM_NAVIGATION) {
            View view = getLayoutInflater().inflate(resId, coordinatorLayout, false);
            if (view != null) {
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
                        CoordinatorLayout.LayoutParams.MATCH_PARENT);
                params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                coordinatorLayout.addView(view, 1, params);
            }
        } else {
            View view = getLayoutInflater().inflate(resId, contentWrapper, false);
            if (view != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                contentWrapper.addView(view, 0, params);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes effect only when called before onCreate, because the shell is chosen there.
     */
    protected void setToolbarMode(ToolbarMode toolbarMode) {
        this.toolbarMode = toolbarMode;
    }

    public void setToolbarTitle(int title) {
        toolbarTitle.setText(title);
    }

    protected void setToolbarTitleFontSize(float size) {
        toolbarTitle.setTextSize(size);
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    protected void setToolbarTitle(Spannable title) {
        toolbarTitle.setText(title);
    }

    protected void setToolbarTitleTextColor(int color) {
        toolbarTitle.setTextColor(color);
    }

    protected void setToolbarSubTitle(int title, boolean showProgressBar) {
        setToolbarSubTitle(new SpannableString(getString(title)), showProgressBar);
    }

    public void setToolbarSubTitle(Spannable title) {
        setToolbarSubTitle(title, false);
    }

    protected void setToolbarSubTitle(Spannable title, boolean showProgressBar) {

        // While the user drags to swipe back, the change is stored rather than shown; the latest
        // call wins and is applied in onDraggingFinished.
        if (swipeBackLayout != null && swipeBackLayout.isDragging()) {
            savedSubTitle = title;
            savedShowProgressBar = showProgressBar;
        } else {
            // An empty title hides the whole subtitle row, including its progress indicator.
            toolbarSubTitleWrapper.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            subTitleProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
            toolbarSubTitle.setText(title);
        }

    }

    protected void setTitleClickListener(View.OnClickListener listener) {
        toolbarContentWrapper.setClickable(true);
        toolbarContentWrapper.setOnClickListener(listener);
    }

    protected void setRightButton(int title, View.OnClickListener listener) {
        rightButton.setText(title);
        rightButton.setOnClickListener(listener);
        showRightButton();
    }

    /**
     * The right button and the toolbar progress bar are never shown together; each show call hides
     * the other.
     */
    protected void showRightButton() {
        hideProgressBar();
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * In shells that have a content overlay, it is shown along with the progress bar and hidden
     * again with it.
     */
    public void showProgressBar() {
        hideRightButton();
        progressBar.setVisibility(View.VISIBLE);
        if (contentOverlay != null) {
            contentOverlay.setVisibility(View.VISIBLE);
        }
    }

    protected void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        if (contentOverlay != null) {
            contentOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Each icon is mutated before the SRC_ATOP tint is applied, so the tint does not spread to
     * other views that share the same drawable. Items without an icon are skipped.
     */
    protected void setMenuItemIconsColor(Menu menu, int res) {
        for (int i = 0; i < menu.size(); ++i) {
            Drawable drawableMenuItemİcon = menu.getItem(i).getIcon();
            if (drawableMenuItemİcon != null) {
                drawableMenuItemİcon.mutate();
                drawableMenuItemİcon.setColorFilter(App.Companion.c(res), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * The item's action view must contain an ImageView with id icon. A click is routed to
     * onOptionsItemSelected just like a normal menu selection.
     */
    protected void configMenuItem(final MenuItem menuItem, int icon) {
        View actionView = menuItem.getActionView();
        ((ImageView) actionView.findViewById(R.id.icon)).setImageResource(icon);
        ((ImageView) actionView.findViewById(R.id.icon)).setColorFilter(App.Companion.c(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
        actionView.setOnClickListener((view) -> {
            onOptionsItemSelected(menuItem);
        });
        // A long press shows the item's title as a toast near the top of the screen, offset by a
        // fifth of the display width; for example, a 1080-pixel-wide screen gives x 216 and y
        // 48dp.
        actionView.setOnLongClickListener((view) -> {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            Toast toast = Toast.makeText(this, menuItem.getTitle(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, width / 5, LayoutHelper.INSTANCE.dp(48));
            toast.show();
            return true;
        });
    }

    /**
     * The new item gets the next id from menuIncrementedId and order 0.
     */
    protected void addBottomMenuItem(int title, int icon) {
        menuIncrementedId++;
        MenuItem menuItem = bottomNavigationView.getMenu().add(Menu.NONE, menuIncrementedId, 0, getString(title)).setIcon(icon);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    /**
     * Both login flows use the same request code, so onActivityResult cannot tell them apart by
     * code alone.
     */
    public void loginWithMobile() {
        Intent sendPhoneNumberActivity = new Intent(this, SendPhoneNumberActivity.class);
        startActivityForResult(sendPhoneNumberActivity, Constants.Companion.getLOGIN());
    }

    public void loginWithEmail() {
        Intent sendEmailActivity = new Intent(this, SendEmailActivity.class);
        startActivityForResult(sendEmailActivity, Constants.Companion.getLOGIN());
    }
}
