/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.epl.core;

/**
 * Gives access to the engine's import service.
 */
public interface MethodResolutionService {
    EngineImportService getEngineImportService();
}
