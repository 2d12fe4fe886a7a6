/*
 * A HorizontalScrollView that passes every scroll offset change, with the new and old positions,
 * to a set of registered listeners after the base class has handled it.
 */
package com.evrinor.ui.views;

import android.content.Context;
import android.widget.HorizontalScrollView;

import java.util.HashSet;
import java.util.Set;

public class ListeningHorizontalScrollView extends HorizontalScrollView {

    //Constructors

    public ListeningHorizontalScrollView(Context context) {
        super(context);
    }

    //Class Members

    /**
     * Interface for listening to this view's scroll events.
     */
    public interface ScrollListener {
        void onScrolled(HorizontalScrollView view, int x, int y, int oldX, int oldY);
    }

    /**
     * Because this is a HashSet, adding a listener twice registers it once, and listeners are
     * called in no set order.
     */
    private final Set<ScrollListener> listeners = new HashSet<>();

    //General Methods

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        // HashSet iteration is fail-fast, so a listener that adds or removes listeners during this
        // loop causes a ConcurrentModificationException.
        for (ScrollListener listener : this.listeners) {

            //notify each attached listener
            listener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    public void addListener(ScrollListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns true only if the listener was registered.
     */
    public boolean removeListener(ScrollListener listener) {
        return this.listeners.remove(listener);
    }

}
