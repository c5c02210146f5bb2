package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class ViewSizeUtils {

    private ViewSizeUtils() {
    }

    /**
     * The height a view takes in its parent: its own height and its vertical margins, or 0 when
     * it is gone.
     */
    public static int getFullHeight(View view) {
        if (view == null || view.getVisibility() == View.GONE) {
            return 0;
        }
        int height = view.getHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            height += margins.topMargin + margins.bottomMargin;
        }
        return height;
    }

    /**
     * Gives the view a fixed height, in pixels, or one of the layout params' sizes such as
     * WRAP_CONTENT.
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * The height the view asks for its content at its present width; 0 before it has been laid
     * out.
     */
    public static int getContentHeight(View view) {
        int width = view.getWidth();
        if (width == 0) {
            return 0;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * An animator that takes the view from its present height to the given one, in pixels.
     */
    public static Animator heightAnimator(View view, int height) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height);
        animator.addUpdateListener(animation -> setHeight(view, (int) animation.getAnimatedValue()));
        return animator;
    }
}
