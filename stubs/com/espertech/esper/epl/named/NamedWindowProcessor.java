/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.named;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * A named window: its row type, the creating statement and text, and every row inserted so far.
 */
public class NamedWindowProcessor {
    private final EventType namedWindowType;
    private final String eplExpression;
    private final String statementName;
    private final List<EventBean> rows = new ArrayList<EventBean>();

    public NamedWindowProcessor(EventType namedWindowType, String eplExpression, String statementName) {
        this.namedWindowType = namedWindowType;
        this.eplExpression = eplExpression;
        this.statementName = statementName;
    }

    public EventType getNamedWindowType() {
        return namedWindowType;
    }

    public String getEplExpression() {
        return eplExpression;
    }

    public String getStatementName() {
        return statementName;
    }

    public synchronized long getProcessorRowCountDefaultInstance() {
        return rows.size();
    }

    public synchronized void addRow(EventBean row) {
        rows.add(row);
    }

    /**
     * @return a copy of the rows in insertion order
     */
    public synchronized EventBean[] getRows() {
        return rows.toArray(new EventBean[0]);
    }
}
