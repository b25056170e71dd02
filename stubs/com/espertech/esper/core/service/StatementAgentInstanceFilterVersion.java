/* Stand-in for the engine: only what this project calls, written from its call sites. */
package com.espertech.esper.core.service;

/**
 * Filter version of an agent instance; the stand-in keeps nothing in it.
 */
public class StatementAgentInstanceFilterVersion {
}
