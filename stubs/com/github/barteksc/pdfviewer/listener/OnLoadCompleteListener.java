/*
 * Stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer, not served): told when a
 * document has been opened, with its page count.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
