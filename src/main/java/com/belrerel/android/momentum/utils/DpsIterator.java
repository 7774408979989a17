package com.belrerel.android.momentum.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates a list outward from an initial index range. It first walks the range upward, then
 * alternates one step above and one step below it. Example with five items, initial index 2 and
 * OUTWARD_HIGH_INDEX_FIRST, without wrapping: 2, 3, 1, 4, 0. Exhaustion is signalled by moving the
 * current index out of range, usually below zero.
 */
public class DpsIterator<T> implements Iterator<T> {

    /**
     * The traversal type describes which iteration pattern the iterator will follow.
     */
    public enum TraversalType {
        /**
         * Traverses the list outward starting with the initial indexes set at construction. Traverses
         * the higher indexes prior to the lower. In other words, if the initial indexes are 10-12, then prior
         * to going down to index 9, index 13 will be traversed.
         */
        OUTWARD_HIGH_INDEX_FIRST,

        /**
         * Traverses the list outward starting with the initial indexes set at construction. Traverses
         * the lower indexes prior to the higher. In other words, if the initial indexes are 10-12, then prior
         * to going up to index 13, index 9 will be traversed.
         */
        OUTWARD_LOW_INDEX_FIRST
    }

    private final int _firstInitialIndex;
    private final int _lastInitialIndex;
    private final List<T> _list;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    private int _currentIndex = 0;
    /**
     * Lowest index reached so far. The next low-side step goes one below it. Starts at the first
     * initial index.
     */
    private int _backwardCounter = 0;
    /**
     * Highest index reached so far. The next high-side step goes one above it. Starts at the last
     * initial index.
     */
    private int _forwardCounter = 0;
    /**
     * Counts only outward steps, not steps inside the initial range. Its parity picks the side of
     * the next step.
     */
    private int _numIterations = 0;

    /**
     * Constructs a new iterator, in its default state.
     * Constructs a new {@link DpsIterator} over the list.
     * <p/>
     * The start index must be greater than or equal to zero and less than
     * the size of the list.
     *
     * @param list          the list to hold iteration-initiating items.
     * @param initialIndex  the start index to iterate from.
     * @param traversalType the direction and order in which the list will be iterated.
     * @param wrapsAround   whether the iterator should wrap around (continue into lower
     *                      indices once it reaches the higher bound) or bounce (reverse
     *                      directions when hitting the higher bound). With wrap around= on,
     *                      indices may get skipped on wrap around if the list size is
     *                      smaller than the number of indices yet to process.
     * @throws IllegalArgumentException if the start index is less than zero or greater than
     *                                  the maximum index of the list.
     */
    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround) {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    /**
     * Constructs a new iterator, in its default state.
     * Constructs a new {@link DpsIterator} over the list.
     *
     * @param list          the list to hold iteration-initiating items.
     * @param firstIndex    the start index to iterate from.
     * @param lastIndex     the end index to iterate to.
     * @param traversalType the direction and order in which the list will be iterated.
     * @param wrapsAround   whether the iterator should wrap around (continue into lower
     *                      indices once it reaches the higher bound) or bounce (reverse
     *                      directions when hitting the higher bound). With wrap around= on,
     *                      indices may get skipped on wrap around if the list size is
     *                      smaller than the number of indices yet to process.
     * @throws IllegalArgumentException if the start index or end index are less than zero or greater
     *                                  than the maximum index of the list. Also if the end index is
     *                                  less than the initial index.
     */
    private DpsIterator(List<T> list, int firstIndex, int lastIndex, TraversalType traversalType, boolean wrapsAround) {
        if (list == null) {
            throw new IllegalArgumentException("List must not be null");
        }
        // An empty list skips index validation. hasNext is then false from the start, because no
        // index is below a size of zero.
        if (!list.isEmpty()) {
            if (firstIndex < 0 || firstIndex >= list.size()) {
                throw new IllegalArgumentException("First index " + firstIndex
                        + " is not contained within the list size " + list.size());
            }
            if (lastIndex < 0 || lastIndex >= list.size()) {
                throw new IllegalArgumentException("Last index " + lastIndex
                        + " is not contained within the list size " + list.size());
            }
            if (lastIndex < firstIndex) {
                throw new IllegalArgumentException("Last index " + lastIndex
                        + " must be greater than or equal to first index " + firstIndex);
            }
        }

        _firstInitialIndex = firstIndex;
        _lastInitialIndex = lastIndex;
        _list = list;
        // Iteration starts at the low end of the initial range, and the range is walked upward
        // before any outward step.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    /**
     * Returns true if the iteration has more elements. (In other words,
     * returns true if next would return an element rather than throwing an
     * exception.)
     *
     * @return true if the iterator has more elements.
     */
    @Override
    public boolean hasNext() {
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration.
     */
    @Override
    public T next() {
        T retval = _list.get(_currentIndex);

        // Check if we are still on an initial index, or if we've gone outside of the initial range.
        if (_currentIndex < _firstInitialIndex || _currentIndex >= _lastInitialIndex) {
            switch (_traversalType) {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // With wrapping, every computed index is folded back into the list, so this
                    // count is what ends the traversal. -1 makes hasNext false.
                    _currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)
                            ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        } else {
            _currentIndex++;
        }

        return retval;
    }

    private int getNextIndex() {
        int num;
        switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
                // Determine whether the next index is on the low side or the high side
                if (_numIterations++ % 2 == 0) {
                    num = _backwardCounter - 1;
                    _backwardCounter = num;
                } else {
                    num = _forwardCounter + 1;
                    _forwardCounter = num;
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                // Determine whether the next index is on the low side or the high side
                if (_numIterations++ % 2 == 0) {
                    num = _forwardCounter + 1;
                    _forwardCounter = num;
                } else {
                    num = _backwardCounter - 1;
                    _backwardCounter = num;
                }
                break;
            default:
                // Throw in this case to prevent an infinite loop
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // If we are at a number below 0 then that means we have traversed all elements below the initial
        // index. So it's okay to change the backwards counter to the forwards counter. If we aren't
        // wrapping around then what we're really doing is just continuing to traverse the higher indices.
        // This is why we can just change the backwards counter to the forwards count, incrementing by 1 so
        // that it doesn't retrace the border.
        if (num < 0) {
            if (_wrapsAround) {
                // With wrapping, -1 becomes the last index (size - 1).
                num += _list.size();
            } else {
                // Continue traversing the forward counter (now 1 higher than it was)
                num = _forwardCounter + 1;
                _forwardCounter = num;
            }
        } else if (num >= _list.size()) {
            if (_wrapsAround) {
                // With wrapping, index size becomes 0, size + 1 becomes 1, and so on.
                num = num % _list.size();
            } else {
                // Continue traversing the backwards counter (now 1 lower than it was)
                num = _backwardCounter - 1;
                _backwardCounter = num;
            }
        }

        return num;
    }

    /**
     * Removes from the underlying collection the last element returned by the
     * iterator (optional operation). Not implemented.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * Returns the index that the next call to next() would read, or -1 once the iteration is
     * exhausted.
     */
    public int getIndexOfNextItem() {
        int retval = -1;
        if (hasNext()) {
            retval = _currentIndex;
        }
        return retval;
    }
}
