/*
 * Sorted map from long keys to values, kept as parallel arrays where keys[i] pairs with values[i]
 * and the first size slots are ordered for binary search. Inserts shift the tail right to open a
 * slot. Slots holding the DELETED marker are skipped by get, reused by put, and squeezed out by
 * compact when needsCompaction is set.
 */
package unnamed;

public final class LongArrayMap<E> implements Cloneable {
   /**
    * Marker stored in a value slot to mean the entry is gone while its key stays in place.
    */
   public static final Object DELETED = new Object();
   public boolean needsCompaction = false;
   public long[] keys;
   public Object[] values;
   public int size;

   public LongArrayMap() {
      // idealByteArraySize(80) returns 116, so the map starts with 116 / 8 = 14 slots.
      int idealByteSize = idealByteArraySize(80);
      this.keys = new long[idealByteSize / 8];
      this.values = new Object[this.keys.length];
   }

   // Smallest size of the form 2^n - 12 that holds the given byte count.
   private static int idealByteArraySize(int need) {
      for(int shift = 4; shift < 32; ++shift) {
         if (need <= (1 << shift) - 12) {
            return (1 << shift) - 12;
         }
      }

      return need;
   }

   public final void clear() {
      int count = this.size;
      Object[] values = this.values;

      // Only values are nulled to drop references; stale keys stay but lie past size, so searches
      // ignore them.
      for(int i = 0; i < count; ++i) {
         values[i] = null;
      }

      this.size = 0;
      this.needsCompaction = false;
   }

   public final void compact() {
      int count = this.size;
      long[] keys = this.keys;
      Object[] values = this.values;
      int target = 0;

      // One pass copies each live entry down to target and nulls its old value slot, so live
      // entries keep their order and size ends as the live count.
      for(int i = 0; i < count; ++i) {
         Object value = values[i];
         if (value != DELETED) {
            if (i != target) {
               keys[target] = keys[i];
               values[target] = value;
               values[i] = null;
            }

            ++target;
         }
      }

      this.needsCompaction = false;
      this.size = target;
   }

   public final Object clone() throws CloneNotSupportedException {
      try {
         LongArrayMap copy = (LongArrayMap)super.clone();
         // The arrays are cloned so the copy can change without touching this map's arrays; the
         // stored values themselves are shared.
         copy.keys = this.keys.clone();
         copy.values = this.values.clone();
         return copy;
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }

   public final E get(long key) {
      int index = ArrayHelpers.binarySearch(this.keys, this.size, key);
      if (index >= 0) {
         Object value = this.values[index];
         // A key whose value is DELETED counts as absent, so both cases return null.
         if (value != DELETED) {
            return (E) value;
         }
      }

      return null;
   }

   public final void put(long key, E value) {
      int index = ArrayHelpers.binarySearch(this.keys, this.size, key);
      if (index >= 0) {
         this.values[index] = value;
      } else {
         // A miss is treated as the complement of the insertion point, e.g. -3 means insert at
         // index 2.
         index = ~index;
         // A deleted slot at the insertion point can take the new key in place without shifting,
         // and key order still holds.
         if (index < this.size && this.values[index] == DELETED) {
            this.keys[index] = key;
            this.values[index] = value;
         } else {
            if (this.needsCompaction) {
               if (this.size >= this.keys.length) {
                  this.compact();
                  // Compacting moves entries, so the insertion point is searched again.
                  index = ~ArrayHelpers.binarySearch(this.keys, this.size, key);
               }
            }

            if (this.size >= this.keys.length) {
               // For example a full map of 14 asks for 15 * 8 = 120 bytes, which rounds up to 244,
               // giving 30 slots.
               int newByteSize = idealByteArraySize((this.size + 1) * 8);
               long[] newKeys = new long[newByteSize / 8];
               Object[] newValues = new Object[newByteSize / 8];
               System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
               System.arraycopy(this.values, 0, newValues, 0, this.values.length);
               this.keys = newKeys;
               this.values = newValues;
            }

            if (this.size - index != 0) {
               System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
               System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
            }

            this.keys[index] = key;
            this.values[index] = value;
            ++this.size;
         }
      }
   }

   public final E valueAt(int index) {
      // Compacting first makes index count only live entries.
      if (this.needsCompaction) {
         this.compact();
      }

      return (E) this.values[index];
   }

   public final String toString() {
      if (this.needsCompaction) {
         this.compact();
      }

      if (this.size <= 0) {
         return "{}";
      } else {
         StringBuilder builder = new StringBuilder(this.size * 28);
         builder.append('{');

         for(int i = 0; i < this.size; ++i) {
            if (i > 0) {
               builder.append(", ");
            }

            if (this.needsCompaction) {
               this.compact();
            }

            builder.append(this.keys[i]);
            builder.append('=');
            Object value = this.valueAt(i);
            Object shown = value;
            // A map stored inside itself is printed as a label instead of recursing forever.
            if (value == this) {
               shown = "(this Map)";
            }

            builder.append(shown);
         }

         builder.append('}');
         return builder.toString();
      }
   }
}
