/*
 * Chooses which component factory builds an item. The config holds a required "default" factory
 * and an optional "choices" array of condition/value pairs, and each pair is parsed into a
 * SelectorOption that joins a parsed conditional expression with a JsonComponentFactory. create
 * runs every choice's condition through UiThread.runAllAndWait and builds with the lowest-index
 * match. It falls back to the default when nothing matches or the wait is interrupted. A condition
 * that fails to evaluate counts as no match.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.holder.PairHolder;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource.ComponentFactory;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource.ConfigurableFactory;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SelectorContainer extends JsonBackedConfig<JsonObject> implements ConfigurableFactory
{
    /**
     * Built with the condition "true", but create never evaluates it and only calls create on it.
     */
    private final SelectorOption defaultOption;
    /**
     * Choices are kept in config order, and the index is the priority, so index 0 wins over every
     * later match.
     */
    private final List<SelectorOption> choices;

    public SelectorContainer(final JsonObject config) throws InvalidConfigurationException
    {
        super(config);

        try
        {
            // getAsJsonObject casts the value, so a "default" that is not an object throws here
            // and is rethrown as InvalidConfigurationException.
            final JsonObject defaultConfig = config.getAsJsonObject("default");
            this.defaultOption = new SelectorOption("true", defaultConfig);

            final JsonArray arrayList = JsonUtils.getArray(config, "choices");
            // An absent or empty "choices" array gives an empty list, and create then always uses
            // the default.
            if(arrayList != null && arrayList.size() > 0)
            {
                this.choices = new ArrayList<>(arrayList.size());
                for(final JsonElement choiceElement : arrayList)
                {
                    final JsonObject choiceObject = choiceElement.getAsJsonObject();

                    // Each choice needs a string "condition" and an object "value". A missing
                    // condition makes get return null and getAsString throw, and any such
                    // RuntimeException becomes InvalidConfigurationException.
                    this.choices.add(new SelectorOption(choiceObject.get("condition").getAsString(), choiceObject.getAsJsonObject("value")));
                }
            }
            else
            {
                this.choices = Collections.emptyList();
            }
        }
        catch(final RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    public final BaseComponent create(final BaseComponent parent, final Bindable bindable) throws InvalidConfigurationException
    {
        final BaseComponent component;

        if(choices.isEmpty())
        {
            component = defaultOption.create(parent, bindable);
        }
        else
        {
            // Holds the lowest index of a matching choice and that choice, so that the first
            // matching choice in list order wins. A null second value means nothing matched.
            final PairHolder<Integer, SelectorOption> best = new PairHolder<>(Integer.MAX_VALUE, null);

            // Creates one task per choice, each capturing its own index as rank, because the loop
            // variable itself cannot be captured by the anonymous class.
            final Runnable[] evaluations = new Runnable[choices.size()];
            for(int i = 0; i < choices.size(); i++)
            {
                final SelectorOption option = choices.get(i);
                final int rank = i;
                evaluations[i] = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if(option.matches(parent, bindable))
                            {
                                synchronized(best)
                                {
                                    // The lock matters because tasks may finish in any order. For
                                    // example, if choices 2 and 0 both match, rank 0 replaces 2
                                    // when it comes second, and 2 is rejected when it comes second
                                    // because 2 is not below 0.
                                    if(rank < best.requireFirst())
                                    {
                                        best.first = rank;
                                        best.second = option;
                                    }
                                }
                            }
                        }
                        catch(final InterruptedException e)
                        {
                            // An interrupted evaluation counts as no match for that choice only,
                            // and the remaining choices still decide the result.
                            Logger.warn(tag, "Interrupted while evaluating selector option: " + option, e);
                        }
                    }
                };
            }

            boolean interrupted = false;
            try
            {
                // If the wait is interrupted, the interrupt status is kept and the default is used,
                // since earlier choices may not have finished.
                UiThread.runAllAndWait(evaluations);
            }
            catch(final InterruptedException e)
            {
                Logger.warn(tag, "Interrupted while waiting for valuations of selector options", e);
                // Restores the interrupt flag so that callers further up can still see the
                // interruption after the default is used.
                Thread.currentThread().interrupt();
                interrupted = true;
            }


            final SelectorOption choice;
            // Read under the same lock the tasks wrote under, so results set on other threads are
            // visible here.
            synchronized(best)
            {
                choice = interrupted ? null : best.second;
            }

            if(choice != null)
            {
                // We have the option of drawing from the list of entries
                component = choice.create(parent, bindable);
            }
            else
            {
                // Use the default catch-all
                component = defaultOption.create(parent, bindable);
            }
        }

        return component;
    }

    @Override
    public final JsonObject getConfig()
    {
        return getElement();
    }

    /**
     * Pairs one parsed condition with the factory that builds components when that condition
     * holds.
     */
    private static final class SelectorOption implements ComponentFactory
    {
        private static final String logTag = Logger.getTag(SelectorOption.class);
        private final ConditionalExpression condition;
        private final ComponentFactory binding;

        private SelectorOption(final String condition, final JsonObject value) throws InvalidConfigurationException
        {
            super();

            try
            {
                // The expression is parsed once, at configuration time. A parse error becomes
                // InvalidConfigurationException, so one bad condition rejects the whole selector
                // config.
                this.condition = ConditionalExpression.parse(condition);
            }
            catch(final ConditionalBindingParserException e)
            {
                throw new InvalidConfigurationException(e);
            }

            this.binding = new JsonComponentFactory(value);
        }

        @Override
        public final BaseComponent create(final BaseComponent parent, final Bindable bindable) throws InvalidConfigurationException
        {
            return binding.create(parent, bindable);
        }

        public final boolean matches(final BaseComponent component, final Bindable bindable) throws InterruptedException
        {
            boolean match;

            try
            {
                // Evaluation errors are logged and treated as false, so a broken condition never
                // selects its option. InterruptedException is not caught here and passes through
                // to the evaluation task.
                match = condition.evaluate(component, bindable);
            }
            catch(final ConditionalBindingParserException e)
            {
                Logger.error(logTag, "Failed to evaluate conditional binding for selector option: " + e.getMessage());
                match = false;
            }

            return match;
        }

        @Override
        public final String toString()
        {
        // Appends the expression text to the default Object string.
        return super.toString() +
               "; Binding: " + condition.getExpression();
        }
    }
}
