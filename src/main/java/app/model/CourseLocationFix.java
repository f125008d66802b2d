/*
 * Extends a location fix with course data: the course definition id, the course version id, the
 * hole number and a mode byte. Instances come only from the nested builder. The private
 * constructor lets the base class copy its fields first and then copies these four. toString
 * prints the base fields before these four.
 */
package app.model;

import app.util.IndentWriter;

public class CourseLocationFix extends LocationFix {
   public final int courseDefId;
   public final int courseVersionId;
   public final byte holeNumber;
   public final byte mode;

   private CourseLocationFix(CourseLocationFix.CourseLocationFixBuilder builder) {
      super(builder);
      this.mode = builder.mode;
      this.courseDefId = builder.courseDefId;
      this.courseVersionId = builder.courseVersionId;
      this.holeNumber = builder.holeNumber;
   }

   protected void writeFields(IndentWriter writer) {
      super.writeFields(writer);
      writer.writeField("mode", this.mode).writeField("courseDefId", this.courseDefId).writeField("courseVersionId", this.courseVersionId).writeField("holeNumber", this.holeNumber);
   }

   /**
    * The setters inherited from the base builder return the base builder type, so a fluent chain
    * must call these course setters before any base setter. build still creates a
    * CourseLocationFix whatever static type the chain ends on, because build is overridden.
    */
   public static class CourseLocationFixBuilder extends LocationFix.LocationFixBuilder {
      private int courseDefId;
      private int courseVersionId;
      private byte holeNumber;
      private byte mode;

      public CourseLocationFix.CourseLocationFixBuilder setCourseDefId(int courseDefId) {
         this.courseDefId = courseDefId;
         return this;
      }

      public CourseLocationFix.CourseLocationFixBuilder setCourseVersionId(int courseVersionId) {
         this.courseVersionId = courseVersionId;
         return this;
      }

      public CourseLocationFix build() {
         return new CourseLocationFix(this);
      }

      public CourseLocationFix.CourseLocationFixBuilder setHoleNumber(byte holeNumber) {
         this.holeNumber = holeNumber;
         return this;
      }

      public CourseLocationFix.CourseLocationFixBuilder setMode(byte mode) {
         this.mode = mode;
         return this;
      }
   }
}
