/*
 * Formats a slice of a byte array as hex rows of 16 bytes. Each row starts with its offset and can
 * be followed by the printable characters of that row.
 */
package app.util2;

public final class HexDump {

   public static String dump(byte[] data, int offset, int length, boolean withAscii) {
      if (data != null && data.length != 0) {
         // Null or empty data, a negative offset, a non-positive length or a slice that runs past
         // the end all return null.
         if (offset >= 0 && length > 0 && offset + length <= data.length) {
            int capacity = (withAscii ? 75 : 57) * ((length + 16 - 1) / 16);
            StringBuilder builder = new StringBuilder(capacity);
            int remaining = length;
            int column = 0;
            int rowStart = 0;
            while (remaining > 0) {
               if (column == 0) {
                  // The address width depends on the slice length, not the offset: four hex digits
                  // when the length is under 65536, eight otherwise.
                  builder.append(length < 65536 ? String.format("%04X:", Integer.valueOf(offset))
                        : String.format("%08X:", Integer.valueOf(offset)));
                  rowStart = offset;
               } else if (column == 8) {
                  builder.append(" -");
               }
               // Masking with 0xff prints a byte such as -1 as FF rather than as a sign-extended
               // value.
               builder.append(String.format(" %02X", Integer.valueOf(data[offset] & 0xff)));
               remaining--;
               column++;
               // at the end of a row, pad and append the printable characters
               if (withAscii && (column == 16 || remaining == 0)) {
                  int padding = 16 - column;
                  if (padding > 0) {
                     for (int i = 0; i < padding; i++) {
                        builder.append("   ");
                     }
                  }
                  // Each missing byte is padded with three spaces, plus two more spaces when the
                  // row stopped before its " -" separator. For example, a final row of 5 bytes
                  // gets 11 pads of three spaces and the extra two.
                  if (padding >= 8) {
                     builder.append("  ");
                  }
                  builder.append("  ");
                  for (int i = 0; i < column; i++) {
                     char c = (char) data[rowStart + i];
                     // Bytes outside the range from space to tilde print as a dot; this includes
                     // negative bytes, which cast to large chars.
                     if (c < ' ' || c > '~') {
                        c = '.';
                     }
                     builder.append(c);
                  }
               }
               if (column == 16 || remaining == 0) {
                  builder.append('\n');
                  column = 0;
               }
               offset++;
            }
            return builder.toString();
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
}
