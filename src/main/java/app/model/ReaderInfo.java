/*
 * Immutable description of a reader: its esn, its firmware string and its battery byte. It is
 * filled in through the nested builder and printed as one indented block by toString.
 */
package app.model;

import app.util.IndentWriter;

public class ReaderInfo {
   public final byte battery;
   public final String esn;
   public final String firmware;

   private ReaderInfo(ReaderInfo.ReaderInfoBuilder builder) {
      this.esn = builder.esn;
      this.battery = builder.battery;
      this.firmware = builder.firmware;
   }

   public String toString() {
      return (new IndentWriter()).openBlock().writeField("esn", this.esn).writeField("battery", this.battery).writeField("firmware", this.firmware).closeBlock().toString();
   }

   public static class ReaderInfoBuilder {
      /**
       * Builder fields that are not set stay at their Java defaults, so build yields battery 0 and
       * null strings for anything not supplied.
       */
      private byte battery;
      private String esn;
      private String firmware;

      public ReaderInfo.ReaderInfoBuilder setBattery(byte battery) {
         this.battery = battery;
         return this;
      }

      public ReaderInfo build() {
         return new ReaderInfo(this);
      }

      public ReaderInfo.ReaderInfoBuilder setEsn(String esn) {
         this.esn = esn;
         return this;
      }

      public ReaderInfo.ReaderInfoBuilder setFirmware(String firmware) {
         this.firmware = firmware;
         return this;
      }
   }
}
