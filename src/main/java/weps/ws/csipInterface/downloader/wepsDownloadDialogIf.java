package weps.ws.csipInterface.downloader;

/**
 * Progress window that the CSIP data download reports to.
 */
public interface wepsDownloadDialogIf {

    void setProgress(int value);

    void setProgressMax(int max);

    void setProgressIndeterminate(boolean value);

    void setProgressComplete();

    void appendMsgTxt(String msg);

    /** Starts timing one transfer. */
    void startSpeedTimer();

    /** Ends the transfer started by startSpeedTimer, which moved the given number of bytes. */
    void stopSpeedTimer(long bytes);
}
