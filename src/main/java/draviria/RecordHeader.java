/*
 * Immutable header of a device record, built through HeaderBuilder: the payload length in bytes,
 * the CRC the payload must match, and a start value. DeviceInputStream uses its length and crc.
 */
package draviria;

public class RecordHeader
{
  public final int length;
  public final int  start;
  public final int crc;

  private RecordHeader(HeaderBuilder b)
  {
    this.length=b.length;
    this.start=b.start;
    this.crc=b.crc;
  }

  public static class  HeaderBuilder
  {
    /**
     * Fields that are never set stay 0; a zero length makes DeviceInputStream return end of stream
     * at once.
     */
    private int length,start,crc;

    public RecordHeader build()
    {
      return new RecordHeader(this);
    }

    public HeaderBuilder setCrc(int crc)
    {
      this.crc=crc;
      return this;
    }

    public HeaderBuilder setStart(int start)
    {
      this.start=start;
      return this;
    }

    public HeaderBuilder setLength(int length)
    {
      this.length=length;
      return this;
    }
  }


}
