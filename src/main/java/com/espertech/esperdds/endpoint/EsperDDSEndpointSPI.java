/*
 * Lets callers set the endpoint's clock and run schedule evaluation.
 */
package com.espertech.esperdds.endpoint;

public interface EsperDDSEndpointSPI {

    public void setTimeAndEvaluate(long time);

}
