/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.client;

import com.espertech.esper.client.deploy.EPDeploymentAdmin;
import com.espertech.esper.client.soda.EPStatementObjectModel;

/**
 * Creates and looks up the statements of an engine.
 */
public interface EPAdministrator {
    /**
     * Creates and starts a statement from EPL text, optionally preceded by {@code @Name("..")} and
     * {@code @Description("..")} annotations. Recognised forms: "create schema N (p type, ...)", "select * from T",
     * "select * from pattern[P]", "create window W[.view] as T", "create variable type name [= value]",
     * "create dataflow N ...".
     * @param epl text
     * @param statementName name, or null for the @Name value or a generated name
     * @return started statement
     * @throws EPStatementSyntaxException when the text is none of the forms
     * @throws EPException when the text refers to unknown or already existing names
     */
    EPStatement createEPL(String epl, String statementName);

    /**
     * Creates and starts a pattern statement from "[every] timer:interval(N sec|msec)", optionally preceded
     * by annotations.
     * @param pattern text
     * @param statementName name, or null for the @Name value or a generated name
     * @return started statement
     */
    EPStatement createPattern(String pattern, String statementName);

    /**
     * Returns a statement by name.
     * @param name name
     * @return statement, or null when unknown or destroyed
     */
    EPStatement getStatement(String name);

    String[] getStatementNames();

    /**
     * Checks the syntax of EPL text as createEPL would, and also accepts "select * from pattern[P]".
     * @param epl text
     * @return model holding the text
     * @throws EPStatementSyntaxException when the text is none of the forms
     */
    EPStatementObjectModel compileEPL(String epl);

    EPDeploymentAdmin getDeploymentAdmin();
}
