/*
 * Accumulates one timing window at a time for the current output route and closes it into a Sample
 * when sample is called, after which a new window starts at that moment. Callers report packets,
 * writes, blocking, route queries and drops between samples. Boundaries break gap measurement, and
 * a route change also discards history. Closed windows are kept as a short history that is
 * attached only to samples that flag a problem.
 */
package dev.carmode.carplusprobe;

import java.util.ArrayDeque;

// Collects per-window audio input, write and route timing and reports each window as a staged sample.
final class AudioTiming {
 private int route;
 /**
  * -1 marks a maximum with no measurement yet, and since == 0 means no window has started.
  */
 private long since, inputGap = -1, writeGap = -1, writeWait, routeMs = -1;
 private long lastWrite = -1, lastInput = -1; private boolean sourceGap, continuous, followup, priorSignal; private long lastPacketMs; private int inputs, writes, drops;
 private String previous = "none";
 private final ArrayDeque<String> priorWindows=new ArrayDeque<>(4);

 /**
  * Resets continuity so that the first packet or write after a boundary is never compared with one
  * before it.
  */
 synchronized void boundary(int newRoute, long nowMs) {
  lastWrite=-1; lastInput=-1; continuous=false; priorSignal=false;
  if (route != newRoute) { clear(nowMs); previous="none"; priorWindows.clear(); followup=false; route=newRoute; }
 }

 synchronized void input(long nowMs, int newRoute, long packetMs, boolean audibleSignal) {
  if (newRoute != route) boundary(newRoute,nowMs);
  if (since==0) since=nowMs;
  // A source gap needs two audible packets in a row, less than 1500 ms apart and at least 120 ms
  // later than the previous packet's length; with 20 ms packets a 150 ms gap counts and 130 ms
  // does not.
  if (lastInput >= 0) { long gap=nowMs-lastInput; inputGap=Math.max(inputGap,gap); if (priorSignal && audibleSignal && gap < 1500 && gap >= lastPacketMs + 120) sourceGap = true; }
  priorSignal=audibleSignal; lastPacketMs=packetMs;
  lastInput=nowMs; inputs++;
 }
 /**
  * Writes and blocking are counted only for route 0, and other routes report -1 for write wait.
  */
 synchronized void write(long nowMs, long blockedMs) {
  if (route != 0) return; writeWait=Math.max(writeWait,blockedMs); if (lastWrite >= 0) writeGap=Math.max(writeGap,nowMs-lastWrite); lastWrite=nowMs; writes++;
 }
 synchronized void blocked(long durationMs) { if (route == 0) writeWait=Math.max(writeWait,durationMs); }
 synchronized void routeQuery(long durationMs) { routeMs=Math.max(routeMs,durationMs); }
 synchronized void dropped() { drops++; }
 synchronized void audibleInput() { continuous=true; }
 private String outputName() { return switch(route){case 0->"phone_track";case 1->"browser";case 2->"carplay";default->"browser_and_carplay";}; }
 synchronized String snapshot(long nowMs) { return "output="+outputName()+" windowMs="+(since==0?0:nowMs-since)+" inputPackets="+inputs+" maxInputGapMs="+inputGap+" successfulWrites="+writes+" maxWriteGapMs="+writeGap+" maxWriteWaitMs="+(route==0?writeWait:-1)+" queueDrops="+drops+" maxRouteQueryMs="+routeMs+" previousWindow={"+previous+"} earlierWindows="+priorWindows; }

 /**
  * Returns null until a window has begun.
  */
 synchronized Sample sample(long nowMs, long ongoingMs, int routeType, int underrunDelta, long oldestAgeMs) {
  if (since == 0) return null;
  // A window with no activity clears all history, so the next sample is not tagged as a follow-up.
  if (inputs == 0 && writes == 0 && writeWait == 0 && drops == 0) { previous="none"; priorWindows.clear(); priorSignal=false; followup=false; lastWrite=-1; lastInput=-1; clear(nowMs); return null; }
  // Raised only for route 0 while audibleInput has marked the window, and only when a write
  // blocked 120 ms or more, a packet was dropped or underruns grew.
  boolean anomaly = route == 0 && continuous && (writeWait>=120 || drops>0 || underrunDelta>0);
  String current="startMs="+since+" windowMs="+(nowMs-since)+" output="+outputName()+" inputPackets="+inputs+" maxInputGapMs="+inputGap+" successfulWrites="+writes+" maxWriteGapMs="+(writes>0?writeGap:-1)+" maxWriteWaitMs="+(route==0?writeWait:-1)+" maxRouteQueryMs="+routeMs+" ongoingRouteQueryMs="+ongoingMs+" routeType="+(route==0?routeType:-1)+" queueDrops="+drops+" underrunDelta="+(route==0?underrunDelta:-1)+" lastQueueAgeMs="+oldestAgeMs;
  // An anomaly outranks an input gap, and the window after either one is tagged
  // AUDIO_TIMING_AFTER.
  String stage=anomaly?"AUDIO_TIMING_ANOMALY":sourceGap?"AUDIO_INPUT_GAP":followup?"AUDIO_TIMING_AFTER":"AUDIO_TIMING";
  Sample out=new Sample(stage,current+((anomaly||sourceGap)?" previousWindow={"+previous+"} earlierWindows="+priorWindows:""));
  // History is attached before it rotates; the queue keeps the three newest earlier windows, so
  // after closing windows a to e it holds b, c, d while e becomes previous.
  if (!previous.equals("none")) { if (priorWindows.size()==3) priorWindows.removeFirst(); priorWindows.addLast(previous); }
  previous=current; followup=anomaly||sourceGap; clear(nowMs); return out;
 }

 static final class Sample { final String stage; final String detail; Sample(String stage, String detail) { this.stage=stage; this.detail=detail; } }

 private void clear(long nowMs) { since=nowMs; writeGap=-1; inputGap=-1; writeWait=0; sourceGap=false; routeMs=-1; drops=0; writes=0; inputs=0; continuous=false; }
}
