/*
 * Reply status codes from the device, one byte each. fromCode maps a received byte back and throws
 * InvalidParameterException for unknown values.
 */
package dfu;

import java.security.InvalidParameterException;

public enum ResponseStatus {
  SUCCESS(1),
  INVALID_RESPONSE(2),
  NOT_SUPPORTED(3),
  DATA_SIZE_EXCEEDS_LIMIT(4),
  CRC_ERROR(5),
  OPERATION_FAILED(6);

  public final byte code;

  ResponseStatus(int code) {
    this.code = (byte) code;
  }

  public static ResponseStatus fromCode(byte c) {
    for (ResponseStatus s : values()) {
      if (c == s.code) {
        return s;
      }
    }
    throw new InvalidParameterException("Non existing status: " + c);
  }

  @Override
  public String toString() {
    // Readable text, which ResponseParser.toString places into failure messages and logs; SUCCESS
    // is the one status verify passes without it being listed.
    switch (this) {
      case SUCCESS: return "Success";
      case INVALID_RESPONSE: return "Invalid state response";
      case NOT_SUPPORTED: return "Command not supported";
      case DATA_SIZE_EXCEEDS_LIMIT: return "Data Size Exceeds Limit";
      case CRC_ERROR: return "CRC Error";
      case OPERATION_FAILED: return "Operation Failed";
      default: throw new InvalidParameterException("Unknown status: " + this);
    }
  }
}
