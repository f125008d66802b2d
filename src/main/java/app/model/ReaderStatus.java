/*
 * Immutable snapshot of a reader's esn, firmware, battery byte and memory byte. It is created only
 * through the nested builder, whose values the private constructor copies field by field.
 */
package app.model;

import app.util.IndentWriter;

public class ReaderStatus {
   public final byte battery;
   public final String esn;
   public final String firmware;
   public final byte memory;

   private ReaderStatus(ReaderStatus.ReaderStatusBuilder builder) {
      this.esn = builder.esn;
      this.battery = builder.battery;
      this.memory = builder.memory;
      this.firmware = builder.firmware;
   }

   public String toString() {
      // Prints esn, battery, memory and firmware in that order inside one indented block; null
      // strings are handed to the writer unchanged.
      return (new IndentWriter()).openBlock().writeField("esn", this.esn).writeField("battery", this.battery).writeField("memory", this.memory).writeField("firmware", this.firmware).closeBlock().toString();
   }

   public static class ReaderStatusBuilder {
      private byte battery;
      private byte memory;
      private String esn;
      private String firmware;

      public ReaderStatus.ReaderStatusBuilder setBattery(byte battery) {
         this.battery = battery;
         return this;
      }

      public ReaderStatus build() {
         return new ReaderStatus(this);
      }

      public ReaderStatus.ReaderStatusBuilder setEsn(String esn) {
         this.esn = esn;
         return this;
      }

      public ReaderStatus.ReaderStatusBuilder setFirmware(String firmware) {
         this.firmware = firmware;
         return this;
      }
   }
}
