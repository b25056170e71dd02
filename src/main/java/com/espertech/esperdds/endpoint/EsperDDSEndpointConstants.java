package com.espertech.esperdds.endpoint;

/**
 * Constants for the endpoint.
 */
public enum EsperDDSEndpointConstants
{
	/**
	 * Each constant carries its destination name as a raw string.
	 */
	CONTROL_BUS_REQUEST_DESTINATION("esper.controlbus.request"), DEFAULT_DATA_TOPIC("esper.data.default");

	EsperDDSEndpointConstants(String value)
	{
		this.value = value;
	}

	private final String value;

	/**
	 * Returns string value of enum
	 *
	 * @return value
	 */
	public String getValue()
	{
		return value;
	}
	
}
