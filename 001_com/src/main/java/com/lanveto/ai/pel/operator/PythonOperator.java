/*
 * Operator whose behaviour comes from a Python operator description. The constructor casts the
 * description and passes the new operator to the description's initializer. doWork runs a chain,
 * reusing one stored under the "py_chain" user data key or building one around this operator
 * alone. Parameter types are the base list plus those the description creates for this operator.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.loader.PythonOperatorDescription;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link Operator} implementation for instantiating Python Operators.
 */
public class PythonOperator extends Operator {

    private final PythonOperatorDescription pyOpDesc;

    public PythonOperator(OperatorDescription description) {
        super(description);

        // Any other description type causes a ClassCastException here.
        this.pyOpDesc = (PythonOperatorDescription) description;
        // The initializer receives this operator during construction, after pyOpDesc has been
        // assigned.
        this.pyOpDesc.getInitializer().accept(this);
    }

    @Override
    public void doWork() throws OperatorException {
        PythonOperatorChain pyOpChain = (PythonOperatorChain) this.getUserData("py_chain");
        if (pyOpChain == null) {
            // With no chain registered under "py_chain", this operator runs in a new chain of its
            // own.
            pyOpChain = new PythonOperatorChain(this);
        }
        pyOpChain.doWork(this);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Copied so that adding the description's types leaves the base list untouched.
        List<ParameterType> parameterTypes = new ArrayList<>(super.getParameterTypes());
        parameterTypes.addAll(this.pyOpDesc.createParameterTypes(this));

        return parameterTypes;
    }

    PythonOperatorDescription getPythonOperatorDescription() {
        return this.pyOpDesc;
    }
}
