/*
 * Passes every action visit straight through to a wrapped ActionVisitor, so a subclass overrides
 * only the action types it wants to handle differently and inherits delegation for the rest. Each
 * visit hands on the same context, source component, action and callback unchanged, so whether and
 * when the callback fires is up to the delegate. ChallengeAction is the one case routed to the
 * delegate's handleChallenge rather than its visit overload.
 */
package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.videa.module.core.components.BaseComponent;

public abstract class ForwardingActionVisitor extends ActionVisitor
{
    /**
     * Used by every visit; it is never checked for null, so a null delegate fails with a
     * NullPointerException only at the first visit.
     */
    private final ActionVisitor delegate;

    protected ForwardingActionVisitor(ActionVisitor pDelegate, boolean pSkipDisabledActions)
    {
        // The skip flag goes to the superclass for this wrapper alone; the delegate keeps whatever
        // setting it was built with.
        super(pSkipDisabledActions);

        this.delegate = pDelegate;
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, NavigationAction pAction, ValueCallback<Boolean> pCallback)
    {
        // Calling the delegate's protected visit compiles because this class is in the same
        // package as ActionVisitor.
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, EventAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, AuthenticationAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, PlaybackAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, UidStorageAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, FavouriteAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, OfflineStoreAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, BooleanStoreAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, ChallengeAction pAction, ValueCallback<Boolean> pCallback)
    {
        // Unlike the other overloads, this calls handleChallenge on the delegate rather than
        // visit.
        this.delegate.handleChallenge(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, LinkAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }

    @Override
    protected void visit(Context pContext, BaseComponent pSource, NoOpAction pAction, ValueCallback<Boolean> pCallback)
    {
        this.delegate.visit(pContext, pSource, pAction, pCallback);
    }
}
