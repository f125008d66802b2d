/*
 * Stores each element as both the key and the value of an ArrayMap. Membership, insertion and
 * removal all go through the map's keys, and iteration walks its key set.
 */
package app.util2;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
   private final ArrayMap<E, E> map = new ArrayMap<E, E>();

   public boolean add(E object) {
      // A duplicate returns false and leaves the stored element untouched.
      if (this.map.containsKey(object)) {
         return false;
      } else {
         this.map.put(object, object);
         return true;
      }
   }

   public boolean addAll(Collection<? extends E> collection) {
      if (collection instanceof ArraySet) {
         // Another ArraySet is merged map to map; any other collection falls back to adding
         // element by element.
         return this.addAllFrom((ArraySet)collection);
      }

      return super.addAll(collection);
   }

   public void clear() {
      this.map.clear();
   }

   public boolean contains(Object object) {
      return this.map.containsKey(object);
   }

   public boolean addAllFrom(ArraySet<? extends E> from) {
      int size = this.size();
      // copies every entry of the other set's backing map
      this.map.putAll((SimpleArrayMap<? extends E, ? extends E>) from.map);
      // Returns true only if the merge added at least one new element, as judged by the size
      // growing.
      return this.size() > size;
   }

   public Iterator<E> iterator() {
      return this.map.keySet().iterator();
   }

   public boolean remove(Object object) {
      if (!this.map.containsKey(object)) {
         return false;
      } else {
         this.map.remove(object);
         return true;
      }
   }

   public int size() {
      return this.map.size();
   }
}
