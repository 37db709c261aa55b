/*
 * Wraps a concurrent queue of QueueElement objects as a producer-consumer buffer. add appends an
 * element and wakes a thread blocked in poll, which waits on this object's monitor until something
 * is queued. The other methods peek, remove, drain or inspect the queue without waiting.
 */
package com.lorletra.propttsdk.data;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReceiverQueue {

    private String queueName = "";
    private ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();



    public ReceiverQueue(){}

    public ReceiverQueue(String queueName){
        this.queueName = queueName;
    }

    /**
     * Only add calls notify; offer queues an element without waking a thread already waiting in
     * poll.
     */
    public synchronized boolean add(QueueElement elm){
        queue.add(elm);
        notify();
        return true;
    }

    public synchronized void clear(){
        queue.clear();
        Object obj;
        // If an element turns up after the first clear, the queue is cleared a second time.
        obj = queue.poll();
        if(obj!=null){
            queue.clear();
        }
    }

    public QueueElement peek(){
        Object obj = null;
        try{
            obj = queue.peek();
            if(obj!=null)
                return (QueueElement)obj;
        }catch(java.lang.Exception e){}
        return null;
    }

    public void remove(QueueElement e){
        queue.remove(e);
    }
    public void offer(QueueElement e){
        queue.offer(e);
    }

    // Blocks until an element is available; returns null if interrupted.
    public synchronized QueueElement poll() {
        Object obj = null;
        try {
            // The loop guards against spurious wakeups and against another consumer taking the
            // element first.
            while (queue.isEmpty())
                wait();
            obj = queue.poll();
            return (QueueElement) obj;
        } catch (InterruptedException e) {
        }

        return null;
    }

    /**
     * Finds the last element by draining the whole queue into a list and adding it back in order;
     * returns null when the queue is empty.
     */
    public synchronized  QueueElement peekTail(){
        QueueElement current = null;
        LinkedList<QueueElement> dataList = new LinkedList<QueueElement>();
        QueueElement last = null;
        while(true){
            try{
                current = (QueueElement)queue.poll();
                if(current==null){
                    break;
                }else{
                    last = current;
                    dataList.add(current);
                }
            }catch(Exception e){
                return last;
            }

        }

        // Put the drained elements back in their original order.
        while(true){
            current = (QueueElement)dataList.poll();
            if(current == null){
                break;
            }else{
                queue.add(current);
            }
        }
        return last;
    }

    /**
     * Returns null at once when the queue is empty.
     */
    public synchronized  QueueElement pollWithNoWait(){
        QueueElement obj = null;
        obj = (QueueElement)queue.poll();
        return obj;
    }

    public int size(){
        return queue.size();
    }

    public Object[] toArray(){
        return queue.toArray();
    };
}
