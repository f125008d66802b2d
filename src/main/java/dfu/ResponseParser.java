/*
 * Reads and checks replies from the control characteristic. parse reads one packet and decodes it
 * as either a command response or a packet receipt; expectOperation and acceptStatuses then set
 * what verify will allow. Because parse clears those expectations, they must be set after each
 * parse, as in parse().expectOperation(...).verify().
 */
package dfu;

import app.errors.DeviceException;
import app.util.HexFormat;
import app.util.IndentWriter;
import app.util.ByteBuffer2;

public class ResponseParser {
  private final ControlPointCharacteristic transport;

  private OpCode expectedOperation;
  private ResponseStatus[] acceptedStatuses;

  /**
   * These fields keep their last decoded values; a receipt does not reset operation or status.
   */
  private OpCode responseType;
  private OpCode operation;
  private ResponseStatus status;

  private int byteCountLsb;
  private int byteCountMsb;

  public ResponseParser(ControlPointCharacteristic transport) {
    this.transport = transport;
  }

  /**
   * Appends this parser's toString so that the failure message carries the decoded reply.
   */
  private void fail(String msg) throws DeviceException {
    throw new DeviceException(msg + this);
  }

  public ResponseParser verify() throws DeviceException {
    if (responseType == OpCode.RESPONSE_RECEIPT) {
      fail("Received packet receipt instead of command response");
    }
    if (expectedOperation != operation) {
      fail("Expected operation is " + expectedOperation);
    }
    // SUCCESS always passes; any other status passes only if it was listed through acceptStatuses
    // since the last parse.
    if (status == ResponseStatus.SUCCESS) {
      return this;
    }
    for (ResponseStatus s : acceptedStatuses) {
      if (status == s) {
        return this;
      }
    }
    fail("Returned error status");
    return this;
  }

  public ResponseParser verifyReceipt() throws DeviceException {
    if (responseType == OpCode.RESPONSE_COMMAND) {
      fail("Received command response instead of packet receipt");
    }
    return this;
  }

  public ResponseParser expectOperation(OpCode op) {
    expectedOperation = op;
    return this;
  }

  public ResponseParser acceptStatuses(ResponseStatus... statuses) {
    acceptedStatuses = statuses;
    return this;
  }

  public ResponseParser parse() throws DeviceException {
    byte[] response = transport.readPacket();
    // Byte 0 is the reply type; a command response carries the echoed opcode in byte 1 and the
    // status in byte 2.
    if (response == null || response.length < 3) {
      throw new DeviceException("Expected 3 bytes in response, actual response: " + HexFormat.toHexString(response));
    }
    responseType = OpCode.fromCode(response[0]);
    if (responseType == OpCode.RESPONSE_COMMAND) {
      operation = OpCode.fromCode(response[1]);
      status = ResponseStatus.fromCode(response[2]);
    } else {
      // Any other reply type is read as a receipt, with two little-endian 16-bit byte counts at
      // offsets 1 and 3.
      ByteBuffer2 buffer = new ByteBuffer2(response);
      byteCountLsb = buffer.readUint16LE(1);
      byteCountMsb = buffer.readUint16LE(3);
    }
    expectedOperation = null;
    acceptedStatuses = new ResponseStatus[0];
    return this;
  }

  public ResponseStatus getStatus() {
    return status;
  }

  @Override
  public String toString() {
    IndentWriter writer = new IndentWriter();
    writer.openBlock().writeField("Response Type", responseType);
    if (responseType == OpCode.RESPONSE_COMMAND) {
      writer.writeField("Operation", operation)
        .writeField("Status", status);
    } else {
      writer.writeField("Number of bytes LSB", byteCountLsb)
        .writeField("Number of bytes MSB", byteCountMsb);
    }
    return writer.closeBlock().toString();
  }
}
