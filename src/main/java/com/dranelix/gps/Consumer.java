package com.dranelix.gps;

/**
 * An interface for classes that consume data from a data source.
 * @see DataSource
 */
public interface Consumer
{
	/**
	 * Consumes data entries in the specified request.
	 * @param request the request to consume.
	 */
	public void consume(Request request);
}
