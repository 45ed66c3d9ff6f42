/*
 * Keeps a thread-safe map from int keys to values as a singly linked list starting at head,
 * searched linearly on every call. Because null values are never stored, getAttribute returns null
 * only for keys that are absent.
 */
package com.dranelix.gps;

/**
 * A synchronized map from integer keys to values, kept as a linked list.
 */
public class AttributeMap
{
	public static final int BYTES_READ = 1;
	public static final int BYTES_WRITTEN = 2;

	private Node head = null;
	
	public AttributeMap()
	{
	}

	public synchronized void setAttribute(int key, Object value)
	{
		// A null value removes the key instead of storing null.
		if(value == null)
		{
			removeAttribute(key);
		}
		else
		{
			Node node = findNode(key);
			
			if(node == null)
			{
				// A new key is put in front of the list; an existing key's node is reused, so each
				// key appears once.
				node = new Node(key);
				node.setNext(head);
				head = node;
			}

			node.setValue(value);
		}
	}
	
	public synchronized Object getAttribute(int key)
	{
		Node node = findNode(key);
		
		return ((node == null) ? null : node.getValue());
	}

	public synchronized void removeAttribute(int key)
	{
		Node node = head, prev = null;
		
		while((node != null) && (node.getKey() != key))
		{
			prev = node;
			node = node.getNext();
		}
		
		if(node != null)
		{
			// No predecessor means the match is the head node.
			if(prev == null)
			{
				head = node.getNext();
			}
			else
			{
				prev.setNext(node.getNext());
			}
		}
	}
	
	private synchronized Node findNode(int key)
	{
		Node node = head;
		
		while(node != null && node.getKey() != key)
		{
			node = node.getNext();
		}
		
		return (node);
	}
	
	private class Node
	{
		private int key;
		private Object value;
		private Node next;

		public Node(int key)
		{
			this.key = key;
		}
		
		public int getKey()
		{
			return (key);
		}
		
		public Object getValue()
		{
			return (value);
		}
		
		public void setValue(Object value)
		{
			this.value = value;
		}

		public Node getNext()
		{
			return (next);
		}
		
		public void setNext(Node next)
		{
			this.next = next;
		}
	}
}
