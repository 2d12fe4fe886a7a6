/*
 * Parses a condition string once, at construction, into a tree of ExpressionNodes, and evaluates
 * that tree against a component and a Bindable on demand. The scan runs left to right: operator
 * symbols are matched from a prefix index, parentheses mark groups, and braced text or other runs
 * of text become ModelBindingNode leaves. Operators wait on one stack and operands on another. A
 * lower precedence number binds tighter, so stacked tighter operators are applied before a new one
 * is pushed, and the rest are applied at the end. Each operator node then pulls values or booleans
 * from its children.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import android.text.TextUtils;

import com.evrinor.trie.PrefixIndex;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

@SuppressWarnings("JavaDoc")
final class ParsedConditionalExpression extends ConditionalExpression
{
    private static final Map<String, OperatorNode> OPERATORS = new HashMap<>();
    /**
     * Matched against the front of the unread input, and the matched symbol's length is then cut
     * off. Both ">" and ">=" are registered, as are "!" and "!=". Reading ">=" or "!=" as one
     * operator therefore depends on find returning the longer symbol.
     */
    private static final PrefixIndex<OperatorNode> OPERATOR_TRIE = new PrefixIndex<>();

    static
    {
        OPERATORS.put("&&", AndOperator.INSTANCE);
        OPERATOR_TRIE.add("&&", AndOperator.INSTANCE);
        OPERATORS.put("==", EqualsOperator.INSTANCE);
        OPERATOR_TRIE.add("==", EqualsOperator.INSTANCE);
        OPERATORS.put(">", GreaterThanOperator.INSTANCE);
        OPERATOR_TRIE.add(">", GreaterThanOperator.INSTANCE);
        OPERATORS.put(">=", GreaterOrEqualOperator.INSTANCE);
        OPERATOR_TRIE.add(">=", GreaterOrEqualOperator.INSTANCE);
        OPERATORS.put("<", LessThanOperator.INSTANCE);
        OPERATOR_TRIE.add("<", LessThanOperator.INSTANCE);
        OPERATORS.put("<=", LessOrEqualOperator.INSTANCE);
        OPERATOR_TRIE.add("<=", LessOrEqualOperator.INSTANCE);
        OPERATORS.put("!", NotOperator.INSTANCE);
        OPERATOR_TRIE.add("!", NotOperator.INSTANCE);
        OPERATORS.put("!=", NotEqualsOperator.INSTANCE);
        OPERATOR_TRIE.add("!=", NotEqualsOperator.INSTANCE);
        OPERATORS.put("||", OrOperator.INSTANCE);
        OPERATOR_TRIE.add("||", OrOperator.INSTANCE);
    }

    private final ExpressionNode root;

    ParsedConditionalExpression(final String pInput) throws ConditionalBindingParserException
    {
        super(pInput);

        try
        {
            this.root = buildTree(pInput);
        }
        catch (final EmptyStackException e)
        {
            // An operator or an unclosed '(' without its operands
            throw new ConditionalBindingParserException("Missing operand in: " + pInput);
        }
    }

    @Override
    public final boolean evaluate(final BaseComponent pContext, final Bindable pBindable) throws ConditionalBindingParserException
    {
        // A fresh DataBinder is built for each call, and the tree holds only final fields, so one
        // parsed tree can be evaluated against many contexts.
        return root.evaluate(new DataBinder.Builder().withComponent(pContext)
                .withContext(pBindable)
                .withSingleToken(true)
                .build());
    }

    /**
     * Example "{a} > 1 && !{b}": a and 1 sit around >. When && arrives, > (2) binds tighter than
     * && (4) and is applied, giving a>1. NOT is pushed over && because it is prefix. After b, the
     * final loop applies NOT and then &&.
     */
    private ExpressionNode buildTree(final String pInput) throws ConditionalBindingParserException
    {
        // Operator-precedence parse using an operator stack and an operand stack

        final Stack<OperatorNode> operatorStack = new Stack<>();
        final Stack<ExpressionNode> operandStack = new Stack<>();

        // Each branch below must shorten remainedInput or throw, and each one does; otherwise the
        // loop would not end.
        String remainedInput = pInput;
        parseLoop:
        while (!TextUtils.isEmpty(remainedInput))
        {
            if (Character.isWhitespace(remainedInput.charAt(0)))
            {
                remainedInput = remainedInput.substring(1);
            }
            else
            {
                final OperatorNode operator = OPERATOR_TRIE.find(remainedInput);
                if (operator != null)
                {
                    pushOperator(operatorStack, operandStack, operator);
                    remainedInput = remainedInput.substring(operator.getSymbol().length());
                }
                else
                {
                    switch (remainedInput.charAt(0))
                    {
                        // '(' is pushed directly rather than through pushOperator, so nothing
                        // stacked before it is applied yet.
                        case '(':
                            remainedInput = remainedInput.substring(1);
                            operatorStack.push(GroupOperator.INSTANCE);
                            break;
                        case ')':
                            remainedInput = remainedInput.substring(1);
                            // Applies stacked operators down to the nearest '(' and drops it;
                            // continue parseLoop then resumes after the ')'. Emptying the stack
                            // without meeting '(' means the ')' had no partner.
                            while (!operatorStack.isEmpty())
                            {
                                final OperatorNode operatorNode = operatorStack.pop();
                                if (operatorNode == GroupOperator.INSTANCE)
                                {
                                    continue parseLoop;
                                }
                                else
                                {
                                    applyOperator(operandStack, operatorNode);
                                }
                            }
                            throw new ConditionalBindingParserException("Unbalanced parenthesis");
                        case '{':
                            // endToken counts the characters between '{' and the first '}'. For
                            // "{a.b} == 1" it stops at 3, the binding is "a.b" and scanning
                            // resumes at " == 1"; "{}" and an unclosed "{abc" both throw.
                            int endToken = 0;
                            while (endToken + 1 < remainedInput.length())
                            {
                                if (remainedInput.charAt(endToken + 1) == '}')
                                {
                                    break;
                                }
                                endToken++;
                            }
                            if (endToken == 0)
                            {
                                throw new ConditionalBindingParserException("Unbalanced model binding: " + remainedInput);
                            }
                            else if (remainedInput.length() >= endToken + 2 && remainedInput.charAt(endToken + 1) == '}')
                            {
                                operandStack.push(new ExpressionNode(null, null, new ModelBindingNode(remainedInput.substring(1, endToken + 1))));
                                remainedInput = remainedInput.substring(endToken + 2);
                            }
                            else
                            {
                                throw new ConditionalBindingParserException("Unbalanced model binding: " + remainedInput);
                            }
                            break;
                        default:
                            int i;
                            // The token runs to the first character that could start an operator
                            // or parenthesis, or to the end of input. Inner spaces survive the
                            // trim, so "a b == c" yields "a b".
                            for (i = 0; i < remainedInput.length(); i++)
                            {
                                switch (remainedInput.charAt(i))
                                {
                                    case '(':
                                    case ')':
                                    case '&':
                                    case '|':
                                    case '!':
                                    case '=':
                                    case '>':
                                    case '<':
                                        break;
                                    default:
                                        continue;
                                }

                                break;
                            }
                            // i is 0 only when the first character is one of those symbols but no
                            // operator matched, such as the single & in "a & b".
                            if (i == 0)
                            {
                                throw new ConditionalBindingParserException("Invalid token found at: " + remainedInput);
                            }
                            final String rawToken = remainedInput.substring(0, i);
                            // remove trailing and leading whitespace, and any quotation marks
                            String token = rawToken.trim();
                            // Matching quotes are stripped after trimming, so 'abc' and "abc" both
                            // become abc. Quotes do not protect the characters above, which still
                            // end the token.
                            if ((token.charAt(0) == '\'' && token.charAt(token.length() - 1) == '\'') || (token.charAt(0) == '\"' && token.charAt(token.length() - 1) == '\"'))
                            {
                                token = token.substring(1, token.length() - 1);
                            }

                            // Plain tokens become the same kind of leaf as braced bindings,
                            // leaving the DataBinder to decide what text such as 1 or abc resolves
                            // to.
                            operandStack.push(new ExpressionNode(null, null, new ModelBindingNode(token)));
                            remainedInput = remainedInput.substring(i);
                    }
                }
            }
        }

        if (remainedInput.length() > 0)
        {
            operandStack.push(new ExpressionNode(null, null, new ModelBindingNode(remainedInput)));
        }

        // Operators still stacked are applied newest first. A '(' left here had no ')' and goes
        // through the two-operand path of applyOperator.
        while (!operatorStack.isEmpty())
        {
            applyOperator(operandStack, operatorStack.pop());
        }

        // The last operand is the whole tree; with no operands, Stack.pop throws
        // EmptyStackException, which the constructor reports as a parser exception.
        return operandStack.pop();
    }

    /**
     * Unary operators take one operand as their left child, and all others take two. Right is
     * popped before left, so "a < b" keeps a on the left. Too few operands throws
     * EmptyStackException.
     */
    private void applyOperator(final Stack<ExpressionNode> pOperandStack, final OperatorNode pOperatorNode)
    {
        if (pOperatorNode instanceof UnaryOperator)
        {
            final ExpressionNode operand = pOperandStack.pop();
            pOperandStack.push(new ExpressionNode(operand, null, pOperatorNode));
        }
        else
        {
            final ExpressionNode right = pOperandStack.pop();
            final ExpressionNode left = pOperandStack.pop();
            pOperandStack.push(new ExpressionNode(left, right, pOperatorNode));
        }
    }

    /**
     * Pop until the operator has no more precedence
     */
    private void pushOperator(final Stack<OperatorNode> pOperatorStack, final Stack<ExpressionNode> pOperandStack, final OperatorNode pOperatorNode)
    {
        while (!pOperatorStack.isEmpty())
        {
            final OperatorNode peek = pOperatorStack.peek();
            // A '(' bounds the unwinding, so an operator inside a group never applies one stacked
            // before that group.
            if (peek == null || peek == GroupOperator.INSTANCE)
            {
                break;
            }
            else
            {
                final int comparison = pOperatorNode.comparePrecedence(peek);

                // Apply stacked operators that bind tighter; equal precedence is applied too,
                // unless the new operator is a prefix operator
                if (pOperatorNode.isPrefix() || comparison != 0)
                {
                    // For a new && over a stacked ||, the comparison is 5 - 4 = 1, so the loop
                    // stops and || waits for its right operand.
                    if (comparison < 0)
                    {
                        pOperatorStack.pop();
                        applyOperator(pOperandStack, peek);
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    // At equal precedence the stacked operator is applied first, so "a && b && c"
                    // groups as (a && b) && c.
                    pOperatorStack.pop();
                    applyOperator(pOperandStack, peek);
                }
            }
        }

        pOperatorStack.push(pOperatorNode);
    }
}
