/*
 * A NestedScrollView that sets itself as its own single scroll-change listener and forwards each
 * change to every listener added through addListener. The public setter is overridden to throw, so
 * the registration made through super in the constructor stays in place.
 */
package com.evrinor.ui.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;

import java.util.HashSet;
import java.util.Set;

public class ListeningNestedScrollView extends NestedScrollView implements NestedScrollView.OnScrollChangeListener {

    //Constructors

    public ListeningNestedScrollView(Context context) {
        // The self-registration must follow the super constructor. Without it, onScrollChange is
        // never called and no listener hears about scrolling.
        super(context);

        //ensure scroll listener is registered
        this.registerSelfListener();
    }


    //Class Members

    private final Set<NestedScrollView.OnScrollChangeListener> scrollListeners = new HashSet<>();

    //Property Accessor Methods

    private void registerSelfListener() {

        //register self as a listener
        super.setOnScrollChangeListener(this);
    }

    /**
     * Every call throws, including one with null, so nothing can replace or clear the forwarding
     * listener.
     */
    @Override
    public final void setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener listener) {
        throw new RuntimeException("Do not call setOnScrollChangeListener; use addOnScrollChangeListener");
    }

    /**
     * Adding a listener that is already present has no effect.
     */
    public void addListener(NestedScrollView.OnScrollChangeListener listener) {
        this.scrollListeners.add(listener);
    }

    public boolean removeListener(NestedScrollView.OnScrollChangeListener listener) {
        return this.scrollListeners.remove(listener);
    }

    //General Methods

    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The source view and the offsets are passed through unchanged, and listeners are called
        // in no set order.
        for (NestedScrollView.OnScrollChangeListener l : scrollListeners) {
            l.onScrollChange(nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

}
