/*
 * Holds elements in an array whose length always equals the element count, so size() is the array
 * length. Each add, addAll and remove therefore allocates a new array of the new length. setSize
 * pads with null slots or drops trailing elements.
 */
package uk.wellarix.mediamagic.common.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import uk.wellarix.mediamagic.core.utils.MArrays;

public class ArrList<E> extends AbstractList<E>
{
    private E[] list = (E[])new Object[] {};

    public int size() {
	return list.length;
    }

    public void setSize(int i) {
	int size = size();
	if (i > size) {
	    list = Arrays.copyOf(list,i);
	} else {
	    if (i < size)
		list = Arrays.copyOf(list,i);
	}
    }

    /**
     * The copy keeps every slot before index, then arraycopy shifts the later elements left by
     * one; removing index 1 from [a,b,c] gives [a,c].
     */
    public E remove(int index) {
	E last = list[index];
	E[] shorter = Arrays.copyOf(list,list.length-1);
	System.arraycopy(list,index+1,shorter,index,list.length-index-1);
	list = shorter;
	return last;
    }
    
    public boolean add(E e) {
	int size = size();
	list = Arrays.copyOf(list,size+1);
	list[size] = e;
	return true;
    }

    public boolean addAll(Collection<? extends E> c) {
	int size = size();
	list = Arrays.copyOf(list,size+c.size());
	int i = size;
	for (E e : c) {
	    list[i] = e;
	    i++;
	}

	return true;
    }

    public E get(int index) {
	return list[index];
    }

    public E set(int index,E element) {
	E last = list[index];
	list[index] = element;
	return last;
    }

    public boolean contains(Object o) {
	return MArrays.contains(o,list);
    }

    public Object[] toArray() {
	return Arrays.copyOf(list,list.length);
    }

    public void sort(Comparator<? super E> comparator) {
	Arrays.sort(list, comparator);
    }
}
