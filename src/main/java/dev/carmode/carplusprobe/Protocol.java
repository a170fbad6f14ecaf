/*
 * Frames and unframes messages for seven fixed channels and builds or reads the field-encoded
 * bodies carried inside them. Channels with an 8-byte header carry a 16-bit length, a 16-bit word
 * that is ignored, and a 32-bit id. Channels with a 12-byte header carry a 32-bit length, a 32-bit
 * timestamp and the id. Outgoing bodies are built by concatenating fields, text and message output
 * with join. Incoming bodies are decoded by parse into a field-number map, which string and
 * integer then read.
 */
package dev.carmode.carplusprobe;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Big-endian channel frame codec and a minimal protobuf-style field reader and writer. */
public final class Protocol {
  /**
   * header selects one of the two layouts; limit caps the body length in bytes.
   */
  public enum Channel {
    CMD(7240, 8, 32767), VIDEO(8240, 12, 0x200000), MEDIA(9240, 12, 0x200000),
    TTS(9241, 12, 0x200000), VR(9242, 12, 0x200000), TOUCH(9340, 8, 32767), DATA(9440, 8, 32767);
    public final int port;
    public final int header;
    public final int limit;
    Channel(int port,int header,int limit){this.port=port;this.header=header;this.limit=limit;}
  }

  public static final class Frame {
    public final int id;
    public final long timestamp;
    public final byte[] body;
    public Frame(int id, long timestamp, byte[] body){this.id=id;this.timestamp=timestamp;this.body=body;}
  }

  public static Frame read(InputStream in, Channel channel) throws IOException {
    int first = in.read();
    // End of stream before any header byte is a clean end between frames and returns null; end of
    // stream inside a frame throws from fully.
    if(first < 0) return null;
    byte[] header = new byte[channel.header];
    header[0] = (byte)first;
    fully(in, header, 1, header.length - 1);
    ByteBuffer source = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
    // Lengths are masked to unsigned, so 0xFFFF reads as 65535 and fails the 32767 limit instead
    // of turning negative.
    long length = channel.header == 8
      ? source.getShort() & 0xffffL : source.getInt() & 0xffffffffL;
    long timestamp = 0;
    if(channel.header == 8) source.getShort();
    else timestamp = source.getInt() & 0xffffffffL;
    int id = source.getInt();
    // Checked before allocating, so a corrupt header cannot cause a huge buffer.
    if(length > channel.limit) throw new IOException("frame length exceeds " + channel + " limit: " + length);
    byte[] body = new byte[(int)length];
    fully(in, body, 0, body.length);
    return new Frame(id, timestamp, body);
  }

  public static byte[] encode(Channel channel, Frame frame) throws IOException {
    // On 8-byte channels the 32767 limit also keeps the length within a positive short.
    if(frame.body.length > channel.limit) throw new IOException("outbound length exceeds channel limit");
    ByteBuffer header = ByteBuffer.allocate(channel.header + frame.body.length).order(ByteOrder.BIG_ENDIAN);
    if(channel.header == 8) header.putShort((short)frame.body.length).putShort((short)0);
    else header.putInt(frame.body.length).putInt((int)frame.timestamp);
    header.putInt(frame.id).put(frame.body);
    return header.array();
  }

  private static void fully(InputStream in, byte[] target, int offset, int length) throws IOException {
    // The deadline counts from the call's start; socket read timeouts are retried only until it
    // passes, so a stalled frame fails after about five seconds.
    long deadline = System.nanoTime() + 5_000_000_000L;
    int done = 0;
    while(done < length) {
      try {
        int n = in.read(target, offset + done, length - done);
        if(n < 0) throw new EOFException("truncated frame");
        // A zero-byte read with bytes still wanted is treated as an error rather than retried,
        // which avoids a busy loop.
        if(n == 0) throw new IOException("zero-length read");
        done += n;
      } catch(SocketTimeoutException timeout) {
        if(System.nanoTime() >= deadline) throw new IOException("partial frame stalled 5s", timeout);
      }
    }
  }

