/*
 * Control opcodes and the two reply-type codes, each stored as a byte. fromCode maps a received
 * value back by linear search and throws InvalidParameterException when nothing matches.
 */
package dfu;

import java.security.InvalidParameterException;

public enum OpCode {
  START_DFU(1),
  INITIALIZE_DFU(2),
  RECEIVE_FIRMWARE(3),
  VALIDATE_FIRMWARE_IMAGE(4),
  ACTIVATE_FIRMWARE_AND_RESET(5),
  REQ_PKT_RCPT_NOTIF(8),
  RESPONSE_COMMAND(16),
  RESPONSE_RECEIPT(17);

  public final byte code;

  OpCode(int code) {
    this.code = (byte) code;
  }

  public static OpCode fromCode(int c) {
    for (OpCode o : values()) {
      if (c == o.code) {
        return o;
      }
    }
    throw new InvalidParameterException("Non existing operation: " + c);
  }
}
