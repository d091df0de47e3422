/*
 * Wraps an ArrayList behind the raw List interface and tells registered listeners, synchronously
 * and in registration order, after each add, set, remove, removeAll or clear. Listeners get no
 * index or element, only the kind of change. The notice is sent even when the call changes
 * nothing, such as removing an absent object. retainAll, iterators and subList views change the
 * list without any notice.
 */
package com.zenvavan.communicatorgo.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class LiveArrayList implements List {

    public interface LiveListListener {
        void onObjectAdded();
        void onObjectRemoved();
    }

    private ArrayList list = new ArrayList();

    /**
     * addListener checks with equals, so the same listener is never registered twice.
     */
    private ArrayList<LiveListListener> listeners = new ArrayList<>();

    public void addListener(LiveListListener liveListListener) {
        if (!listeners.contains(liveListListener)) {
            listeners.add(liveListListener);
        }
    }

    public void removeListener(LiveListListener liveListListener) {
        int position = listeners.indexOf(liveListListener);
        if (position != -1) {
            listeners.remove(position);
        }
    }

    private void notifyObjectRemoved() {
        // Callbacks must not add or remove listeners, because this for-each loop would then throw
        // ConcurrentModificationException.
        for (LiveListListener listener : listeners) {
            listener.onObjectRemoved();
        }
    }

    private void notifyObjectAdded() {
        for (LiveListListener listener : listeners) {
            listener.onObjectAdded();
        }
    }

    public void add(int i, Object o) {
        // An out-of-range index throws here, before any listener is notified.
        list.add(i, o);
        notifyObjectAdded();
    }

    public boolean add(Object o) {
        boolean ret = list.add(o);
        notifyObjectAdded();
        return ret;
    }

    public boolean addAll(int i, Collection collection) {
        boolean ret = list.addAll(i, collection);
        notifyObjectAdded();
        return ret;
    }

    public boolean addAll(Collection collection) {
        boolean ret = list.addAll(collection);
        notifyObjectAdded();
        return ret;
    }

    public void clear() {
        list.clear();
        notifyObjectRemoved();
    }

    public boolean contains(Object o) {
        return list.contains(o);
    }

    public Object get(int i) {
        return list.get(i);
    }

    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @NonNull
    public Iterator iterator() {
        return list.iterator();
    }

    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @NonNull
    public ListIterator listIterator() {
        return list.listIterator();
    }

    @NonNull
    public ListIterator listIterator(int i) {
        return list.listIterator(i);
    }

    public Object remove(int i) {
        Object obj = list.remove(i);
        notifyObjectRemoved();
        return obj;
    }

    public boolean remove(Object o) {
        boolean ret = list.remove(o);
        // Listeners are notified even when ret is false and nothing was removed.
        notifyObjectRemoved();
        return ret;
    }

    public Object set(int i, Object o) {
        Object obj = list.set(i, o);
        // A replacement is reported to listeners as an addition.
        notifyObjectAdded();
        return obj;
    }

    public int size() {
        return list.size();
    }

    @NonNull
    public List subList(int fromIndex, int toIndex) {
        // The returned view shares storage with the backing list, so edits made through it skip
        // the listeners.
        return list.subList(fromIndex, toIndex);
    }

    @NonNull
    public Object[] toArray() {
        return list.toArray();
    }

    @NonNull
    public Object[] toArray(Object[] objects) {
        return list.toArray(objects);
    }

    public boolean retainAll(Collection collection) {
        // Unlike the other bulk changes, this sends no notification.
        return list.retainAll(collection);
    }

    public boolean removeAll(Collection collection) {
        boolean ret = list.removeAll(collection);
        notifyObjectRemoved();
        return ret;
    }

    public boolean containsAll(Collection collection) {
        return list.containsAll(collection);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Object o : list) {
            // Each element is cast to String, so a non-String element throws ClassCastException.
            // Example: elements "a" and "b" give "[a b ]".
            sb.append((String)o).append(" ");
        }
        sb.append("]");
        return sb.toString();
    }
}
