/*
 * Opens the applet through PdfHighlightHost.show, either on a one-page PDF from the test resources
 * or on an address that cannot be read, then searches the frame for the viewer's DocumentView and
 * reads which words on page 0 are highlighted. The view and its highlights both appear after show
 * returns, so the helpers poll rather than read once.
 */
package pl.melderia.applet.pdfhighlight;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.graphics.text.LineText;
import org.icepdf.core.pobjects.graphics.text.WordText;
import org.icepdf.ri.common.views.DocumentView;
import org.junit.jupiter.api.Test;

/**
 * Runs under a display (Xvfb where there is none).
 */
class PdfHighlightAppletTest {

    /** The document view, which the viewer adds on the event thread after init() */
    static DocumentView viewOf(JFrame frame) throws Exception {
        // Each round lets queued event-thread work finish through invokeAndWait and then waits 100
        // ms, so a view that never appears costs about 5 s before the final lookup gives null.
        for (int i = 0; i < 50 && findView(frame) == null; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(100);
        }
        return findView(frame);
    }

    /**
     * Depth-first search in child order, so the first DocumentView found is the one returned.
     */
    static DocumentView findView(Component component) {
        if (component instanceof DocumentView) {
            return (DocumentView) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                DocumentView view = findView(child);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    static List<String> highlightedWords(Document document) throws InterruptedException {
        List<String> highlighted = new ArrayList<String>();
        // Only page 0 is read, which is enough for the one-page document that the test checks
        // first.
        for (LineText line : document.getPageViewText(0).getPageLines()) {
            for (WordText word : line.getWords()) {
                if (word.isHighlighted()) {
                    highlighted.add(word.getText());
                }
            }
        }
        return highlighted;
    }

    @Test
    void termsAreHighlightedInOpenDocument() throws Exception {
        JFrame frame = PdfHighlightHost.show(getClass().getResource("/umowa.pdf").toString(), "umowa najmu");
        try {
            Document document = viewOf(frame).getViewModel().getDocument();
            assertEquals(1, document.getNumberOfPages());
            // the viewer settles its pages' highlights after init() has returned
            List<String> highlighted = highlightedWords(document);
            for (int i = 0; i < 50 && highlighted.isEmpty(); i++) {
                Thread.sleep(100);
                highlighted = highlightedWords(document);
            }
            // The list follows the order of lines and words on the page, and "Umowa" being present
            // shows that the term "umowa" also matches the capitalised word.
            assertEquals(List.of("Umowa", "umowa", "najmu"), highlighted);
        } finally {
            frame.dispose();
        }
    }

    @Test
    void urlThatDoesNotOpenLeavesNoDocument() throws Exception {
        JFrame frame = PdfHighlightHost.show("file:/nonexistent/brak.pdf", "umowa");
        try {
            // Success here means that no view appeared during the whole polling time, so this test
            // always waits the full 5 s.
            assertNull(viewOf(frame));
        } finally {
            frame.dispose();
        }
    }
}
