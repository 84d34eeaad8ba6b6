/*
 * An ArrayDeque whose add first removes head elements until size falls below capacity, then
 * appends.
 */
package com.sybelia.sailwearlibrary;

import java.util.ArrayDeque;

public class BoundedQueue<E> extends ArrayDeque<E> {
    private int capacity;
    public BoundedQueue(int capacity) { this.capacity = capacity;}
    @Override
    public boolean add(E e) {
        while(size() >= capacity) {
            remove();
        }
        return super.add(e);
    }
}
