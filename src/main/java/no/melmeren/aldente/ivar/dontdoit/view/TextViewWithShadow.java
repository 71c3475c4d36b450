/*
 * Text view whose drop shadow comes from its own styleable attributes, applied once at
 * construction; getDimension converts the radius and offsets to pixels.
 */
package no.melmeren.aldente.ivar.dontdoit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import no.melmeren.aldente.ivar.dontdoit.R;

public class TextViewWithShadow extends TextView {

	public TextViewWithShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithShadow);
		float radius = attributes.getDimension(R.styleable.TextViewWithShadow_shadowRadius, 0);
		float dx = attributes.getDimension(R.styleable.TextViewWithShadow_shadowDx, 0);
		float dy = attributes.getDimension(R.styleable.TextViewWithShadow_shadowDy, 0);
		int color = attributes.getColor(R.styleable.TextViewWithShadow_shadowColor, 0);
		// A shadow is set only for a non-zero colour; an absent or zero colour clears any shadow
		// the base TextView set from its own attributes.
		if (color != 0) {
			setShadowLayer(radius, dx, dy, color);
		} else {
			getPaint().clearShadowLayer();
		}
		// Returns the TypedArray for reuse; it must not be read after this.
		attributes.recycle();
	}
}
