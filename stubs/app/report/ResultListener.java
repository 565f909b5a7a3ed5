/*
 * Stand-in for the promotion SDK's result callback (app.report), which can't be had here. Only
 * the methods the plug-in implements.
 */
package app.report;

public interface ResultListener {
    void onStep(String step);

    void onSuccess();

    void onError(String error);
}
