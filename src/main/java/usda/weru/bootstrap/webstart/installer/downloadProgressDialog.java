package usda.weru.bootstrap.webstart.installer;

import usda.weru.weps.webstart.wepsModelessDialog;
import weps.ws.csipInterface.downloader.wepsDownloadDialogIf;

/**
 * The install progress window: the message window with its progress bar, which also times each
 * transfer to give the average download speed.
 */
public class downloadProgressDialog extends wepsModelessDialog implements wepsDownloadDialogIf {

    /**
     * At least 1 ms per transfer; nanoseconds truncate to whole ms, so 2.9 ms counts as 2.
     */
    private static final long serialVersionUID = 1L;

    private long speedTimerStart;
    private long totalBytes = 0;
    private long totalMillis = 0;

    @Override
    public void setProgress(int value) {
        getProgressBar().setValue(value);
    }

    @Override
    public void setProgressMax(int max) {
        getProgressBar().setMaximum(max);
    }

    @Override
    public void setProgressComplete() {
        // An indeterminate bar shows an animation, not its value, so that mode is switched off
        // before filling the bar.
        getProgressBar().setIndeterminate(false);
        getProgressBar().setValue(getProgressBar().getMaximum());
    }

    public void incProgress() {
        getProgressBar().setValue(getProgressBar().getValue() + 1);
    }

    @Override
    public void appendMsgTxt(String msg) {
        appendText(msg);
    }

    @Override
    public void startSpeedTimer() {
        speedTimerStart = System.nanoTime();
    }

    @Override
    public void stopSpeedTimer(long bytes) {
        totalMillis += Math.max(1, (System.nanoTime() - speedTimerStart) / 1000000);
        totalBytes += bytes;
    }

    /**
     * @return the average speed of the timed transfers in bytes per second, 0 before any
     */
    public float getSpeedAvg() {
        // Example: 5,000,000 bytes over 2,000 ms gives 2,500,000 bytes per second.
        return totalMillis == 0 ? 0 : totalBytes * 1000f / totalMillis;
    }
}
