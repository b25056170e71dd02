/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.espertech.esperdds.sim;

public class SimulationLogManager
{
}
