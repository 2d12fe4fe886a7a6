package com.evrinor.videa.module.core.components.actions;

/**
 * Interface that can be implemented by applications to visit and transform the ActionVisitor
 * instances that will be responsible for executing the actions.
 */

public interface ActionVisitorProvider
{
    /**
     * Should wrap the visitor provided to it in order to either return the raw visitor or a wrapped version
     * that performs additional custom functionality.
     *
     * @param visitor The visitor currently responsible for executing actions.
     * @return The raw visitor (if no customization is desired) or a wrapped visitor that can perform
     * any custom functionality before passing the action on
     */

    public ActionVisitor transform( final ActionVisitor visitor );
}
