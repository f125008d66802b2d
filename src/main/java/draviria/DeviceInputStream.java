/*
 * Reads one record from a device as an InputStream. Construction sends the builder's type and CRC
 * bytes, parses the reply packet as a header giving payload length, CRC and start, then sends the
 * data byte. After that, read() serves the payload byte by byte from successive packets, stops at
 * the header's length, and checks the running CRC when the last byte arrives.
 */
package draviria;

import app.ble.BaseDevice;
import app.errors.DeviceException;
import app.util.ByteBuffer2;
import app.util.Crc16;

import java.io.IOException;
import java.io.InputStream;

public class DeviceInputStream extends InputStream
{
  private final BaseDevice device;
  private final Crc16 crc = new Crc16();
  public final RecordHeader header;
  public int bytesRead = 0;
  public byte[] buffer = new byte[0];
  public int bufferPos = 0;
  /**
   * Reads exactly header.length bytes. read() returns -1 only after that many, so no -1 lands in
   * the array.
   */
  public byte[] readPayload() throws IOException
  {
    byte[] buf = new byte[header.length];
    for(int i=0;i<header.length;i++)
    {
      buf[i]=(byte)read();
    }
    return buf;
  }
  @Override public int read() throws IOException
  {
    // Past the header's length the stream ends, even if the last packet still holds unused bytes.
    if(bytesRead>=header.length)
    {
      return -1;
    }
    // A new packet is fetched only after the current one is used up.
    if(bufferPos>=buffer.length)
    {
      bufferPos =0;
      try
      {
        buffer = device.readPacket();
      } catch (DeviceException e)
      {
        throw new IOException("Couldn't read the data from device",e);
      }
    }
    byte val=buffer[bufferPos];
    bufferPos++;
    bytesRead++;
    crc.update(val);
    // Example: with a length of 3, the CRC is checked on the third byte, so a mismatch surfaces as
    // an IOException from that read.
    if(bytesRead==header.length)
    {
      if(crc.getValue()!=header.crc)
      {
        throw new IOException("All data read from the device but CRC is invalid. Expected CRC: "+header.crc+", Actual CRC: "+crc.getValue());
      }
    }


    // Masked so that bytes 0x80 to 0xFF come back as 128 to 255, keeping -1 free for end of
    // stream.
    return val & 0xFF;
  }
  private DeviceInputStream(StreamBuilder b) throws DeviceException
  {
    this.device=b.device;
    device.write(b.type,b.crcByte);
    // The header packet holds three little-endian 16-bit values at offsets 0, 2 and 4.
    ByteBuffer2 bb=new ByteBuffer2(device.readPacket());
    header=new RecordHeader.HeaderBuilder()
      .setLength(bb.readUint16LE(0))
      .setCrc(bb.readUint16LE(2))
      .setStart(bb.readUint16LE(4))
      .build();
    device.write(b.dataByte);
  }

  public static class StreamBuilder
  {
    private BaseDevice device;
    private byte type,crcByte,dataByte;

    public DeviceInputStream build() throws DeviceException
    {

      return new DeviceInputStream(this);
    }

    public StreamBuilder setDevice(BaseDevice device)
    {
      this.device=device;
      return this;
    }

    public StreamBuilder setDataByte(byte datByte)
    {
      this.dataByte=datByte;
      return this;
    }

    public StreamBuilder setType(byte type)
    {
      this.type=type;
      return this;
    }

    public StreamBuilder setCrcByte(byte crcByte)
    {
      this.crcByte=crcByte;
      return this;
    }
  }


}
