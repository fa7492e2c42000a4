package uk.wellarix.mediamagic.core.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a container to support non-functional relationships between two
 * sets.
 *
 * Relations are stored as a list of Domain/Range entries.
 * @param <D> Domain elements
 * @param <R> Range elements
 */
public class Relation<D, R>
{
   /** A single Domain to Range pair of the Relation. */
   public static class Entry<D, R>
   {
      D domain;
      R range;

      Entry(D d, R r)
      {
         this.domain = d;
         this.range = r;
      }

      public boolean equalsDomain(Object d)
      {
         // Null-safe equality: a null domain equals only null.
         return(domain == d || (domain != null && domain.equals(d)));
      }

      public boolean equalsRange(Object r)
      {
         return(range == r || (range != null && range.equals(r)));
      }

      public D getDomain()
      {
         return(domain);
      }

      public R getRange()
      {
         return(range);
      }

      @Override
      public boolean equals(Object o)
      {
         // `instanceof` cannot check type arguments. Entries of different generic types are equal
         // when their values are.
         if (!(o instanceof Entry))
         {
            return(false);
         }
         Entry<?, ?> e = (Entry) o;
         return(equalsDomain(e.domain) && equalsRange(e.range));
      }

      @Override
      public int hashCode()
      {
         // Same XOR formula as `Map.Entry.hashCode()`, which keeps it consistent with `equals`.
         // Swapping domain and range gives the same hash.
         return((domain == null ? 0 : domain.hashCode())
                ^ (range == null ? 0 : range.hashCode()));
      }

      @Override
      public String toString()
      {
         return("(" + domain + " -> " + range + ")");
      }
   }


   /**
    * An ordered list: every lookup is a linear scan, and insertion order decides what `getFirst`
    * and `getFirstInverse` return.
    */
   private final ArrayList<Entry<D, R>> data;

   /** Initialise a Relation with default capacities. */
   public Relation()
   {
      data = new ArrayList<Entry<D, R>>();
   }

   /**
    * Initialise a Relation with an initial capacity.
    *
    * @param initialCapacity Initial storage capacity of the Relation.
    */
   public Relation(int initialCapacity)
   {
      data = new ArrayList<Entry<D, R>>(initialCapacity);
   }

   /** Remove all values from the Relation. */
   public void clear()
   {
      data.clear();
   }

   /**
    * Check for the existence of a Domain value.
    *
    * @param key Domain value
    * @return true if the Domain contains the value, false otherwise
    */
   public boolean containsDomain(D key)
   {
      for (Entry<D, R> e : data)
      {
         // A null key matches entries whose domain is null.
         if (e.equalsDomain(key))
         {
            return(true);
         }
      }
      return(false);
   }

   /**
    * Check for the existence of a Range value.
    *
    * @param key Range value
    * @return true if the Range contains the value
    */
   public boolean containsRange(R key)
   {
      for (Entry<D, R> e : data)
      {
         if (e.equalsRange(key))
         {
            return(true);
         }
      }
      return(false);

   }

   /**
    * Check for the existence of a relation entry.
    *
    * @param d Domain value
    * @param r Range value
    * @return true if the Relation contains a mapping from d to r
    */
   public boolean contains(D d, R r)
   {
      // `indexOf` relies on `Entry.equals`, so the domain and the range must both match.
      return(data.indexOf(new Entry<D, R>(d, r)) != -1);
   }

   public int indexOf(D d, R r)
   {
      return(data.indexOf(new Entry<D, R>(d, r)));
   }

   /**
    * Despite the name, this returns a read-only list view in insertion order that reflects later
    * changes.
    */
   public List<Entry<D,R>> entrySet()
   {
      return(Collections.unmodifiableList(data));
   }
   
   
   /**
    * Return the entire set of range values.
    *
    * @return the set of Range values, unique for the Relation
    */
   public Set<R> getRange()
   {
      Set<R> myRange = new HashSet<R>();
      for (Entry<D, R> e : data)
      {
         // `HashSet` accepts null, so a null range value appears in the result.
         myRange.add(e.range);
      }
      return(myRange);
   }

   /**
    * Return the entire set of domain values.
    *
    * @return the set of Domain values, unique for the Relation
    */
   public Set<D> getDomain()
   {
      Set<D> myDomain = new HashSet<D>();
      for (Entry<D, R> e : data)
      {
         myDomain.add(e.domain);
      }
      return(myDomain);
   }

