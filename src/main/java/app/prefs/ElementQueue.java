/*
 * Wraps a concurrent linked queue of QueueElement objects. offer appends an element and wakes one
 * thread waiting on this object's monitor, and poll removes the head or returns null when the
 * queue is empty.
 */
package app.prefs;

import com.lorletra.propttsdk.data.QueueElement;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ElementQueue {
	private ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
	private String name = "";
	
	public ElementQueue(String name) {
		this.name = name;
	}
	
	public synchronized void clear()
	  {
	     this.queue.clear();
	     if (this.queue.poll() != null) {
	       this.queue.clear();
	     }
	  }
	  
	  public synchronized QueueElement poll() {
		  return (QueueElement)this.queue.poll();
	  }
	  
	public int size() {
		return this.queue.size();
	}
	
	public synchronized boolean offer(QueueElement element)
	{
	     this.queue.add(element);
	     // Only a thread waiting on this ElementQueue instance is woken, and only one such thread
	     // per offer.
	     notify();
	     return true;
	}
}
