package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple implementation of OverflowStrategy, that attempts to maintain and output the segment
 * of frames that it considers most interesting.
 */
class HighlightOverflowStrategy extends OverflowStrategy {
    /**
     * Directory where the current recorded frames are stored
     */
    transient File bufferDirectory;

    /**
     * Garlador's base directory
     */
    transient File garladorDirectory;

    /**
     * Buffer where the recorded frames are stored
     */
    transient FrameBuffer buffer;

    /**
     * The maximum number of frames stored by this strategy
     */
    private int maxFrames;

    /**
     * The number of frames that will be recorded after a local maximum in intensity is found
     * before the end of the highlight segment is determined
     */
    private int framesAfterPeak;

    /**
     * The current highlight segment, which keeps updating
     */
    private Segment curHighlight;

    /**
     * The current window segment, which keeps sliding forward
     */
    private Segment curWindow;

    /**
     * The score for the current frame, which is reset for every frame recorded
     */
    private AtomicInteger frameScore;

    /**
     * Contains the frameScores of the maxFrames latest frames
     */
    private LinkedList<Integer> frameScores;

    /**
     * Contains the maximum intensity found so far
     */
    private double maxIntensity;

    /**
     * Keeps track of how many of the latest frames that were recorded that did not increase
     * the maximum intensity found
     */
    private int boringFrameCount;

    /**
     * Keeps track of how many frames have been recorded since the recording started
     */
    private int frameNumber;

    /**
     * garladorDirectory is set here once; restore overwrites it from the saved map.
     */
    protected HighlightOverflowStrategy(Context context) {
        super(context);
        this.garladorDirectory = Platform.getGarladorDirectory(context);
    }

    @Override
    public void init(final Recording recording) {
        this.bufferDirectory = Platform.getRecordingDirectory(this.directory, recording.getId());
        this.buffer = new FrameBuffer(this.bufferDirectory);
        maxFrames = recording.getMaxFrames();
        initFramesAfterPeak(recording);
        curHighlight = new Segment(0, 0, 0);
        curWindow = new Segment(0, 0, 0);
        frameScore = new AtomicInteger(0);
        frameScores = new LinkedList<Integer>();
        maxIntensity = 0;
        boringFrameCount = 0;
        frameNumber = 0;
    }

    /**
     * Splits maxFrames around the peak. For example, a peak location of 0.25 with 40 max frames
     * gives 10 frames before and 30 after. The clamp keeps framesAfterPeak within 0 to maxFrames -
     * 1.
     */
    private void initFramesAfterPeak(Recording recording) {
        int framesBeforePeak = (int)Math.ceil(recording.getPeakLocation() * maxFrames);
        // Ensure valid value
        if (framesBeforePeak > maxFrames)
            framesBeforePeak = maxFrames;
        else if (framesBeforePeak <= 0)
            framesBeforePeak = 1;

        framesAfterPeak = maxFrames - framesBeforePeak;
    }

    @Override
    public String getName() {
        return "highlight";
    }

    @Override
    public Map getState() {
        return toMap();
    }

    /**
     * Every key written here must match the key read back in restore. boringFrameCount is
     * stored under "boringFrameNumber" on both sides.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> state = new HashMap<String, String>();
        state.put("bufferDirectory", bufferDirectory.getPath());
        state.put("garladorDirectory", garladorDirectory.getPath());
        state.put("maxFrames", Integer.toString(maxFrames));
        state.put("framesAfterPeak", Integer.toString(framesAfterPeak));
        state.put("curHighlightStart", Integer.toString(curHighlight.start));
        state.put("curHighlightEnd", Integer.toString(curHighlight.end));
        state.put("curHighlightScore", Integer.toString(curHighlight.score));
        state.put("curWindowStart", Integer.toString(curWindow.start));
        state.put("curWindowEnd", Integer.toString(curWindow.end));
        state.put("curWindowScore", Integer.toString(curWindow.score));
        state.put("frameScore", frameScore.toString());
        state.put("frameScores", frameScores.toString());
        state.put("maxIntensity", Double.toString(maxIntensity));
        state.put("frameNumber", Integer.toString(frameNumber));
        state.put("boringFrameNumber", Integer.toString(boringFrameCount));
        return state;
    }

    public void restore(Map<String, String> state) {
        // Don't restore context
        garladorDirectory = new File(state.get("garladorDirectory"));
        bufferDirectory = new File(state.get("bufferDirectory"));

        buffer = FrameBuffer.fromDirectory(bufferDirectory);
        maxFrames = Integer.valueOf(state.get("maxFrames"));
        framesAfterPeak = Integer.valueOf(state.get("framesAfterPeak"));
        int curHighlightStart = Integer.valueOf(state.get("curHighlightStart"));
        int curHighlightEnd = Integer.valueOf(state.get("curHighlightEnd"));
        int curHighlightScore = Integer.valueOf(state.get("curHighlightScore"));
        curHighlight = new Segment(curHighlightStart, curHighlightEnd, curHighlightScore);
        int curWindowStart = Integer.valueOf(state.get("curWindowStart"));
        int curWindowEnd = Integer.valueOf(state.get("curWindowEnd"));
        int curWindowScore = Integer.valueOf(state.get("curWindowScore"));
        curWindow = new Segment(curWindowStart, curWindowEnd, curWindowScore);
        frameNumber = Integer.valueOf(state.get("frameNumber"));
        maxIntensity = Double.valueOf(state.get("maxIntensity"));
        boringFrameCount = Integer.valueOf(state.get("boringFrameNumber"));
        frameScore = new AtomicInteger(Integer.valueOf(state.get("frameScore")));
        String frameScoresList = state.get("frameScores");
        frameScores = new LinkedList<Integer>();
        // Expected format "[frameScore0, frameScore1, ...]"
        StringTokenizer st = new StringTokenizer(frameScoresList, "[, ]");
        while (st.hasMoreTokens()) {
            Integer score = Integer.valueOf(st.nextToken());
            frameScores.add(score);
        }
    }

    @Override
    public List<File> getFiles() {
        // Runs a last comparison first, so a window that scores at least as well as the stored
        // highlight replaces it before the files are collected.
        checkHighlight();
        buffer.setHighlight(curHighlight.start, curHighlight.end);
        buffer.setWindow(curWindow.start, curWindow.end);
        return buffer.getFiles();
    }

    @Override
    public void addFrameScore(int score) {
        frameScore.getAndAdd(score);
    }

    /**
     * Record a frame in the current window
     * @param frame The recorded frame
     * @param rawName The name of the file
     */
    @Override
    public void onFrame(Frame frame, String rawName) {
        // Order matters. recordFrame sets curWindow.end, which slideWindow reads. checkIntensity
        // needs the new score already in frameScores.
        recordFrame(frame);
        slideWindow();
        checkIntensity();
        // Equality rather than >= makes this fire once per run of non-increasing frames. The
        // counter resets only on a new maximum.
        if(boringFrameCount == framesAfterPeak)
            checkHighlight();
        ++frameNumber;
    }

