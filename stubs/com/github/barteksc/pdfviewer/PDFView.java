/*
 * Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc:android-pdf-viewer, not served): a
 * view that shows one page of a PDF at a time, rendered by android.graphics.pdf.PdfRenderer and
 * scaled to fit. Where the platform renderer cannot run (it has no Robolectric implementation), the
 * served pdfbox-android opens and renders the document instead. A fling or a tap on the right/left
 * half goes to the next/previous page. fromFile/fromUri return a Configurator; load() opens the
 * document and reports through onLoad or onError.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private PDDocument document;
    private int pageCount;
    private int currentPage;
    private Bitmap pageBitmap;
    private int bitmapPage = -1;
    private final Rect destination = new Rect();
    private final GestureDetector gestures;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // In this stub a tap turns the page according to which half of the view was
                // tapped; in AndroidPdfViewer a single tap reaches only the onTap listener and the
                // scroll handle and never changes the page.
                jumpTo(e.getX() > getWidth() / 2f ? currentPage + 1 : currentPage - 1);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                jumpTo(velocityX < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(null, uri);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Shows a page, 0-based; out-of-range pages are clamped. */
    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        int clamped = Math.max(0, Math.min(pageCount - 1, page));
        if (clamped != currentPage) {
            currentPage = clamped;
            invalidate();
        }
    }

    /** Closes the document and frees the page bitmap. */
    public void recycle() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        bitmapPage = -1;
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // Nothing more to free.
            }
            document = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
                // Already closed or gone; nothing more to free.
            }
            descriptor = null;
        }
        pageCount = 0;
        currentPage = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((renderer == null && document == null) || pageCount == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (bitmapPage != currentPage || pageBitmap == null) {
            try {
                renderPage();
            } catch (IOException e) {
                return;
            }
        }
        if (pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, null, destination, null);
        }
    }

    /** Renders the current page at the largest size that fits the view, centred. */
    private void renderPage() throws IOException {
        Bitmap bitmap;
        if (renderer != null) {
            try (PdfRenderer.Page page = renderer.openPage(currentPage)) {
                float scale = fitScale(page.getWidth(), page.getHeight());
                bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                        Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
        } else {
            PDRectangle box = document.getPage(currentPage).getCropBox();
            bitmap = new PDFRenderer(document).renderImage(currentPage, fitScale(box.getWidth(), box.getHeight()));
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
        }
        pageBitmap = bitmap;
        int left = (getWidth() - bitmap.getWidth()) / 2;
        int top = (getHeight() - bitmap.getHeight()) / 2;
        destination.set(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
        bitmapPage = currentPage;
    }

    private float fitScale(float pageWidth, float pageHeight) {
        return Math.min(getWidth() / pageWidth, getHeight() / pageHeight);
    }

    private void open(File file, Uri uri) throws IOException {
        recycle();
        try {
            if (file != null) {
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                descriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor == null) {
                    throw new IOException("Cannot open " + uri);
                }
            }
            renderer = new PdfRenderer(descriptor);
            pageCount = renderer.getPageCount();
        } catch (LinkageError | RuntimeException platformUnusable) {
            // The platform's descriptor or renderer cannot run here (e.g. under Robolectric):
            // pdfbox-android reads the document instead, and reports any real fault in it.
            recycle();
            openWithPdfBox(file, uri);
        }
    }

    private void openWithPdfBox(File file, Uri uri) throws IOException {
        if (!PDFBoxResourceLoader.isReady()) {
            PDFBoxResourceLoader.init(getContext().getApplicationContext());
        }
        if (file != null) {
            document = PDDocument.load(file);
        } else {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                document = PDDocument.load(in);
            }
        }
        pageCount = document.getNumberOfPages();
    }

    /** Collects the options for one load. */
    public class Configurator {

        private final File file;
        private final Uri uri;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(File file, Uri uri) {
            this.file = file;
            this.uri = uri;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public void load() {
            try {
                // The document is opened on the calling thread, so onLoad or onError has already
                // fired when load returns; AndroidPdfViewer decodes in a background task and calls
                // them later.
                open(file, uri);
            } catch (IOException | RuntimeException e) {
                recycle();
                // With no error listener the failure is dropped silently, whereas AndroidPdfViewer
                // logs it.
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            currentPage = 0;
            jumpTo(defaultPage);
            invalidate();
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }
}
