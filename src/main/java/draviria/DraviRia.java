/*
 * Decodes the blocks a device sends into shot records and a reader status. readBlock fetches the
 * next packet, skipping any that start with "Waiting". readRecord scans for three consecutive
 * blocks whose first bytes fit the record pattern and passes them to parseRecord, which checks an
 * XOR checksum and reads date, time, position, fix, HDOP, battery and an id from fixed offsets.
 * The checksum and recordValue are per-instance state reset on each read, so one instance serves
 * one reader at a time.
 */
package draviria;

import android.util.Log;

import app.ble.BaseDevice;
import app.errors.DeviceException;
import app.location.LocationProvider;
import app.model.ReaderStatus;
import app.model.ShotRecord;
import app.util.ByteBuffer2;
import app.util.HexFormat;

public class DraviRia
{
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  /**
   * Produces upper-case hex, two characters per byte; for example, byte 0x3A gives "3A".
   */
  private static String toHex(byte[] data, int offset, int len)
  {
    char[] result = new char[len * 2];

    for(int i = 0; i < len; i++)
    {
      int v = data[offset + i] & 0xFF;
      result[i * 2 + 0] = HEX_DIGITS[v >>> 4];
      result[i * 2 + 1] = HEX_DIGITS[v & 15];
    }

    return new String(result);
  }
  /**
   * Degrees plus minutes divided by 60, times the sign; for example, 51 and 30.0 give 51.5.
   */
  private static double toDegrees(int hours,double minutes,int sign)
  {
    return sign*(hours+(minutes/60D));
  }
  /**
   * Expects two degree digits, then minutes up to the last character, then a hemisphere letter;
   * "5130.000N" gives 51.5, and an S suffix makes it negative. Unparsable numbers give 0.0 instead
   * of an error.
   */
  private static double parseLatitude(String lat)
  {
    int k=1;
    if(lat.endsWith("S")) {k=-1;}
    try
    {
      return toDegrees(Integer.parseInt(lat.substring(0, 2)),
        Double.parseDouble(lat.substring(2,lat.length()-1)), k);
    }
    catch (NumberFormatException e)
    {
      return 0D;
    }

  }
  /**
   * Like parseLatitude, but with three degree digits and W as negative; "00030.000W" gives -0.5.
   */
  private static double parseLongitude(String l)
  {
    int k=1;
    if(l.endsWith("W")) {k=-1;}
    try
    {
      return toDegrees(Integer.parseInt(l.substring(0,3)),
        Double.parseDouble(l.substring(3,l.length()-1)), k);
    }
    catch (NumberFormatException e)
    {
      return 0D;
    }
  }

  private static boolean isOneOf(byte test, byte ... vals)
  {
    // With no values, every byte matches; readBlock relies on this to accept any first byte when
    // called without codes.
    if(vals==null || vals.length==0)
    {
      return true;
    }
    for(byte v:vals)
    {
      if(v==test)
      {
        return true;
      }
    }
    return false;
  }
  private static boolean startsWith(byte[] arr,String val)
  {
    // Compares only the overlapping length, so an array shorter than val that matches its prefix
    // also counts.
    for(int i=0;i<arr.length && i<val.length();i++)
    {
      if(arr[i]!=val.charAt(i))
      {
        return false;
      }
    }
    return true;
  }
  private ShotRecord parseRecord(byte[] p1,byte[] p2,byte[] p3)
  {
    // Three blocks that all start with byte 0 are an empty slot and give an invalid record.
    if(p1[0]==0 && p2[0]==0 && p3[0]==0)
    {
      return new ShotRecord(false);
    }
    ByteBuffer2 p1bb=new ByteBuffer2(p1);
    ByteBuffer2 p2bb= new ByteBuffer2(p2);
    ByteBuffer2 p3bb=new ByteBuffer2(p3);
    //p3[18] contains checksum
    checksum.reset();
    checksum.update(p1);
    checksum.update(p2);
    // The XOR covers all of p1 and p2 and p3 up to index 17; p3 bytes 18 and 19 hold the expected
    // value as two hex characters.
    checksum.update(p3,18);
    try
    {
      int shotCrc = Integer.parseInt(p3bb.readString(18, 2), 16);
      // For LINXGT and LX4 loggers a mismatch is ignored and the record is parsed anyway.
      if(shotCrc!=checksum.getValue() &&device.logger!=LocationProvider.LINXGT && device.logger!=LocationProvider.LX4)
      {
        Log.w(DraviRia.class.getSimpleName(), "Record information CRC is incorrect: "+shotCrc+"<>"+checksum.getValue());
        return new ShotRecord(false);
      }
      double lat = parseLatitude(p2bb.readString(7,11));
      double lon = parseLongitude(p1bb.readString(7, 12));
      String uid;
      ShotRecord.ShotRecordBuilder b=new ShotRecord.ShotRecordBuilder()
        .setDate(p1bb.readString(1, 6))
        .setTime(p2bb.readString(1, 6))
        .setLat(lat)
        .setLon(lon)
        .setFix(p1bb.readAsciiInt(19, 1))
        .setHdop(p3bb.readString(15, 3))
        .setBattery(p2bb.readAsciiInt(18,2));
      // Course loggers carry a hole, a 24-bit course id (the low three bytes of a little-endian
      // read at offset 2) and an action flag. The flag picks the uid: "A-" takes seven characters
      // as text, "S-" prefixes them with seven zeros, and anything else hex-encodes the seven
      // bytes at offset 8 into 14 characters. Other loggers read 14 characters from offset 1.
      if (device.logger.courseType() == LocationProvider.CourseType.WITH_COURSE)
      {
        String actionFlag=p3bb.readString(5, 3).trim();
        b
          .setHole(p3bb.byteAt(1))
          .setCourseId(p3bb.readUint32LE(2) & 0xFFFFFF)
          .setClubOrAction(actionFlag);
        if(actionFlag.equalsIgnoreCase("A-"))
        {
          uid=p3bb.readString(8,7);
        }
        else if(actionFlag.equalsIgnoreCase("S-"))
        {
          uid="0000000"+p3bb.readString(8,7);
        }
        else
        {
          uid = toHex(p3, 8, 7);
        }
      }
      else
      {
        uid=p3bb.readString(1, 14);
      }
      b.setUid(uid);
      return b.build();
    }
    catch (NumberFormatException e)
    {
      return new ShotRecord(false);
    }
  }
  private byte[] readBlock(byte ... expectedCodes) throws DeviceException
  {
    byte[] block;
    // Packets starting with "Waiting" are discarded until a different one arrives.
    do
    {
      block = device.readPacket();
    } while(startsWith(block, "Waiting"));

    if(!isOneOf(block[0],expectedCodes))
    {
      throw new DeviceException("An invalid block of data read (unexpected first byte): "+ HexFormat.toHexString(block));
    }
    return block;
  }

