/*
 * Decodes H.264 access units on a dedicated worker thread into whichever Surface is currently set.
 * Callers push units through offer, which waits for a key frame and resets the bounded queue when
 * it overflows. The worker polls that queue, rebuilds the MediaCodec when the Surface or SPS
 * changes, feeds inputs and drains outputs to the Surface. codecToken is bumped on every codec
 * release, so main-looper render callbacks from a stale codec or Surface are ignored.
 */
package dev.carmode.carplusprobe;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Annex-B frame payload is enqueued directly as the MediaCodec input sample.
 */
public final class VideoDecoder implements VideoOutput {
    public interface Events { void log(String type, String message); void error(String message); }

    /**
     * The unit is never modified after construction, and arrivedNs is stamped when offer builds
     * it, so latency is measured from enqueue time.
     */
    static final class Unit {
        final byte[] au; final byte[] sps; final byte[] pps; final long arrivedNs=System.nanoTime(); final int width,height; final boolean key;
        Unit(byte[] a,byte[] s,byte[] p,int w,int h,boolean k){au=a;sps=s;pps=p;width=w;height=h;key=k;}
    }
    /**
     * surface() always wraps the Surface in a new object, so a comparison by identity detects a
     * change even when the same Surface is set again, and rendered starts false.
     */
    private static final class OutputTarget {
        final Surface surface;
        volatile boolean rendered;
        OutputTarget(Surface s){surface=s;}
    }
    private final ArrayBlockingQueue<Unit> queue=new ArrayBlockingQueue<>(12);
    private final AtomicBoolean running=new AtomicBoolean(true); private final Events ev; private final String source; private final Thread worker;
    /**
     * Render callbacks compare this value with the value they captured when their codec was
     * configured.
     */
    private volatile long codecToken;
    public final AtomicLong received=new AtomicLong(),output=new AtomicLong(),rendered=new AtomicLong();
    private volatile OutputTarget target=new OutputTarget(null); private boolean waitingKey=true;
    private final VideoLatency latency=new VideoLatency();

    public VideoDecoder(String source,Events ev){this.source=source;this.ev=ev;worker=new Thread(this::run,"mvp-video-decoder");worker.start();}
    /**
     * outputReady turns true only after a render callback fires for the current target, so a newly
     * set Surface reads false until its first frame is shown.
     */
    @Override public void surface(Surface s){target=new OutputTarget(s);}    @Override public boolean outputReady(){OutputTarget o=target;return running.get()&&o.surface!=null&&o.surface.isValid()&&o.rendered;}
    @Override public long outputCount(){return output.get();}
    @Override public long renderCount(){return rendered.get();}
    @Override public synchronized void offer(byte[] au,byte[] sps,byte[] pps,int width,int height,boolean key) throws IOException{
        // Every call is counted, even dropped ones. On a full queue the whole queue is cleared. A
        // key frame is still enqueued as the new start, while a non-key frame returns and later
        // frames wait for the next key frame.
        if(!running.get())return; received.incrementAndGet(); if(waitingKey&&!key)return; if(queue.remainingCapacity()==0){queue.clear();waitingKey=true;ev.log("VIDEO_QUEUE_RESET","source="+source+" overflow; waiting for IDR");if(!key)return;}
        waitingKey=false; queue.offer(new Unit(au.clone(),sps.clone(),pps.clone(),width,height,key));
    }

