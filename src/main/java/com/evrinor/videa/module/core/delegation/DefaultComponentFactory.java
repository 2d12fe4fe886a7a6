/*
 * Turns type strings and JSON configuration into UI objects: components and stack containers,
 * layouts, and selector containers. Each create method switches on the exact, case-sensitive type
 * string, builds the matching class, and throws InvalidConfigurationException for an unknown type.
 * The three static sets report the accepted strings through componentTypes, getSupportedTypes and
 * getContainerTypes. Components and selectors get one onUpdate call before they are returned,
 * while layouts are returned as constructed. The class keeps no per-instance state, so every
 * instance behaves the same.
 */
package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.AlphabeticalGridContainer;
import com.evrinor.videa.module.core.components.containers.CarouselContainer;
import com.evrinor.videa.module.core.components.containers.StackContainer;
import com.evrinor.videa.module.core.components.containers.TabContainer;
import com.evrinor.videa.module.core.components.containers.layouts.BaseContainer;
import com.evrinor.videa.module.core.components.containers.layouts.FrameContainer;
import com.evrinor.videa.module.core.components.containers.layouts.GridContainer;
import com.evrinor.videa.module.core.components.containers.layouts.LinearContainer;
import com.evrinor.videa.module.core.components.containers.selector.AbstractSelector;
import com.evrinor.videa.module.core.components.containers.selector.CollectionSelector;
import com.evrinor.videa.module.core.components.containers.selector.SpinnerContainer;
import com.evrinor.videa.module.core.components.widgets.BlankComponent;
import com.evrinor.videa.module.core.components.widgets.ColorableProgressBarComponent;
import com.evrinor.videa.module.core.components.widgets.IconLabelComponent;
import com.evrinor.videa.module.core.components.widgets.ImageComponent;
import com.evrinor.videa.module.core.components.widgets.LabelComponent;
import com.evrinor.videa.module.core.components.widgets.MasterDetailComponent;
import com.evrinor.videa.module.core.components.widgets.SwipeComponent;
import com.evrinor.videa.module.core.components.widgets.TextFieldComponent;
import com.evrinor.videa.module.core.components.widgets.WebViewComponent;
import com.evrinor.videa.module.core.components.widgets.ProgressComponent.DefaultProgressComponent;
import com.evrinor.videa.module.core.components.widgets.toggle.CheckBoxComponent;
import com.evrinor.videa.module.core.components.widgets.toggle.ToggleComponent;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A default component and container factory that will be used in usual Videa operation.
 */
final class DefaultComponentFactory implements ContainerFactory, ComponentFactory, LayoutGenerator
{
    /**
     * Type strings accepted by createComponent; the static block adds one entry per case label
     * there, so a new case needs a matching add here.
     */
    private static final Set<String> componentTypes = new HashSet<>();
    /**
     * Layout names reported by getSupportedTypes; it includes AlphabeticalSortedGrid, which
     * createLayout answers with an exception rather than a layout.
     */
    private static final Set<String> layoutTypes = new HashSet<>();
    /**
     * Selector names accepted by createContainer; Dropdown is the only one.
     */
    private static final Set<String> containerTypes = new HashSet<>();
    
    /**
     * Fills all three sets once when the class loads, before any instance can return them.
     */
    static
    {
        componentTypes.add("Container");
        componentTypes.add("DataView");
        componentTypes.add("TabView");
        componentTypes.add("Carousel");
        componentTypes.add("MasterDetailView");
        componentTypes.add("CollectionsView");
        componentTypes.add("Space");
        componentTypes.add("Label");
        componentTypes.add("TextField");
        componentTypes.add("Image");
        componentTypes.add("Spinner");
        componentTypes.add("Toggle");
        componentTypes.add("CheckBox");
        componentTypes.add("ProgressBar");
        componentTypes.add("ProgressBarNative");
        componentTypes.add("Tab");
        componentTypes.add("WebView");
        componentTypes.add("Swipe");
        
        layoutTypes.add("Linear");
        layoutTypes.add("Relative");
        layoutTypes.add("Grid");
        layoutTypes.add("AlphabeticalSortedGrid");
        
        containerTypes.add("Dropdown");
    }
    
    DefaultComponentFactory()
    {
        super();
    }
    
    /**
     * Builds a StackContainer directly, skipping the type switch, and runs onUpdate once just as
     * createComponent does for its results.
     */
    public static StackContainer createStackContainer(final JsonObject config, final BaseComponent parent) throws InvalidConfigurationException
    {
        final StackContainer result = new StackContainer(config, parent);
        
        result.onUpdate();
        
        return(result);
    }
    
