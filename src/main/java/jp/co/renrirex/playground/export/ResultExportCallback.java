/*
 * Receives export progress updates and a final file-and-exception result.
 */
package jp.co.renrirex.playground.export;

import java.io.File;

public interface ResultExportCallback {
    void onProgress(float progress);

    void onDone(File file, Exception exception);
}