   /**
    * Map all Range values from a single Domain value.
    *
    * @param d Domain value
    * @return set of Range values
    */
   public Set<R> map(D d)
   {
      Set<R> myRange = new HashSet<R>();
      for (Entry<D, R> e : data)
      {
         if (e.equalsDomain(d))
         {
            myRange.add(e.range);
         }
      }
      return(myRange);
   }

   /**
    * Find the first Mapping of a Domain value. Note that if a domain value
    * maps to multiple Range values, only the first will be returned.
    *
    * @param d Domain value
    * @return first associated Range value for the Domain value
    */
   public R getFirst(D d)
   {
      for (Entry<D, R> e : data)
      {
         if (e.equalsDomain(d))
         {
            return(e.range);
         }
      }
      // Null means either that no entry exists or that the domain maps to null; use
      // `containsDomain` to tell them apart.
      return(null);
   }

   /**
    * Find the first InverseMapping of a Range value. Note that if a Range value
    * maps to multiple Domain values, only the first will be returned.
    *
    * @param r Range value
    * @return first associated Domain value for the Range value
    */
   public D getFirstInverse(R r)
   {
      for (Entry<D, R> e : data)
      {
         if (e.equalsRange(r))
         {
            return(e.domain);
         }
      }
      return(null);
   }

   /**
    * Perform the inverse mapping from a range value.
    *
    * @param r Range value
    * @return set of Domain values
    */
   public Set<D> inverseMap(R r)
   {
      Set<D> myDomain = new HashSet<D>();
      for (Entry<D, R> e : data)
      {
         if (e.equalsRange(r))
         {
            myDomain.add(e.domain);
         }
      }
      return(myDomain);
   }

   /**
    * Check whether the Relation is empty
    *
    * @return true if the Relation is empty
    */
   public boolean isEmpty()
   {
      return(data.isEmpty());
   }

   /**
    * Remove a relation from the data set. Note that a Domain value will still
    * exist if there are multiple Range values mapping from a single Domain value
    * and <emph>only</emph> the relation to a single Range value is deleted.
    * Equally, a Range value will exist if there are multiple Domain values
    * mapping to a single Range and <emph>only</emph> that relationship is deleted.
    *
    * @param d Domain value
    * @param r Range value
    */
   public void remove(D d, R r)
   {
      // `put` keeps at most one copy of each pair, so removing the first match removes the pair
      // completely.
      int i = indexOf(d, r);
      if (i >= 0)
      {
         data.remove(i);
      }
   }

   /**
    * Insert a relation into the data set.
    *
    * @param d Domain value
    * @param r Range value
    */
   public void put(D d, R r)
   {
      // Removing the existing pair before appending keeps pairs unique but moves a re-put pair to
      // the end. After put(a,1), put(a,2), put(a,1), `getFirst(a)` returns 2.
      int i = indexOf(d, r);
      if (i >= 0)
      {
         data.remove(i);
      }
      data.add(new Entry(d, r));
   }

   /**
    * Return the number of relations in the data set.
    *
    * @return relation count
    */
   public int size()
   {
      return(data.size());
   }

   /**
    * Merge a Relation into this relation.
    *
    * @param rel Relation to merge in
    */
   public void addAll(Relation<D, R> rel)
   {
      // Copying first means merging a Relation into itself works; otherwise `removeAll` would
      // empty the list it then adds from.
      List<Entry<D, R>> merged = new ArrayList<Entry<D, R>>(rel.data);
      // Matching pairs are removed and the incoming entries go to the front, so they take
      // precedence in `getFirst`. [(a,1)] merged with [(a,2)] becomes [(a,2),(a,1)]. `putAll`
      // appends instead.
      data.removeAll(merged);
      data.addAll(0, merged);
   }

   /**
    * Merge a Map into the Relation.
    *
    * @param map Map to merge in
    */
   public void putAll(Map<D, R> map)
   {
      // Entries already held for a key are kept, so this adds mappings rather than replacing them.
      // The order follows the map's iteration order.
      for (Map.Entry<D, R> e : map.entrySet())
      {
         put(e.getKey(), e.getValue());
      }
   }
}
