/*
 * Holds a pair of byte arrays for use as a hash key. The constructor clones both arrays, and
 * equality and hashing delegate to the two ByteArrayWrapper fields.
 */
package com.rsa.sslj.ciphersuite;

import com.rsa.jsse.engine.util.ByteArrayWrapper;

public class ByteArrayPair {
   private ByteArrayWrapper first;
   private ByteArrayWrapper second;

   /**
    * A null argument throws NullPointerException from clone. The clones keep later writes to the
    * caller's arrays out of the pair.
    */
   public ByteArrayPair(byte[] first, byte[] second) {
      this.first = new ByteArrayWrapper(first.clone());
      this.second = new ByteArrayWrapper(second.clone());
   }

   public byte[] getFirst() {
      return this.first.getBytes();
   }

   public byte[] getSecond() {
      return this.second.getBytes();
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof ByteArrayPair)) {
         return false;
      } else {
         ByteArrayPair pair = (ByteArrayPair)obj;
         // Order matters: each field is compared only with its counterpart, so (a, b) and (b, a)
         // are equal only when a equals b. The summed hash gives both orders the same hash code.
         return pair.first.equals(this.first) && pair.second.equals(this.second);
      }
   }

   @Override
   public int hashCode() {
      return this.first.hashCode() + this.second.hashCode();
   }
}
