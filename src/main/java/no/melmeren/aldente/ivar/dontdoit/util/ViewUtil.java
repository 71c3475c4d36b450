package no.melmeren.aldente.ivar.dontdoit.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import no.melmeren.aldente.ivar.dontdoit.DontDOItApp;

/**
 * View helpers whose show/hide/fade methods return the new visibility flag, so callers can keep
 * their own flag in sync.
 */
public class ViewUtil {
	/**
	 * Returns true whatever the input; when already visible nothing is started.
	 */
	public static boolean animateFadeIn(final View view, boolean isVisible, int animationId, long delay){
		if(!isVisible){
			Context context = view.getContext();
			final Animation animation = AnimationUtils.loadAnimation(context, animationId);
			postFadeInAnimation(view, delay, animation);
		}
		return true;
	}
	
	public static boolean animateFadeIn(final View view, boolean isVisible, int animationId){
		return animateFadeIn(view, isVisible, animationId, 0L);
	}

	/**
	 * Always returns false; the view becomes GONE only once the animation ends.
	 */
	public static boolean animateFadeOut(final View view, boolean isVisible, int animationId, long delay){
		if(isVisible){
			Context context = view.getContext();
			Animation animation = AnimationUtils.loadAnimation(context, animationId);
			runFadeOutAnimation(view, delay, animation);
		}
		return false;
	}

	public static boolean animateFadeOut(final View view, boolean isVisible, int animationId){
		return animateFadeOut(view, isVisible, animationId, 0L);
	}

	public static void postFadeInAnimation(final View view, long delay, final Animation animation){
		Runnable runnable = new Runnable(){
			@Override public void run(){
				// The animation is started on the next layout pass, so the view
				// has its laid out state when the animation begins
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override public void onGlobalLayout(){
						view.startAnimation(animation);
					    // The older removal method is the only one available before Jelly Bean.
					    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					    }else{
					        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					    }
					}
				});
				// Becoming VISIBLE and requesting layout triggers the layout pass that the
				// listener above waits for.
				view.setVisibility(View.VISIBLE);
				view.requestLayout();
			};
		};
		// A delay of zero or below posts to the next message loop pass instead of waiting.
		if(delay > 0){
			view.postDelayed(runnable, delay);
		}else{
			view.post(runnable);
		}
	}

	private static void runFadeOutAnimation(final View view, long delay, Animation animation){
		// The delay is applied as a start offset here, unlike the fade-in, which posts a delayed
		// runnable.
		animation.setStartOffset(delay);
		animation.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationStart(Animation animation){}
			@Override public void onAnimationRepeat(Animation animation){}
			@Override public void onAnimationEnd(Animation animation){
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}

	public static void animateBounceColor(final View view, int animationId, final int fromColor, final int toColor){
		Context context = view.getContext();
		Animation animation = AnimationUtils.loadAnimation(context, animationId);
		view.startAnimation(animation);
		// Only the bounce animation runs for non-TextViews; the colour tween from fromColor to
		// toColor runs alongside it over 500 ms.
		if(view instanceof TextView){
			ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
			valueAnimator.setDuration(500);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
				@Override public void onAnimationUpdate(ValueAnimator animation){
					((TextView)view).setTextColor(((Integer)animation.getAnimatedValue()).intValue());
				}
			});
			valueAnimator.start();
		}
	}

	/**
	 * Sets a font on all TextViews (including subclasses) of the given view,
	 * as well as all child views if the given view is a ViewGroup recursively
	 * 
	 * fonts must be set up statically 
	 **/
	public static void setCustomFont(View view){
		// A ViewGroup is only recursed into, never styled itself, even if it were also a TextView.
		if(view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)view;
			for(int i=0; i<vg.getChildCount(); i++){
				setCustomFont(vg.getChildAt(i));
			}
		}else if(view instanceof TextView){
			// The typeface is chosen by the view's tag; TextViews with any other tag keep their
			// font.
			if("montserratRegular".equals(view.getTag())){
				((TextView)view).setTypeface(DontDOItApp.montserratRegular);
			}else if("montserratBold".equals(view.getTag())){
				((TextView)view).setTypeface(DontDOItApp.montserratBold);
			}
		}
	}
	
	public static void addClickListeners(View.OnClickListener clickListener, View baseView, int... ids){
		for(int i=0; i<ids.length; i++){
			View v = baseView.findViewById(ids[i]);
			if(v != null){
				v.setOnClickListener(clickListener);
			}else{
				// Missing ids are logged and skipped; the remaining ids still get the listener.
				Log.wtf("ViewUtil", "Can't look up view with id "+ids[i]);
			}
		}
	}

	/* ---------------- methods to handle immediate show/hide of views ---------------- */

	/**
	 * Used to implement custom visibility scheme, return val is visibility
	 * flag per isVisible parameter
	 * */
	public static boolean show(final View view, boolean isVisible){
		// Does nothing when the flag already says visible, so an animation in progress is then
		// kept.
		if(!isVisible){
			view.clearAnimation();
			view.setVisibility(View.VISIBLE);
			view.setAlpha(1f);
		}
		return true;
	}

	/**
	 * Show method that reads visibility flag from view, assigns it to the view
	 * and returns the assigned value
	 **/
	public static boolean show(final View view){
		// Reads the current state from the view, so an invisible view counts as hidden and is
		// shown.
		return show(view, view.getVisibility() == View.VISIBLE);
	}

	/**
	 * Used to implement custom visibility scheme, return val is visibility
	 * flag per isVisible parameter
	 * */
	public static boolean hide(View view, boolean isVisible){
		boolean isNotVisible = false;
		if(isVisible){
			view.clearAnimation();
			view.setVisibility(View.GONE);
			// Alpha is reset so a later show does not inherit the faded value.
			view.setAlpha(1f);
		}
		return isNotVisible;
	}

	/**
	 * Hide method that reads visibility flag from view, assigns it to the view
	 * and returns the assigned value
	 **/
	public static boolean hide(final View view){
		return hide(view, view.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Sets tied keyboard visibility given via boolean true = visible
	 */
	public static void setImeVisibility(Context ctxt, boolean visible, View editText){
		// Nothing happens when the input method service is unavailable. Hiding uses the view's
		// window token, so the view must be attached for it to apply.
		if(visible){
			InputMethodManager imm = (InputMethodManager)ctxt.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null){
				imm.showSoftInput(editText, 0);
			}
		}else{
			InputMethodManager imm = (InputMethodManager)ctxt.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null){
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}

}
