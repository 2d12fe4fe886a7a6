/*
 * Defines the callback that receives state-change events, the kinds of state an event can concern,
 * and a per-kind boolean mask. A mask is a boolean array indexed by each kind's ordinal. StateMask
 * builds such an array by starting all-false, or all-true when negated, and then flipping the
 * kinds passed to include. isActiveIn reads one kind's slot and treats a null mask as covering
 * every kind. StateChangeManager stores these arrays with each binding so it can later find which
 * per-kind listener sets to leave.
 */
package com.evrinor.videa.module.core.components.statechange;

public interface StateChangeListener
{
    //=================================================================================================================
    // State Change Implementation
    //=================================================================================================================

        enum StateType
        {
            AUTHENTICATION,
            SESSION,
            SYSTEM,
            USER_PROFILE,
            OFFLINE_PROVIDER_DOWNLOAD,
            OFFLINE_CMS,
            OFFLINE_CMS_DOWNLOAD,
            OFFLINE_TABLE,
            UID_TABLE,
            BOOLEAN_TABLE,
            WATCH_HISTORY,
            FAVOURITES;

            //=========================================================================================================
            // State Mask
            //=========================================================================================================

                private static final int COUNT = values().length;

                /**
                 * A null mask counts as active for every kind. A non-null array must have at least
                 * COUNT slots, or reading this ordinal throws ArrayIndexOutOfBoundsException.
                 */
                public boolean isActiveIn(boolean[] mask)
                {
                    return (mask == null || mask[this.ordinal()]);
                }

                /**
                 * Builds the per-kind flags that a binding is stored with; the flags array is
                 * allocated once and changed in place.
                 */
                public static class StateMask
                {
                    private final boolean[] flags = new boolean[COUNT];
                    private final boolean negated;

                    //=================================================================================================
                    // Construction
                    //=================================================================================================

                        public StateMask(boolean negate)
                        {
                            // A negated mask starts with every flag true so that include can clear
                            // flags, e.g. new StateMask(true).include(SYSTEM) leaves all kinds set
                            // except SYSTEM.
                            negated = negate;

                            if (negate)
                            {
                                for (int i = 0; i < flags.length; i++)
                                {
                                    flags[i] = true;
                                }
                            }
                        }

                        public StateMask()
                        {
                            this(false);
                        }

                    //=================================================================================================
                    // Utility
                    //=================================================================================================

                        public StateMask include(StateType state)
                        {
                            // Writes !negated, so including the same kind twice has no further
                            // effect; returning this allows chained include calls.
                            flags[state.ordinal()] = !negated;
                            return this;
                        }

                        public boolean[] getFlags()
                        {
                            // Returns the live array, not a copy, so later include calls or writes
                            // by the caller change what any holder of the array sees.
                            return flags;
                        }

                        public int countSet()
                        {
                            // Counts true slots; an untouched plain mask gives 0 and an untouched
                            // negated mask gives COUNT.
                            int count = 0;
                            for (boolean flag : flags)
                            {
                                if (flag)
                                {
                                    ++count;
                                }
                            }

                            return count;
                        }
                }
        }

    //=================================================================================================================
    // Communications
    //=================================================================================================================

        void onStateChanged(StateType stateChanged, Object[] metadata);
}
