package rs.lib.mp.display;

public final class MovieClip extends TextureSprite {

    private final TextureRegion[] subTextures;
    private int frameIndex = 0;
    private final int frameStep = 1;
    private final boolean loop = true;
    private boolean playing = false;

    /**
     * MovieClip — a display object that plays frame-based animations using texture regions.
     *
     * @param subTextures the frames (texture regions) that make up the animation
     */
    public MovieClip(TextureRegion[] subTextures) {
        // The first frame is shown immediately, so the array must not be empty.
        super(subTextures[0], false, 2, null);
        this.subTextures = subTextures;
        // Update must be enabled so that doUpdateTransform runs every frame to advance playback.
        isUpdateEnabled = true;
    }

    /**
     * The index of the current frame.
     */
    public final int getFrameIndex() {
        return frameIndex;
    }

    /**
     * The total number of frames in this movie clip.
     */
    public final int getFrameCount() {
        return subTextures.length;
    }

    public final TextureRegion[] getSubTextures() {
        return subTextures;
    }

    public final TextureRegion[] getFrames() {
        return subTextures;
    }

    /**
     * Jump to the specified frame and display it.
     * @param frame the frame index to show
     */
    public final void gotoFrame(int frame) {
        playing = false;
        frameIndex = frame;
        var subTextures = this.subTextures;
        // The index is wrapped for display, while frameIndex keeps the raw value.
        var subTexture = subTextures[frame % subTextures.length];
        setSubTexture(subTexture);
    }

    @Override
    protected void doUpdateTransform() {
        if (!playing) return;
        int newFrameIndex = frameIndex + this.frameStep;
        frameIndex = newFrameIndex;
        // Because loop is always true, the clamping branch below is never reached.
        if (loop || newFrameIndex < subTextures.length) {
            var subTextures = this.subTextures;
            var subTexture = subTextures[newFrameIndex % subTextures.length];
            setSubTexture(subTexture);
        }
        else if (newFrameIndex > subTextures.length - 1) {
            this.gotoFrame(subTextures.length - 1);
        }
    }

    /**
     * Stop playback at the current frame.
     */
    public final void stop() {
        playing = false;
    }
}
