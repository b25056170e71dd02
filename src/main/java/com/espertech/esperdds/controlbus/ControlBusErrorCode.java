/*
 * Error codes a control bus reply can carry, covering XML and EPL errors, failed lookups of
 * eventlets, engines, sessions, statements, variables, deployments and simulations, and security
 * errors.
 */
package com.espertech.esperdds.controlbus;

public enum ControlBusErrorCode {
    CODE_INVALID_XML,
    EVENTLET_NOT_FOUND,
    ENGINE_NOT_ALLOCATED,
    SESSION_NOT_VALID,
    SUBSCRIPTIONID_NOT_VALID,
    STATEMENT_NOT_FOUND,
    STATEMENT_INVALID_TRANSITION,
    VARIABLE_NOT_FOUND,
    FILTER_EXPRESSION_NOT_VALID,
    RUNTIME,
    SODA_INVALID,
    INVALID_EPL,
    DEPLOYMENT_NOT_FOUND,
    SIMULATION_NOT_FOUND,
    SECURITY_ERROR,
    MODULE_PARSE,
    SIMULATION_PARSE,
    SIMULATION_VALIDATION
}
