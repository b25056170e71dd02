/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.metric;

import com.espertech.esper.core.service.StatementResultListener;

/**
 * Registers listeners told of every statement output batch.
 */
public interface MetricReportingServiceSPI {
    void addStatementResultListener(StatementResultListener listener);

    void removeStatementResultListener(StatementResultListener listener);
}
