/*
 * Runs the front page: it inflates the front-page layout, puts the help layout inside it, applies
 * the custom font and wires two buttons. The play button starts PlayActivity, and the help button
 * slides the help panel up from the bottom. The helpViewVisible flag guards both showHelpView and
 * hideHelpView, so a repeated tap or hide runs its work once per change of state. onPause hides
 * the panel without animation, so it is gone when the user comes back.
 */
package no.melmeren.aldente.ivar.dontdoit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import no.melmeren.aldente.ivar.dontdoit.R;
import no.melmeren.aldente.ivar.dontdoit.util.ViewUtil;

public class MainActivity extends Activity {

    private View helpView;
    /**
     * Logical visibility. It changes as soon as a show or hide starts, before any animation has
     * finished.
     */
    private boolean helpViewVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = getLayoutInflater().inflate(R.layout.front_page_view, null);
        // Passing contentView as the root attaches the help layout as a child of the front page.
        // This cast needs the front-page layout's root to be a ViewGroup, or it throws
        // ClassCastException.
        getLayoutInflater().inflate(R.layout.help_view, (ViewGroup) contentView);
        // The help layout is already attached at this point, so the font reaches the views of both
        // layouts.
        ViewUtil.setCustomFont(contentView);
        setContentView(contentView);

        // findViewById only finds the help view after setContentView, so this order matters.
        helpView = findViewById(R.id.help_view);

        View.OnClickListener playButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchGameIntent = new Intent(MainActivity.this, PlayActivity.class);
                startActivity(launchGameIntent);
            }
        };
        findViewById(R.id.front_page_play_button).setOnClickListener(playButtonListener);

        findViewById(R.id.front_page_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpView();
            }
        });
    }

    @Override
    protected void onPause() {
        // Hides without animation because the activity is leaving the screen; nothing would see
        // the slide-out.
        hideHelpView(false);
        super.onPause();
    }

    /**
     * Makes the panel visible at once and starts the slide-in after the next layout pass. Nothing
     * happens if the panel is already logically visible.
     */
    private void showHelpView() {
        if (!helpViewVisible) {
            helpViewVisible = true;
            helpView.setVisibility(View.VISIBLE);

            /*
            Since we need to know the size of the view for animation purposes, but it takes a while for the
            layout to catch up, we need to wait for the layout to adjust. Thus we add a global listener.
             */
            helpView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // getHeight is read here, after layout, so the start offset is the
                            // measured height. For example, a 600px panel starts 600px below its
                            // place and glides up to offset 0.
                            AnimationSet animation = new AnimationSet(false);
                            TranslateAnimation fromBottomAnimation  = new TranslateAnimation(
                                    0, 0, helpView.getHeight(), 0);

                            // 400 ms. The decelerate interpolator makes the panel slow down as it
                            // reaches its place.
                            fromBottomAnimation.setDuration(400);
                            fromBottomAnimation.setInterpolator(new DecelerateInterpolator());

                            animation.addAnimation(fromBottomAnimation);

                            helpView.setAnimation(animation);

                            // The listener removes itself after its first call, so later layout
                            // passes do not restart the animation. The older method name is used
                            // below Jelly Bean.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                //noinspection deprecation
                                helpView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                helpView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
            );
        }
    }

    /**
     * With animate, the panel slides down by its own height and only becomes GONE when the
     * animation ends. Without it, the panel disappears at once. Either way the flag is cleared
     * first.
     */
    private void hideHelpView(boolean animate) {
        if (helpViewVisible) {
            helpViewVisible = false;
            if (animate) {
                AnimationSet animation = new AnimationSet(false);
                TranslateAnimation fromBottomAnimation  = new TranslateAnimation(
                        0, 0, 0, helpView.getHeight());

                fromBottomAnimation.setDuration(400);
                fromBottomAnimation.setInterpolator(new DecelerateInterpolator());

                animation.addAnimation(fromBottomAnimation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Setting GONE here, and not earlier, keeps the panel drawn while it
                        // slides out.
                        helpView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                helpView.setAnimation(animation);
            } else {
                helpView.setVisibility(View.GONE);
            }
        }
    }
}
