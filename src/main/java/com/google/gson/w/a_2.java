package com.google.gson.w;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Type token: it keeps the full generic type, its class form and a hash computed once. Two tokens
 * are equal when their types match.
 */
public class a_2<T>
   {
   final Type b;
   final Class<? super T> a;
   final int c;

   /**
    * Reads the type from the generic superclass, so it must be created as a subclass with a
    * concrete type argument.
    */
   protected a_2() {
      b = d(getClass());
      a = (Class<? super T>)$Gson$Types.getRawType(b);
      // Cached because the type is final. hashCode returns this value without recomputing it.
      c = b.hashCode();
   }

   a_2(Type type) {
      $Gson$Preconditions.checkNotNull(type);

      b = $Gson$Types.canonicalize(type);
      a = (Class<? super T>)$Gson$Types.getRawType(b);
      c = b.hashCode();
   }

   // Reads the type argument given to the anonymous subclass
   static Type d(Class<?> subclass) {
      Type superclass = subclass.getGenericSuperclass();
      // A subclass that gives no type argument has a plain Class as its superclass, so
      // construction fails here.
      if(superclass instanceof Class) {
         throw new RuntimeException("Missing type parameter.");
      } else {
         ParameterizedType parameterized = (ParameterizedType)superclass;
         return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
      }
   }

   public static <T> a_2<T> a(Class<T> type) {
      return new a_2<>(type);
   }

   public static a_2<?> b(Type type) {
      return new a_2<>(type);
   }

   public final Class<? super T> c() {
      return this.a;
   }

   public final Type e() {
      return this.b;
   }

   @Override
   public final boolean equals(Object o) {
      // Only the types are compared. The class field and the cached hash play no part.
      return o instanceof a_2 && $Gson$Types.equals(this.b, ((a_2<?>)o).b);
   }

   @Override
   public final int hashCode() {
      return this.c;
   }

   @Override
   public final String toString() {
      return $Gson$Types.typeToString(this.b);
   }
}
