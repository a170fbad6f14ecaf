/*
 * Maps pointer positions on a displayed video rectangle into the encoded video's pixel grid. fit
 * letterboxes to keep the aspect ratio, stretch fills the panel, and retarget keeps the rectangle
 * but changes the target domain.
 */
package dev.carmode.carplusprobe;

public final class VideoGeometry {
    public final int left, top, width, height, videoWidth, videoHeight;
    private VideoGeometry(int left,int top,int width,int height,int videoWidth,int videoHeight){
        this.left=left; this.top=top; this.width=width; this.height=height;
        this.videoWidth=videoWidth; this.videoHeight=videoHeight;
    }
    public static VideoGeometry fit(int viewportW,int viewportH,int videoW,int videoH){
        // Any non-positive size gives an empty rectangle, which contains always rejects.
        if(viewportW<=0||viewportH<=0||videoW<=0||videoH<=0)
            return new VideoGeometry(0,0,0,0,videoW,videoH);
        // Full width is tried first, using long math to avoid int overflow. A 1920x1080 panel with
        // 800x480 video gives height 1152, which is too tall, so width becomes 1800, left 60 and
        // top 0.
        int width=viewportW, height=(int)((long)videoH*viewportW/videoW);
        if(height>viewportH){ width=(int)((long)videoW*viewportH/videoH); height=viewportH; }
        return new VideoGeometry((viewportW-width)/2,(viewportH-height)/2,
                width,height,videoW,videoH);
    }

    /** Full-panel geometry without letterboxing. */
    public static VideoGeometry stretch(int viewportW,int viewportH,int videoW,int videoH){
        return new VideoGeometry(0,0,Math.max(0,viewportW),Math.max(0,viewportH),videoW,videoH);
    }

    /** Keep the physical letterbox rectangle but retarget mapping to a new encoded domain. */
    public VideoGeometry retarget(int newVideoWidth,int newVideoHeight){
        if(newVideoWidth<=0||newVideoHeight<=0)
            throw new IllegalArgumentException("touch domain");
        return new VideoGeometry(left,top,width,height,newVideoWidth,newVideoHeight);
    }
    public boolean contains(float x,float y){
        // Right and bottom edges are exclusive.
        return width>0&&height>0&&Float.isFinite(x)&&Float.isFinite(y)&&
                x>=left&&y>=top&&x<left+width&&y<top+height;
    }
    public int[] map(float x,float y){
        if(!contains(x,y)) throw new IllegalArgumentException("pointer outside displayed video");
        // The offset is scaled and then clamped to [0, size-1], since rounding near the far edge
        // can reach videoWidth or videoHeight.
        return new int[]{Math.min(videoWidth-1,Math.max(0,Math.round((x-left)*videoWidth/width))),
                Math.min(videoHeight-1,Math.max(0,Math.round((y-top)*videoHeight/height)))};
    }
    @Override public String toString(){
        return "rect="+left+","+top+","+width+","+height+" video="+videoWidth+"x"+videoHeight;
    }
}