    private void slideWindow() {
        // curWindow.end equals frameNumber here. With 10 max frames at frame 12, frame 2 is
        // dropped and the window becomes 3..12. Negative numbers during the first frames are never
        // removed.
        int oldestFrame = curWindow.end - maxFrames;
        if (isOutsideHighlight(oldestFrame)) {
            buffer.removeFrame(oldestFrame);
        }
        // Once full, the list briefly holds maxFrames + 1 scores after recordFrame. Removing the
        // head brings it back to maxFrames.
        if (frameNumber >= maxFrames) { // Window is full, drop the oldest frame
            int oldestScore = frameScores.remove(0); // remove oldest frame
            curWindow.start = oldestFrame + 1;
            curWindow.score -= oldestScore;
        }
    }

    private boolean isOutsideHighlight(int frameNbr) {
        return (frameNbr >= 0
                && (frameNbr < curHighlight.start
                    || frameNbr > curHighlight.end));
    }

    private void recordFrame(Frame frame) {
        // Takes the accumulated score and resets it in one atomic step. Scores added afterwards
        // count toward the next frame.
        int score = frameScore.getAndSet(0);
        frameScores.add(score);
        curWindow.end = frameNumber;
        curWindow.score += score;
        buffer.addFrame(frame, frameNumber);
    }

    /**
     * Determine whether current intensity is higher or lower than previous max intensity.
     * If current intensity is higher than max, update max intensity and zero the boring frames
     * counter. Otherwise, increment boringFrames.
     *
     * Current intensity is computed as a weighted sum of the maxFrames latest frames.
     */
    private void checkIntensity() {
        double newIntensity = computeIntensity();
        // Ties count as a new maximum and reset the boring counter.
        if (newIntensity >= maxIntensity) {
            maxIntensity = newIntensity;
            boringFrameCount = 0;
        } else {
            ++boringFrameCount;
        }
    }

    /**
     * Compute current intensity as a weighted sum of the latest maxFrames frames.
     * The weight decays exponentially with age.
     * @return The weighted sum of the intensity.
     */
    private double computeIntensity() {
        double intensity = 0;
        // With scores [a, b, c], the result is a*0.9^3 + b*0.9^2 + c. The newest score is added
        // unweighted. The list is never empty here, because recordFrame has just appended.
        for (int i = 0; i < frameScores.size() - 1; ++i) {
            intensity += frameScores.get(i) * Math.pow(0.9, frameScores.size() - i);
        }
        intensity += frameScores.get(frameScores.size() - 1);
        return intensity;
    }

    private void checkHighlight() {
        // Ties favour the newer window.
        if (curWindow.score >= curHighlight.score) {
            writeHighlightFrames();
            copyWindowToHighlight();
        }
    }

    private static class Segment {
        private int start;
        private int end;
        private int score;

        public Segment(int start, int end, int score) {
            this.start = start;
            this.end = end;
            this.score = score;
        }
    }

    private void copyWindowToHighlight() {
        curHighlight.end = curWindow.end;
        curHighlight.start = curWindow.start;
        curHighlight.score = curWindow.score;
    }

    private void writeHighlightFrames() {
        // Deletes only the part of the old highlight before the new window starts. Frames it
        // shares with the window stay on disk.
        int lastFrame = Math.min(curHighlight.end, curWindow.start - 1);
        for (int f=curHighlight.start; f<=lastFrame; ++f ) {
            buffer.removeFrame(f);
        }
    }
}
