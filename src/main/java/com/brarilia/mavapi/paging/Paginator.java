/*
 * Pages are computed on demand from a copy taken at construction, so later changes to the source
 * list do not show. Each get call returns a new ArrayList that the caller may modify without
 * affecting the paginator.
 */
package com.brarilia.mavapi.paging;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view that splits a copy of a list into consecutive pages of {@code pageSize} elements.
 */
public final class Paginator<T> extends AbstractList<List<T>> {

    private final int pageSize;
    private final List<T> items;

    public Paginator(List<T> items, int pageSize) {
        this.items = new ArrayList<>(items);
        this.pageSize = pageSize;
    }

    public static <T> Paginator<T> of(List<T> items, int pageSize) {
        return new Paginator<T>(items, pageSize);
    }

    @Override
    public List<T> get(int index) {
        // For example, with 10 items and pageSize 4, index 2 gives from 8 and to min(12, 10) = 10,
        // a last page of 2 items.
        int from = index * pageSize;
        int to = Math.min(from + pageSize, items.size());
        if (from > to) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of the list range <0," + (size() - 1) + ">");
        }
        return new ArrayList<T>(items.subList(from, to));
    }

    @Override
    public int size() {
        // Rounds up: 10 items with pageSize 4 gives 2.5, so 3 pages; an empty list gives 0.
        return (int) Math.ceil((double) items.size() / (double) pageSize);
    }
}