    @Override
    public final BaseComponent createComponent(final String type, final JsonObject config, final BaseComponent parent) throws InvalidConfigurationException
    {
        final BaseComponent result;
        // Matching is exact and case-sensitive, so "label" falls to the default branch and throws;
        // a null type makes the switch throw NullPointerException, which is not wrapped here.
        switch(type)
        {
            // Container and DataView share one branch: when
            // AlphabeticalGridContainer.isAlphabeticalSortedGrid accepts the config an
            // AlphabeticalGridContainer is built, otherwise a StackContainer.
            case "Container":
            case "DataView":
            { if(AlphabeticalGridContainer.isAlphabeticalSortedGrid(config)) {result = new AlphabeticalGridContainer(config, parent);}
                else {result = new StackContainer(config, parent);} break; }
            case "TabView":  { result = new TabContainer(config, parent); break; }
            case "Carousel": { result = new CarouselContainer(config, parent); break; }
            case "MasterDetailView": { result = new MasterDetailComponent(config, parent); break; }
            case "CollectionsView": { result = new CollectionSelector(config, parent); break; }
            case "Space":    { result = new BlankComponent(config, parent); break; }
            case "Label":    { result = new LabelComponent(config, parent); break; }
            case "TextField":{ result = new TextFieldComponent(config, parent); break; }
            case "Image":    { result = new ImageComponent(config, parent); break; }
            // Spinner maps to a progress-bar component; the Dropdown selector is built by
            // createContainer instead.
            case "Spinner":  { result = new ColorableProgressBarComponent(config, parent); break; }
            case "Toggle":   { result = new ToggleComponent(config, parent); break; }
            case "CheckBox": { result = new CheckBoxComponent(config, parent); break; }
            // ProgressBar and ProgressBarNative both produce a DefaultProgressComponent from the
            // same config.
            case "ProgressBar": { result = new DefaultProgressComponent(config, parent); break; }
            case "ProgressBarNative": { result = new DefaultProgressComponent(config, parent); break; }
            case "Tab": { result = new IconLabelComponent(config, parent); break; }
            case "WebView": { result = new WebViewComponent(config, parent); break; }
            case "Swipe": { result = new SwipeComponent(config, parent); break; }
            default: throw new InvalidConfigurationException("Could not determine how to handle type: " + type);
        }
    
        // Runs once on every freshly built component before it reaches the caller.
        result.onUpdate();
        
        return(result);
    }
    
    @Override
    public final Set<String> componentTypes()
    {
        // Returns the shared static set itself, so any change a caller makes to it is seen by
        // every instance.
        return(componentTypes);
    }
    
    @Override
    public final BaseContainer createLayout(final String type, final JsonObject config) throws InvalidConfigurationException
    {
        final BaseContainer result;
        try
        {
            final String layoutType = type;
            // Gson returns null when the layout member is absent and throws ClassCastException
            // when it is not an object; a null config throws NullPointerException here, and both
            // land in the catch below.
            final JsonObject layoutData = config.getAsJsonObject("layout");
        
            switch(layoutType)
            {
                case "Linear": { result = new LinearContainer(layoutData); break; }
                case "Relative": { result = new FrameContainer(layoutData); break; }
                case "Grid": { result = new GridContainer(layoutData); break; }
                // Rejected with an IllegalStateException, which the catch below turns into
                // InvalidConfigurationException; such grids are built through createComponent.
                case "AlphabeticalSortedGrid": { throw new IllegalStateException("AlphabeticalSortedGrid is generated by a container, not a layout."); }
                default: throw new InvalidConfigurationException("Could not determine layout type: " + config.toString());
            }
        }
        catch(final RuntimeException re)
        {
            // Converts runtime failures, such as a null type or the IllegalStateException above,
            // into the InvalidConfigurationException the method declares, keeping the original as
            // the cause.
            throw new InvalidConfigurationException("Could not determine layout type", re);
        }
        
        // Layouts are returned without an onUpdate call, unlike the results of the other create
        // methods.
        return(result);
    }
    
    @Override
    public final Set<String> getSupportedTypes()
    {
        return(layoutTypes);
    }
    
    @Override
    public final AbstractSelector createContainer(final String type, final JsonObject config, final BaseComponent parent) throws InvalidConfigurationException
    {
        final AbstractSelector result;
        try
        {
            final String selectorType = type;
        
            switch(selectorType)
            {
                // Dropdown is the only selector and becomes a SpinnerContainer.
                case "Dropdown": { result = new SpinnerContainer(config, parent); break; }
                default: throw new InvalidConfigurationException("Could not determine selector type: " + config.toString());
            }
        }
        catch(final RuntimeException re)
        {
            // Wraps runtime failures, for example the NullPointerException from a null type,
            // keeping them as the cause.
            throw new InvalidConfigurationException("Could not determine layout type", re);
        }
        
        // Sits after the try block, so onUpdate runs only on a selector that was built without
        // error.
        result.onUpdate();
        
        return(result);
    }
    
    @Override
    public final Set<String> getContainerTypes()
    {
        // Returns the shared static selector set itself, not a copy.
        return(containerTypes);
    }
}
