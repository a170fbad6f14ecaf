/*
 * Splits an Annex-B H.264 byte stream, fed in arbitrary chunks, into NAL units and groups them
 * into access units for the Sink, together with the latest SPS, PPS and the picture size parsed
 * from the SPS. Bytes from the last start code onward stay in pending until a later start code
 * proves that unit complete, and finish drains them. Units are dropped until one contains an IDR
 * slice, and nothing is emitted before both SPS and PPS are seen.
 */
package dev.carmode.carplusprobe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class AvcStream {
 /**
  * Caps both the unconsumed input and one assembled access unit.
  */
 private static final int LIMIT = 2 * 1024 * 1024;
 public interface Sink { void unit(byte[] access, byte[] sps, byte[] pps, int width, int height, boolean key) throws IOException; }
 private final Sink sink; private byte[] pending = new byte[0];
 private ByteArrayOutputStream picture = new ByteArrayOutputStream();
 private byte[] sps, pps; private int width, height; private boolean vcl, key, waitingKey = true;
 public AvcStream(Sink sink) { this.sink = sink; }

 public void offer(byte[] chunk) throws IOException {
  if (pending.length + chunk.length > LIMIT) throw new IOException("H264 pending exceeds 2MiB");
  byte[] all = Arrays.copyOf(pending, pending.length + chunk.length); System.arraycopy(chunk, 0, all, pending.length, chunk.length);
  // Skipping n - 1 after a match keeps the zeros of a 4-byte prefix from being matched again as a
  // 3-byte one.
  ArrayList<int[]> starts = new ArrayList<>(); for (int i = 0; i + 2 < all.length; i++) { int n = prefix(all, i); if (n > 0) { starts.add(new int[]{i, n}); i += n - 1; } }
  // Up to 16 bytes without a start code are held back, since they may be an incomplete prefix.
  if (starts.isEmpty()) { if (all.length <= 16) pending = all; else throw new IOException("VIDEO_FORMAT_UNSUPPORTED: no Annex-B start code; encrypted/AVCC data requires confirmed format"); return; }
  if (starts.get(0)[0] != 0) throw new IOException("bytes before H264 start code");
  for (int i = 0; i + 1 < starts.size(); i++) nal(Arrays.copyOfRange(all, starts.get(i)[0] + starts.get(i)[1], starts.get(i+1)[0]));
  int[] last = starts.get(starts.size() - 1); pending = Arrays.copyOfRange(all, last[0], all.length);
  // Flushes early when the held unit already begins a new picture, so a finished picture is not
  // delayed until the next chunk arrives.
  if (vcl && startsPicture(pending, last[1])) flush();
 }
 public void finish() throws IOException { if (pending.length > 0) { int n=prefix(pending,0); if (n==0) throw new IOException("truncated H264 prefix"); nal(Arrays.copyOfRange(pending,n,pending.length)); } pending=new byte[0]; flush(); }

 private static int prefix(byte[] b, int i) { if (i+2 < b.length && b[i]==0 && b[i+1]==0) { if (b[i+2]==1) return 3; if (i+3 < b.length && b[i+2]==0 && b[i+3]==1) return 4; } return 0; }
 /**
  * For slices, a set top bit after the header means first_mb_in_slice is 0 in exp-Golomb, so the
  * slice is the first of a picture.
  */
 private static boolean startsPicture(byte[] b, int i) { if (i>=b.length || (b[i]&0x80)!=0) return false; int t=b[i]&31; if (t==9 || t==7 || t==8) return true; return (t==1||t==5) && i+1 < b.length && (b[i+1]&0x80)!=0; }

 private void nal(byte[] n) throws IOException {
  if (n.length == 0) return; if ((n[0]&0x80)!=0) throw new IOException("invalid H264 forbidden bit"); int t = n[0]&31;
  if (t == 9 || (vcl && (t == 7 || t == 8)) || (vcl && (t == 1 || t == 5) && new Bits(n).ue() == 0)) flush();
  if (t == 7) { sps = n.clone(); int[] d = dimensions(n); width = d[0]; height = d[1]; }
  if (t == 8) pps = n.clone();
  if (t == 1 || t == 5) { vcl = true; key |= t == 5; }
  if (picture.size() + n.length + 4 > LIMIT) throw new IOException("H264 access unit exceeds 2MiB");
  picture.write(new byte[]{0,0,0,1}); picture.write(n); }
 /**
  * Only pictures containing a slice reach the sink, and the buffer and flags reset either way.
  */
 private void flush() throws IOException { if (vcl && sps != null && pps != null && (!waitingKey || key)) { waitingKey=false; sink.unit(picture.toByteArray(), sps, pps, width,height,key); } picture.reset(); vcl=false; key=false; }

 static final class Bits { final byte[] d; int bit;
  /**
   * Drops emulation-prevention bytes, turning 00 00 03 into 00 00, and skips the one-byte NAL
   * header.
   */
  Bits(byte[] nal) { ByteArrayOutputStream out=new ByteArrayOutputStream(); int z=0; for (int i=1;i<nal.length;i++) { int b=nal[i]&255; if (z>=2&&b==3) { z=0; continue; } out.write(b); z=b==0?z+1:0; } d=out.toByteArray(); }
  int u(int n) throws IOException { if (n<0||n>31||bit+n>d.length*8) throw new IOException("truncated SPS/slice"); int v=0; for(int i=0;i<n;i++,bit++) v=(v<<1)|((d[bit/8]>>(7-bit%8))&1); return v; }
  /**
   * Counts leading zeros z and returns 2^z - 1 plus the next z bits; bits 00101 give 3 + 1 = 4,
   * which se maps to -2.
   */
  int ue() throws IOException { int z=0; while (u(1)==0) if (++z>28) throw new IOException("exp-Golomb limit"); return (1<<z)-1+u(z); }
  int se() throws IOException { int v=ue(); return (v&1)==0?-(v/2):(v+1)/2; } }

 public static int[] dimensions(byte[] sps) throws IOException {
  Bits b=new Bits(sps); int p=b.u(8); b.u(16); b.ue(); int chroma=1, sep=0;
  // High profiles carry chroma format, bit depths and optional scaling lists, which are read only
  // to move past them.
  if (java.util.Arrays.asList(100,110,122,244,44,83,86,118,128,138,139,134,135).contains(p)) { chroma=b.ue(); if (chroma>3) throw new IOException("invalid chroma"); if (chroma==3) sep=b.u(1); b.ue(); b.ue(); b.u(1); if (b.u(1)==1) for (int i=0;i<(chroma!=3?8:12);i++) if (b.u(1)==1) { int last=8,next=8; for (int j=0;j<(i<6?16:64);j++) { if (next!=0) next=(last+b.se()+256)%256; if (next!=0) last=next; } } }
  b.ue(); int poc=b.ue(); if (poc==0) b.ue(); else if (poc==1) { b.u(1); b.se(); b.se(); int n=b.ue(); if (n>256) throw new IOException("SPS cycle limit"); for(int i=0;i<n;i++)b.se(); } else if (poc>2) throw new IOException("SPS POC");
  b.ue(); b.u(1); int w=b.ue(), h=b.ue(); int frame=b.u(1); if (frame==0) b.u(1); b.u(1);
  int l=0,r=0,t=0,bo=0; if (b.u(1)==1) { l=b.ue(); r=b.ue(); t=b.ue(); bo=b.ue(); }
  // Separate colour planes crop like monochrome (ChromaArrayType 0).
  int sx=sep==1?0:chroma, sy=sx==1?2:1; long width=(long)(w+1)*16-(long)(l+r)*(sx==0||sx==3?1:2);
  // Rows double when frame_mbs_only is 0; for w = 119, h = 67, frame = 1, chroma 1 and bottom crop
  // 4, width is 1920 and height is 68 * 16 - 4 * 2 = 1080.
  long height=(long)(2-frame)*(h+1)*16-(long)(t+bo)*sy*(2-frame);
  if (width<16||height<16||width>4096||height>4096) throw new IOException("unsupported SPS dimensions "+width+"x"+height); return new int[]{(int)width,(int)height};
 }
}
