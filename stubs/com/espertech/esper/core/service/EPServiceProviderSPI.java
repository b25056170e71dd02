/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.epl.core.EngineImportService;
import com.espertech.esper.epl.metric.MetricReportingServiceSPI;
import com.espertech.esper.epl.named.NamedWindowService;
import com.espertech.esper.epl.variable.VariableService;
import com.espertech.esper.event.EventAdapterService;
import com.espertech.esper.filter.FilterServiceSPI;
import com.espertech.esper.schedule.SchedulingService;

import java.util.Set;

/**
 * Engine with its services.
 */
public interface EPServiceProviderSPI extends EPServiceProvider {
    EPServicesContext getServicesContext();

    StatementContext.Factory getStatementContextFactory();

    NamedWindowService getNamedWindowService();

    EventAdapterService getEventAdapterService();

    StatementEventTypeRef getStatementEventTypeRef();

    VariableService getVariableService();

    SchedulingService getSchedulingService();

    MetricReportingServiceSPI getMetricReportingService();

    FilterServiceSPI getFilterService();

    EngineImportService getEngineImportService();

    /**
     * @return the engine's time source, its schedule
     */
    SchedulingService getTimeProvider();

    /**
     * @return null: the stand-in has no extension services (no HA)
     */
    ExtensionServicesContext getExtensionServicesContext();

    /**
     * Which statements use an event type.
     */
    interface StatementEventTypeRef {
        /**
         * @return names of the live statements that declare, select or keep the type; null when none
         */
        Set<String> getStatementNamesForType(String eventTypeName);
    }

    /**
     * Extension services, e.g. high availability.
     */
    interface ExtensionServicesContext {
        boolean isHAEnabled();
    }
}