  /**
   * Starts at 0.
   * */
  private int recordValue;
  private void updateRecordValue(byte[] part)
  {
    // Only for LINXGT and LX4: a block whose first byte is 0x39, the same value as the '9' that
    // stops readRecord's scan, carries a big-endian 16-bit value in bytes 1 and 2. For example,
    // 0x01 and 0x2C give 300.
    if(part!=null &&
        part[0]==0x39
        && (device.logger == LocationProvider.LINXGT || device.logger==LocationProvider.LX4)
        && part.length>2)
    {
      recordValue=((part[1]&0xFF)*256)+(part[2]&0xFF);
    }
  }
  public int getRecordValue()
  {
    return recordValue;
  }

  /**
   * A single XOR on all bytes in the block.
   * */
  private class XorChecksum
  {
    /** current checksum value */
    private int crc;

    /**
     * Constructs a new Checksum object.
     */
    XorChecksum()
    {
      reset();
    }

    public void update(byte[] data)
    {
      update(data,data.length);
    }
    public void update(byte[] data, int endIdx)
    {
      for(int i = 0; i < endIdx; i++)
      {
        // Negative bytes sign-extend and set high bits in crc, which is why getValue keeps only
        // the low 8 bits.
        crc^=data[i];
      }
    }
    /**
     * Returns current checksum value.
     */
    public int getValue()
    {
      return crc & 0xFF;
    }

    /**
     * Resets CRC to initial value.
     */
    public void reset() {
      crc = 0;
    }
  }
  private final XorChecksum checksum=new XorChecksum();
  private final BaseDevice device;
  public DraviRia(BaseDevice device)
  {
    this.device=device;
  }

  public ShotRecord readRecord() throws DeviceException
  {
    // Cleared first so that a value from an earlier call does not persist unless this read meets a
    // matching block.
    recordValue=0;
    if(!device.isOpen())
    {
      return null;
    }
    //checks on three consequent blocks, so read 3 blocks and if the check fails, then skip to the next block till there are three consequent
    byte[] p1 = readBlock(), p2, p3;
    // Scans until a block starts with 'G', the character '0' or '9'. A block starting with byte 0,
    // '1' or '4' is tried as a record start: the next block must start with 0, '2' or '5', and the
    // one after with 0, '3' or '6'. On a mismatch the failing block becomes the new candidate, so
    // no block is skipped. A stop block updates recordValue and returns null.
    while(!isOneOf(p1[0],(byte)'G',(byte) '0',(byte) '9'))
    {
      if(isOneOf(p1[0],(byte)0,(byte)'1',(byte)'4'))
      {
        p2=readBlock();
        if(isOneOf(p2[0],(byte)0,(byte)'2',(byte)'5'))
        {
          p3=readBlock();
          if(isOneOf(p3[0],(byte)0,(byte)'3',(byte)'6'))
          {
            return parseRecord(p1,p2,p3);
          }
          p1=p3;
        }
        else
        {
          p1=p2;
        }

      }
      else
      {
        p1=readBlock();
      }
    }
    updateRecordValue(p1);
    return null;
  }
  public ReaderStatus readHeader() throws DeviceException
  {
    // Each readBlock throws unless the first byte is the expected letter, so a status needs an 'S'
    // block followed directly by a 'T' block, apart from skipped "Waiting" packets.
    byte[] p1=readBlock((byte)'S');
    byte[] p2 = readBlock((byte)'T');
    ByteBuffer2 p1bb=new ByteBuffer2(p1);
    ByteBuffer2 p2bb=new ByteBuffer2(p2);
    // The ESN is 12 characters from offset 1, the battery is two ASCII digits at offset 13, and
    // the firmware is five characters at offset 13 of the second block.
    return new ReaderStatus.ReaderStatusBuilder()
              .setEsn(p1bb.readString(1,12))
              .setBattery((byte)p1bb.readAsciiInt(13, 2))
              .setFirmware(p2bb.readString(13, 5))
          .build();
  }
}
