/*
 * Empty abstract base type for a channel's quality-of-service settings, such as BatchedService.
 */
package com.espertech.esperdds.client.config;

public abstract class QualityOfService {
}
