/*
 * Recycles byte arrays within a byte budget: pooled arrays are kept both in return order and
 * sorted by length, handed out best-fit, and the oldest are dropped when over budget.
 */
package app.pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool {
    private List<byte[]> buffersInOrder = new LinkedList<byte[]>();
    private List<byte[]> buffersBySize = new ArrayList<byte[]>(64);

    private int totalSize = 0;

    private final int maxSize;

    public ByteArrayPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Drops the oldest first: with maxSize 100 holding 60 then 30, returning 40 makes 130 and
     * evicts the 60, leaving 70.
     */
    private synchronized void trimToSize() {
        while (totalSize > maxSize) {
            byte[] buffer = buffersInOrder.remove(0);
            buffersBySize.remove(buffer);
            totalSize -= buffer.length;
        }
    }

    /**
     * Lengths ascend, so the first hit is the smallest fitting array, possibly longer than asked,
     * and it leaves the pool; otherwise a new exact-size array is made.
     */
    public synchronized byte[] getBuffer(int length) {
        for (int i = 0; i < buffersBySize.size(); ++i) {
            byte[] buffer = buffersBySize.get(i);
            if (buffer.length >= length) {
                totalSize -= buffer.length;
                buffersBySize.remove(i);
                buffersInOrder.remove(buffer);
                return buffer;
            }
        }
        return new byte[length];
    }

    public synchronized void returnBuffer(byte[] buffer) {
        // Null arrays and arrays longer than maxSize are not kept.
        if (buffer != null && buffer.length <= maxSize) {
            buffersInOrder.add(buffer);
            int pos = Collections.binarySearch(buffersBySize, buffer, SIZE_COMPARATOR);
            if (pos < 0) {
                pos = -pos - 1;
            }
            buffersBySize.add(pos, buffer);
            totalSize += buffer.length;
            trimToSize();
        }
    }

    protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            return lhs.length - rhs.length;
        }
    };
}
