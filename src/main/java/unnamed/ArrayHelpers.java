package unnamed;

/** Binary search over the first size entries of a sorted array. */
public final class ArrayHelpers {
   private ArrayHelpers() {
   }

   /** The index of key, or the complement of its insertion point when absent. */
   public static int binarySearch(long[] array, int size, long key) {
      int low = 0;
      // With size 0 the loop is skipped and the result is ~0, which is -1.
      int high = size - 1;
      while (low <= high) {
         // The unsigned shift keeps the midpoint correct even if low + high overflows.
         int mid = (low + high) >>> 1;
         long value = array[mid];
         if (value < key) {
            low = mid + 1;
         } else if (value > key) {
            high = mid - 1;
         } else {
            return mid;
         }
      }
      // The result is always negative here. For example, a key that belongs at index 3 gives -4,
      // and ~result gives 3 back.
      return ~low;
   }
}
