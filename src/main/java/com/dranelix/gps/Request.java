package com.dranelix.gps;

import java.util.Vector;

/**
 * The request sent to a data source when there are consumers that want
 * to read data.
 * @see DataSource
 */
public class Request
{
	/** The data source that requested consumptions. */
	private DataSource source = null;
	
	/** The list of identifiers to consume. */
	private Vector ids = new Vector();
	
	/** Flag indicating that this request has been consumed. */
	private boolean consumed = false;
	
	/**
	 * Creates a new request.
	 * @param source the data source that requested consumption of data.
	 * @throws IllegalArgumentException if <code>source</code> is <code>null</code>.
	 */
	public Request(DataSource source) {
		if(source == null) {
			throw new IllegalArgumentException("Parameter 'source' cannot be null");
		}
		
		this.source = source;
	}

	/**
	 * Returns the source of this request, as set in the constructor.
	 * @return the source of this request.
	 * @see #Request(DataSource)
	 */
	public DataSource getSource() {
		return (this.source);
	}

	/**
	 * Adds a new identifier to this request.  Duplicate ids are ignored.
	 * @param id the id to add.
	 */
	public void addId(int id) {
		// Integer equality is by value, so contains finds an id even though a new wrapper is made
		// each time.
		Integer value = new Integer(id);
		
		if(!this.ids.contains(value)) {
			this.ids.addElement(value);
		}
	}
	
	/**
	 * Returns a value indicating whether an entry identified by <code>id</code> is
	 * part of this request.
	 * @param id the identifier to test for.
	 * @return <code>true</code> if <code>id</code> is part of this request;
	 * <code>false</code> otherwise.
	 */
	public boolean containsId(int id) {
		return (this.ids.contains(new Integer(id)));
	}
	
	/**
	 * Returns the number of ids in this request.
	 * @return the number of ids in this request; <code>0</code> if no ids have
	 * been added to this request.
	 */
	public int getIdCount() {
		return (this.ids.size());
	}
	
	/**
	 * Removes all identifiers from this request.
	 */
	public void clearIds() {
		this.ids.removeAllElements();
	}
	
	/**
	 * Marks this request as consumed.
	 * @return this object (the consumed request).
	 */
	public Request consume()
	{
		this.consumed = true;
		
		return (this);
	}
	
	/**
	 * Returns a value indicating if this request has been consumed.  The
	 * default value is <code>false</code>, but can later change by calling {@link #consume()}.
	 * @return <code>true</code> if this request has been consumed;
	 * <code>false</code> otherwise.
	 */
	public boolean isConsumed()
	{
		return (this.consumed);
	}

	/**
	 * XOR of the ids ignores their order, while equals compares them in order; equal requests
	 * still always hash alike.
	 */
	public int hashCode() {
		int hashCode = this.source.hashCode() ^ (this.consumed ? 1 : 0);
		
		// Two equal ids would cancel each other, but addId never stores duplicates.
		for(int i = 0; i < this.ids.size(); i++)
		{
			hashCode ^= this.ids.elementAt(i).hashCode();
		}
		
		return (hashCode);
	}
	
	public boolean equals(Object o)
	{
		boolean result = o instanceof Request;
		
		if(result)
		{
			Request request = (Request)o;
			
			result = request.source.equals(this.source) &&
				(request.consumed == this.consumed) &&
				(this.ids.size() == request.ids.size());

			for(int i = 0; (i < this.ids.size()) && result; i++)
			{
				result = this.ids.elementAt(i).equals(request.ids.elementAt(i));
			}
		}
		
		return (result);
	}
	
	public String toString()
	{
		return (getClass().getName() + " [source = " + this.source +
			", consumed = " + this.consumed + "]");
	}
}
