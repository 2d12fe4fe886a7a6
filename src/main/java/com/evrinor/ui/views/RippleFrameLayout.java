package com.evrinor.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * This class is used as a replacement for standard {@link FrameLayout}s that wish to provide a
 * ripple touch effect in Lollipop+ versions and handle the touch events appropriately otherwise.
 * <p/>
 * Simply replace the implementation of your base FrameLayout with this one.
 */
public class RippleFrameLayout extends FrameLayout {

    //Constructors

    public RippleFrameLayout(Context context) {
        super(context);
        // attrs is null here, so the XML color branch is skipped and the drawable keeps its own
        // color.
        setupRipple(null);
    }

    public RippleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRipple(attrs);
    }

    //Class Members

    private final boolean rippleEnabled = Build.VERSION.SDK_INT >= 21;

    /**
     * This stays null below API 21, and every use checks for null first.
     */
    private RippleDrawable ripple;

    //Property Accessor Methods

    /**
     * Provides the rectangles in which touch events do not trigger the ripple.
     *
     * @return The rectangles to prevent touch events from triggering the ripple.
     */
    protected final Rect[] getInvalidRects() {
        // This always returns an empty array, so isPointAllowed always returns true and every
        // ACTION_DOWN starts the ripple. It is final, so subclasses cannot change it.
        return new Rect[0];
    }

    //General Methods

    @TargetApi(21)
    private void setupRipple(AttributeSet attrs) {

        // RippleDrawable, setHotspot and the themed getDrawable overload exist only from API 21,
        // hence the runtime check behind @TargetApi.
        if (this.rippleEnabled) {

            //retrieve ripple resource
            this.ripple = (RippleDrawable) this.getResources().getDrawable(R.drawable.ripple, this.getContext().getTheme());

            //retrieve attributes
            if (attrs != null) {

                //retrieve attributes from xml
                TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, R.styleable.RippleFrameLayout, 0, 0);
                if (attributes != null) {

                    //apply ripple color resource
                    if (attributes.hasValue(R.styleable.RippleFrameLayout_foregroundRippleColor) && (this.ripple != null)) {

                        //duplicate ripple and set color
                        this.ripple = (RippleDrawable) this.ripple.getConstantState().newDrawable();
                        if (this.ripple != null) {

                            //build new color given attribute (override single color only)
                            int rippleColor = attributes.getInt(R.styleable.RippleFrameLayout_foregroundRippleColor, Color.TRANSPARENT);
                            // A single empty state set matches every state, so this one color
                            // applies whether pressed or not. The value is read with getInt, and
                            // Color.TRANSPARENT is the fallback.
                            this.ripple.setColor(new ColorStateList(new int[][]{new int[0]}, new int[]{rippleColor}));
                        }
                    }
                }

                //recycle typed array appropriately
                if (attributes != null) {
                    attributes.recycle();
                }
            }

            // Below API 21 no foreground is set.
            this.setForeground(this.ripple);
        }
        // This clears the will-not-draw flag, so the view runs its own drawing even without a
        // background.
        this.setWillNotDraw(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        //emulate ripple
        this.handleRippleTouch(ev);

        // The ripple is updated before dispatch, whether or not a child goes on to consume the
        // event.
        return super.dispatchTouchEvent(ev);
    }

    @TargetApi(21)
    private void handleRippleTouch(MotionEvent ev) {

        //check for ripple support
        if (this.rippleEnabled && (this.ripple != null)) {

            //handle ripple touch events
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                //apply valid touch events
                if (this.isPointAllowed((int) ev.getX(), (int) ev.getY())) {

                    //allow ripple touch
                    this.ripple.setHotspot(ev.getX(), ev.getY());
                    // Restarting visibility before entering the pressed state starts each
                    // touch-down ripple fresh from the new hotspot.
                    this.ripple.setVisible(true, true);
                    this.ripple.setState(new int[]{
                            android.R.attr.state_pressed,
                            android.R.attr.state_enabled
                    });
                }
            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {

                //reset ripple touch
                this.ripple.setState(new int[0]);
            }
        }
    }

    /**
     * Coordinates are local to this view and truncated to int. A point inside any listed rectangle
     * blocks the ripple.
     */
    private boolean isPointAllowed(int x, int y) {

        boolean allowed = true;

        for (Rect r : this.getInvalidRects()) {

            if (r.contains(x, y)) {

                allowed = false;
                break;
            }
        }

        return allowed;
    }

    /**
     * Calling this method will force the ripple to end regardless of touch state.
     */
    public final void resetRipple() {
        // Clearing the state set ends the pressed state, as on ACTION_UP or ACTION_CANCEL. Below
        // API 21 this does nothing.
        if (this.rippleEnabled && (this.ripple != null)) {

            //reset ripple touch
            this.ripple.setState(new int[0]);
        }
    }

}