  /**
   * Pairs alternate field number and value, each written as a varint tag with wire type 0 followed
   * by a varint value; for example, fields(1, 150) yields 08 96 01.
   */
  public static byte[] fields(long... pairs) {
    if(pairs.length % 2 != 0) throw new IllegalArgumentException("field/value pairs");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(int i=0;i<pairs.length;i+=2){varint(out,pairs[i]<<3);varint(out,pairs[i+1]);}
    return out.toByteArray();
  }

  public static byte[] text(int field, String value){return message(field,value.getBytes(StandardCharsets.UTF_8));}
  /**
   * Wire type 2 layout: tag (field<<3|2), varint length, then the raw bytes; text uses the
   * string's UTF-8 bytes.
   */
  public static byte[] message(int field, byte[] value){
    ByteArrayOutputStream out=new ByteArrayOutputStream();varint(out,(field<<3)|2);varint(out,value.length);out.write(value,0,value.length);return out.toByteArray();
  }
  public static byte[] join(byte[]...parts){ByteArrayOutputStream out=new ByteArrayOutputStream();for(byte[]part:parts)out.write(part,0,part.length);return out.toByteArray();}
  public static String string(Map<Integer,Object> values,int field)throws IOException{
    Object value=values.get(field);
    // Fails both when the field is absent and when it was a varint, which parse stores as a Long.
    if(!(value instanceof byte[]))throw new IOException("missing/wrong string field "+field);
    // The strict decoder raises on invalid bytes instead of substituting replacement characters.
    try{return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap((byte[])value)).toString();}
    catch(CharacterCodingException invalid){throw new IOException("invalid UTF-8 field "+field,invalid);}
  }
  /**
   * Little-endian groups of 7 bits with the high bit as a continuation flag; the unsigned shift
   * makes negative values take ten bytes, so -1 becomes nine 0xFF bytes then 0x01.
   */
  public static void varint(ByteArrayOutputStream out,long v){
    do{int b=(int)(v&0x7f);v>>>=7;out.write(b|(v!=0?0x80:0));}while(v!=0);
  }

  /** Reads varint and length-delimited fields; fixed-width fields are skipped. */
  public static Map<Integer,Object> parse(byte[] body)throws IOException{
    // The one-element array lets number advance a shared cursor. A repeated field number keeps its
    // first position in the map but its latest value.
    Map<Integer,Object> out=new LinkedHashMap<>();int[] pos={0};
    while(pos[0]<body.length){
      long tag=number(body,pos);
      int field=(int)(tag>>>3),wire=(int)(tag&7);
      // Field numbers must lie in 1 to 2^29-1.
      if(field<1||field>(1<<29)-1)throw new IOException("invalid field tag");
      // Wire type 0 stores a Long. Wire type 2 stores a copied byte array after checking its
      // length against the bytes left. Wire types 1 and 5 only skip 8 or 4 bytes. Every other wire
      // type is rejected.
      if(wire==0)out.put(field,number(body,pos));
      else if(wire==2){long n=number(body,pos);if(n<0||n>body.length-pos[0])throw new IOException("field truncated");out.put(field,Arrays.copyOfRange(body,pos[0],pos[0]+(int)n));pos[0]+=(int)n;}
      else if(wire==1||wire==5){int n=wire==1?8:4;if(n>body.length-pos[0])throw new IOException("fixed field truncated");pos[0]+=n;}
      else throw new IOException("unsupported wire type "+wire);
    }
    return out;
  }
  /**
   * At shift 63 the tenth byte may set only its lowest bit, since higher bits would not fit in 64
   * bits.
   */
  private static long number(byte[] data,int[] box)throws IOException{long value=0;for(int shift=0;shift<70;shift+=7){if(box[0]>=data.length)throw new IOException("varint truncated");int b=data[box[0]++]&0xff;if(shift==63&&(b&0xfe)!=0)throw new IOException("varint overflow");value|=(long)(b&0x7f)<<shift;if((b&0x80)==0)return value;}throw new IOException("varint too long");}
  /**
   * Returns d when the field is missing or was length-delimited.
   */
  public static long integer(Map<Integer,Object> m,int f,long d){return m.get(f) instanceof Long?(Long)m.get(f):d;}
  /**
   * Pads to at least five uppercase hex digits, for example 255 gives 0x000FF.
   */
  public static String hex(int v){return String.format(Locale.ROOT,"0x%05X",v);}
  private Protocol(){}
}
