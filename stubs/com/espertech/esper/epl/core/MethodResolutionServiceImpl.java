/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.core;

import com.espertech.esper.schedule.SchedulingService;

/**
 * Holds the import service; the time provider is not used by the stand-in.
 */
public class MethodResolutionServiceImpl implements MethodResolutionService {
    private final EngineImportService engineImportService;

    public MethodResolutionServiceImpl(EngineImportService engineImportService, SchedulingService timeProvider) {
        this.engineImportService = engineImportService;
    }

    public EngineImportService getEngineImportService() {
        return engineImportService;
    }
}
