/*
 * Pairs an engine with an engine resource type and exposes them through getters. Neither field is
 * reassigned after construction, and the class itself performs no work on them.
 */
package com.espertech.esperdds.publish;

import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.servicexml.EngineResourceType;

public class PublisherLogicalResourceEngine implements PublisherLogicalResource {
    private EPServiceProviderSPI engine;
    private EngineResourceType.Enum type;

    public PublisherLogicalResourceEngine(EPServiceProviderSPI engine, EngineResourceType.Enum type) {
        this.engine = engine;
        this.type = type;
    }

    public EPServiceProviderSPI getEngine() {
        return engine;
    }

    public EngineResourceType.Enum getType() {
        return type;
    }
}
