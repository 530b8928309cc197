/*
 * Keeps one current state value and lets it change only along the moves listed in transitionTable,
 * which maps each state to the states it may go to next. Subclasses must fill that table and
 * supply toString(ValueType), the label that every error message uses. accept checks a move
 * against the table, while the two-argument accept and acceptIf first compare the current state.
 * check and ensure test the current state against a list of candidates. Every state comparison
 * here uses ==, not equals.
 */
package uk.co.cybenex.aptitude.util;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public abstract class StateCheck<ValueType>
        implements Consumer<ValueType>
{
    public StateCheck(ValueType init)
    {
        state = init;
    }

    public ValueType get()
    {
        return state;
    }

    /**
     * An empty array always gives false.
     */
    public boolean check(ValueType[] states) {
        for(ValueType s : states) {
            if(s == state)
                return true;
        }
        return false;
    }

    @SafeVarargs
    public final void ensure(ValueType... states)
    {
        if(!check(states)) {

            StringBuilder sb = new StringBuilder();
            sb.append("current state is")
              .append(toStringEx(state))
              .append(" but expected one of ");

            // The flag puts ", " before every element except the first.
            boolean comma = false;
            for(ValueType s : states) {
                if (comma) {
                    sb.append(", ");
                } else {
                    comma = true;
                }
                sb.append(toStringEx(s));
            } 
            throw new IllegalStateException(sb.toString());
        }
    }

    @Override
    public void accept(ValueType newState)
    {
        // A state with no entry in the table has no allowed moves. With assertions on, the next
        // line raises AssertionError before the explicit check does.
        Set<ValueType> allowed = transitionTable.get(state);
        assert allowed != null;
        if(allowed == null) {
            throw new IllegalStateException("current state " + toStringEx(state) + " not present in transition table");
        }
        if(!allowed.contains(newState)) {
            throw new IllegalStateException("not allowed transition from state " + toStringEx(state) + " to " + toStringEx(newState));
        }
        state = newState;
    }

    public void accept(ValueType expectedState, ValueType newState)
    {
        // If the state matches but the move is not in the table, accept(newState) still throws.
        if(state != expectedState) {
             throw new IllegalStateException("current state is " + toStringEx(state)
                                           + " but " + expectedState + " was expected");
        }
        accept(newState);
    }

    public boolean acceptIf(ValueType expectedState, ValueType newState)
    {
        // Returns false and leaves the state unchanged when the state differs.
        if(state == expectedState) {
            accept(newState);
            return true;
        }
        return false;
    }

    public String toStringEx(ValueType state)
    {
        // For example, a label "Idle" for the value 0 gives "Idle (0)".
        return toString(state) + " (" + state + ")";
    }

    public abstract String toString(ValueType state);


    protected Map<ValueType, Set<ValueType>> transitionTable;
    private   ValueType                      state;
}
