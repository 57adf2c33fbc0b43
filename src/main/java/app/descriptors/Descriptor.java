/*
 * Describes a named element with indexed children, their names and annotations, a type, and
 * inline, vararg and per-index default flags.
 */
package app.descriptors;

import app.main.ConfigurationChangeEvent;
import collections.ListUtils;

import java.util.List;

public interface Descriptor {
   List getAnnotations();

   List getAnnotationsAt(int index);

   Descriptor getElement(int index);

   int getSize();

   String getName();

   int indexOfName(String name);

   String getNameAt(int index);

   ConfigurationChangeEvent getType();

   boolean isInline();

   boolean isVararg();

   boolean isDefaultAt(int index);

   /**
    * Static fallbacks that ignore their argument: an empty list from ListUtils for annotations,
    * and false for both flag checks.
    */
   public abstract static class DescriptorDefaults {
      public static List getAnnotationsOf(Descriptor descriptor) {
         return ListUtils.emptyList();
      }

      public static boolean isDefaultValue(Descriptor descriptor) {
         return false;
      }

      public static boolean isInlineDefault(Descriptor descriptor) {
         return false;
      }
   }
}