    private void run(){MediaCodec c=null;MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();long pts=0;boolean needIdr=true;byte[] activeSps=null;OutputTarget configuredTarget=null;int pendingInputs=0;long lastInputNs=0;try{while(running.get()){OutputTarget current=target;Surface surface=current.surface;
            try{
            // Losing or replacing the Surface tears down the codec, because the Surface is fixed
            // in configure, and decoding resumes only at a key frame.
            if(c!=null&&(current!=configuredTarget||surface==null||!surface.isValid())){codecToken++;release(c);c=null;ev.log("SURFACE_RECONFIGURE","source="+source+" waiting for IDR; same network session retained");needIdr=true;pendingInputs=0;}
            // The poll waits 40 ms when nothing is in flight or the last input is at least 200 ms
            // old. Otherwise it waits 4 ms, so outputs are drained often.
            boolean inputQuiet=c==null||pendingInputs==0||System.nanoTime()-lastInputNs>=200_000_000L;
            Unit u=queue.poll(inputQuiet?40:4,TimeUnit.MILLISECONDS);
            if(c!=null)pendingInputs=Math.max(0,pendingInputs-drain(c,info));
            if(u!=null&&surface!=null&&surface.isValid()){
            // A changed SPS alters the csd-0 configuration, so the codec is rebuilt and waits for
            // a key frame.
            if(c!=null&&!Arrays.equals(activeSps,u.sps)){codecToken++;release(c);c=null;needIdr=true;pendingInputs=0;}
            if(needIdr&&!u.key)continue;
            // The listener captures this codec, generation and target, and marks only that target
            // rendered.
            if(c==null){if(!u.key)continue;MediaFormat f=MediaFormat.createVideoFormat("video/avc",u.width,u.height);f.setByteBuffer("csd-0",csd(u.sps));f.setByteBuffer("csd-1",csd(u.pps));c=MediaCodec.createDecoderByType("video/avc");c.configure(f,surface,null,0);final long generation=++codecToken;final MediaCodec listenerCodec=c;final OutputTarget listenerTarget=current;c.setOnFrameRenderedListener((mc,ptsUs,nano)->{if(!running.get()||mc!=listenerCodec||generation!=codecToken||target!=listenerTarget)return; listenerTarget.rendered=true;long n=rendered.incrementAndGet();if(n==1||n%30==0)ev.log("FRAME_RENDERED","source="+source+" count="+n+" ptsUs="+ptsUs+"; compositor callback, real Car+ content needs visual verification");},new Handler(Looper.getMainLooper()));c.start();activeSps=u.sps;latency.reset();ev.log("DECODER_CONFIGURED","source="+source+" codec="+c.getName()+" size="+u.width+"x"+u.height);configuredTarget=current;needIdr=false;}
            int i=c.dequeueInputBuffer(10_000);
            // Timestamps are synthetic: each input adds 33333 µs, so the third unit gets 99999. If
            // no input buffer frees within 10 ms, the queue is dropped and decoding waits for a
            // key frame, because later frames would lack their references.
            if(i>=0){ByteBuffer b=c.getInputBuffer(i);if(b==null||b.capacity()<u.au.length)throw new IOException("codec input buffer too small");b.clear();b.put(u.au);pts+=33333;long now=System.nanoTime();lastInputNs=now;latency.submitted(pts,u.arrivedNs,now);c.queueInputBuffer(i,0,u.au.length,pts,0);pendingInputs++;if(needIdr){ev.log("DECODER_RECOVERED","source="+source+" recovery IDR queued; ordinary frames enabled");needIdr=false;}}else{queue.clear();needIdr=true;ev.log("DECODER_BACKPRESSURE","source="+source+" dropped AU; waiting for IDR");}
            }
            if(c!=null)pendingInputs=Math.max(0,pendingInputs-drain(c,info));
            String latencyLine=latency.report(System.nanoTime());
            if(latencyLine!=null)ev.log("VIDEO_LATENCY","source="+source+" "+latencyLine);
            }catch(Exception e){
            // Failures while the output Surface is unchanged and valid end the decoder; otherwise wait for the current Surface and an IDR.
            if(target==current&&surface!=null&&surface.isValid())throw e;
            // A failed pass is reset like a Surface change, so the next pass builds a codec for
            // the current Surface.
            codecToken++;release(c);ev.log("SURFACE_RECOVERY","source="+source+" output changed during codec operation; waiting for current Surface/IDR");needIdr=true;c=null;pendingInputs=0;}
        }}catch(InterruptedException e){Thread.currentThread().interrupt();}catch(Exception e){if(running.get())ev.error("decoder "+e.getClass().getSimpleName()+": "+e.getMessage());}
        finally{codecToken++;release(c);queue.clear();running.set(false);ev.log("DECODER_CLOSED","source="+source+" output="+output.get()+" rendered="+rendered.get());}}

    /**
     * The loop takes at most 16 output buffers without blocking and returns how many it dequeued.
     * Empty buffers are released without rendering, and a format change is logged. Any other
     * status ends the pass.
     */
    private int drain(MediaCodec c,MediaCodec.BufferInfo info){int reported=0;for(int k=0;k<16;k++){int o=c.dequeueOutputBuffer(info,0);if(o>=0){reported++;boolean render=info.size>0;if(render)latency.released(info.presentationTimeUs,System.nanoTime());c.releaseOutputBuffer(o,render);if(render){long n=output.incrementAndGet();if(n==1||n%30==0)ev.log("DECODE_OUTPUT","source="+source+" count="+n+" ptsUs="+info.presentationTimeUs);}}else if(o==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)ev.log("DECODE_FORMAT","source="+source+" "+c.getOutputFormat());else return reported;}return reported;}
    /**
     * csd prefixes the NAL unit with the start code 0,0,0,1. release ignores failures so that
     * release() is still attempted. close skips the join when it is called on the worker, and
     * otherwise waits up to 1.2 s.
     */
    private static ByteBuffer csd(byte[] nal){byte[] w=new byte[nal.length+4];w[3]=1;System.arraycopy(nal,0,w,4,nal.length);return ByteBuffer.wrap(w);} private static void release(MediaCodec c){if(c==null)return;try{c.stop();}catch(Exception ignored){}try{c.release();}catch(Exception ignored){}} @Override public void close(){running.set(false);worker.interrupt();if(Thread.currentThread()!=worker)try{worker.join(1200);}catch(InterruptedException ignored){Thread.currentThread().interrupt();}}
}
