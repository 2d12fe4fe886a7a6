/*
 * Evaluates condition strings with ConditionalExpression.parse and evaluate against one fixed JSON
 * model, passing null as the first argument. Config simple.json is initialized before each test.
 * The tests cover each comparison and logical operator, precedence and grouping with parentheses,
 * and malformed input reported as ConditionalBindingParserException.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Conditions as components' visible, active and condition keys hold them, against a model. */
@RunWith(RobolectricTestRunner.class)
public class ConditionalExpressionTest
{
    /**
     * count is a number but price is the string "2.50"; tags gives an indexed path and sign a lone
     * minus to compare.
     */
    private final BindableJson model = new BindableJson(new JsonParser().parse(
        "{\"count\": 3, \"price\": \"2.50\", \"kind\": \"movie\", \"free\": true, \"tags\": [\"new\", \"hd\"], \"sign\": \"-\"}").getAsJsonObject());

    @Before
    public void setUp()
    {
        ConfigTestSupport.initialize("/config/simple.json");
    }

    private boolean evaluate(final String expression) throws ConditionalBindingParserException
    {
        return ConditionalExpression.parse(expression).evaluate(null, this.model);
    }

    @Test
    public void eachOperatorComparesBoundValuesAndLiterals() throws ConditionalBindingParserException
    {
        // The results follow this order. price is the string "2.50", yet >= 2.5 gives T and >=
        // 2.51 gives F, so it is compared as a number. == 'movie' gives T but == Movie gives F.
        final String[] expressions = {
            "{model.count} == 3", "{model.kind} == 'movie'", "{model.kind} == Movie",
            "{model.count} != 3", "{model.kind} != \"series\"",
            "{model.count} > 2", "{model.count} > 3", "{model.price} >= 2.5", "{model.price} >= 2.51",
            "{model.count} < 10", "{model.count} < 3", "{model.count} <= 3", "{model.count} <= 2.9",
            "!{model.free}", "{model.free} && {model.tags[1]} == hd", "{model.free} && {model.count} == 4",
            "{model.count} == 4 || {model.free}", "{model.count} == 4 || !{model.free}",
            "{model.sign} == '-'",
        };
        final StringBuilder results = new StringBuilder();
        for(final String expression : expressions)
        {
            results.append(evaluate(expression) ? 'T' : 'F');
        }
        // Groups are ==, !=, > and >=, < and <=, ! and &&, ||, then the quoted minus.
        assertEquals("TTF" + "FT" + "TFTF" + "TFTF" + "FTF" + "TF" + "T", results.toString());
    }

    @Test
    public void andBindsTighterThanOrAndParenthesesGroup() throws ConditionalBindingParserException
    {
        // true || (false && false)
        assertEquals(true, evaluate("{model.free} || {model.count} == 4 && {model.kind} == x"));
        // (true || false) && false
        assertEquals(false, evaluate("({model.free} || {model.count} == 4) && {model.kind} == x"));
        // Inside the parentheses 3 > 5 is false and kind == series is false, so the OR is false
        // and the negation gives true.
        assertEquals(true, evaluate("!({model.count} > 5 || ({model.kind} == series))"));
    }

    @Test
    public void malformedExpressionsAreReportedAsParserExceptions()
    {
        // In order: a stray closing parenthesis, an unclosed parenthesis, an empty token, an
        // unclosed brace, a missing right operand, and a leading operator.
        for(final String expression : new String[] {"{model.count} == 3)", "({model.count} == 3", "{}", "{model.count", "{model.count} ==", "&& {model.free}"})
        {
            try
            {
                evaluate(expression);
                fail("No exception for " + expression);
            }
            catch(ConditionalBindingParserException expected)
            {
                // reported as the parser's exception
            }
        }
    }
}
